/*
 * Mutable top-level full-screen configuration linking orientation spec, layout options,
 * blank-space toggle and button placement; only the background color starts non-null.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class FullScreenConfig {
    @NonNull
    public FullScreenSpec orientationSpec;

    @NonNull
    public FullScreenOptions customLayoutConfig;

    @NonNull
    public ToggleConfig blankSpaceConfig;

    // background color in ARGB hex format
    @NonNull
    public String backgroundColorArgb = "FF000000";

    @NonNull
    public ScreenConfig buttonPlacementConfig;
}
