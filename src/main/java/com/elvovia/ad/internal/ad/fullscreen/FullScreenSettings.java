/*
 * Mutable full-screen settings for orientation, enable flags, click behaviors, elements, progress,
 * image, text placement, movie and object configs.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Resource;

import java.util.ArrayList;
import java.util.List;

public class FullScreenSettings {
    @NonNull
    public OrientationType orientation;
    @NonNull
    public Boolean enabled;
    @NonNull
    public Boolean forceFullScreen = Boolean.FALSE;
    @Nullable
    public VideoClickType videoClickType;
    @Nullable
    public BlankSpaceClickType blankSpaceClickType;
    /**
     * Starts as an empty ArrayList, so it reads non-null unless null is assigned later.
     */
    @Nullable
    public List<FullScreenElement> elements = new ArrayList<FullScreenElement>();
    @Nullable
    public ProgressConfig progressConfig;
    @Nullable
    public Resource image;
    @Nullable
    public ButtonPlacementConfig text;
    @Nullable
    public FullScreenConfigs movie;
    @Nullable
    public FullScreenAd objectConfig;
}
