/*
 * Two optional sub-configs of the legacy format. Both are null on a new instance.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.Nullable;

/**
 * Settings of the 320x180 format.
 */
public class LegacyObjectConfig {
    @Nullable
    public ClickConfig clickConfig;
    // Which of the close, replay and sound buttons show, and their sizes.
    @Nullable
    public ButtonDisplayConfig buttonConfig;
}
