/*
 * Mutable holder for one ad format's settings: a format id, legacy video position, playback-end
 * layout, legacy condition and object configs, a custom layout, full-screen config and an OMID
 * mode. Fields are public and filled by direct assignment after construction.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyAdConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyObjectConfig;
import com.elvovia.ad.internal.ad.legacy_config.PositionConfig;

public class FormatConfig {
    @NonNull
    public Integer formatId;

    /**
     * Each nullable section may be absent, so readers must null-check before use.
     */
    @Nullable
    public PositionConfig legacyVideo;

    @Nullable
    public FormatConfigLayout playbackEnd;

    @Nullable
    public LegacyAdConfig legacyCondition;

    @Nullable
    public LegacyObjectConfig legacyObject;

    @Nullable
    public CustomLayoutConfig customLayout;

    @Nullable
    public FullScreenConfig fullScreen;

    @NonNull
    public OmidMode omidMode;

    /**
     * Only omidMode is given a value here; every other field, formatId included, is null until
     * assigned.
     */
    public FormatConfig() {
        // default value
        this.omidMode = OmidMode.FIVE_DEFAULT_MODE;
    }
}
