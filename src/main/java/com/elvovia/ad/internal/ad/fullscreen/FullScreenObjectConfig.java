/*
 * Mutable full-screen settings holding enable flags, click behaviors, progress, placement, movie
 * and object configs, images and custom layouts.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;

public class FullScreenObjectConfig {
    @NonNull
    public OrientationType orientation;

    @NonNull
    public Boolean enabled;

    /**
     * Starts as FALSE, so unlike enabled it is non-null even if never assigned.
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

    @Nullable
    public Resource image;

    /**
     * Annotated non-null, but no constructor sets it, so it stays null until assigned.
     */
    @NonNull
    public CustomLayoutConfig customLayout;

    @Nullable
    public Resource textImage;

    @Nullable
    public CustomLayoutConfig textCustomLayout;
}
