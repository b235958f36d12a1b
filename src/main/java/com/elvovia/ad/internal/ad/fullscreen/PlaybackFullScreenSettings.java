/*
 * Mutable full-screen settings used for playback: orientation, enable flags, click behaviors,
 * progress, button and element placement, movie and object configs.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PlaybackFullScreenSettings {
    @NonNull
    public OrientationType orientation;

    @NonNull
    public Boolean enabled;

    /**
     * Defaults to FALSE, so it is non-null even without assignment.
     */
    @NonNull
    public Boolean forceFullScreen = Boolean.FALSE;

    @Nullable
    public VideoClickType videoClickType;

    @Nullable
    public BlankSpaceClickType blankSpaceClickType;

    @Nullable
    public ProgressConfig progressConfig;

    @Nullable
    public ButtonPlacementConfig buttonPlacement;

    @Nullable
    public FullScreenConfigs movie;

    @Nullable
    public PlacementConfig placementConfig;

    @Nullable
    public FullScreenAd objectConfig;
}
