/*
 * Mutable holder of one setting per full-screen element; no field is initialized, so each starts
 * null.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;

public class FullScreenConfigs {

    @NonNull
    public ElementRect exitButtonConfig;

    @NonNull
    public ElementPosition callToActionConfig;

    @NonNull
    public ElementDisplayType replayConfig;

    @NonNull
    public ElementContent customLayoutConfig;
}
