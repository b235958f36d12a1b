/*
 * Collects a format's after-playback settings in public fields. Both enums default to NONE, so a
 * new instance neither replays nor shows anything.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.legacy_config.DialogConfig;

/**
 * What a format does when playback ends: the replay type, and the view shown over the ad
 * (buttonType picks one of the three configs).
 */
public class FormatConfigLayout {
    @NonNull
    public ReplayType replayType = ReplayType.NONE;
    @NonNull
    public LayoutButtonType buttonType = LayoutButtonType.NONE;
    /**
     * Only the config that buttonType names is expected to be set. The other two may stay null.
     */
    @Nullable
    public DialogConfig dialogConfig;
    @Nullable
    public FormatConfigBeacons html;
    @Nullable
    public OverlayConfig overlayConfig;
}
