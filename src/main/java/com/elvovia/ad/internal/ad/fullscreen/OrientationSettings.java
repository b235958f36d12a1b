/*
 * Mutable orientation-specific full-screen settings, close to FullScreenObjectConfig but with a
 * button placement config, a text image and two optional layout fields.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;

public class OrientationSettings {
    @NonNull
    public OrientationType orientation;

    @NonNull
    public Boolean enabled;

    /**
     * Defaults to FALSE; the other non-null-annotated fields stay null until assigned.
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
    public Resource image;

    @Nullable
    public ButtonPlacementConfig placementConfig;

    @Nullable
    public FullScreenConfigs movie;

    @Nullable
    public FullScreenAd objectConfig;

    @Nullable
    public Resource textImage;

    @NonNull
    public CustomLayoutConfig customLayout;

    /**
     * Typed as a Resource, while objectCustomLayout below holds a CustomLayoutConfig.
     */
    @Nullable
    public Resource textCustomLayout;

    @Nullable
    public CustomLayoutConfig objectCustomLayout;
}
