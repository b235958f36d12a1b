/*
 * Pairs a tap action with the playback position taps start counting from, both in public mutable
 * fields.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectAction;

/**
 * What a tap on a legacy format does, and from which playback position (ms) taps count.
 */
public class ClickConfig {
    /**
     * A value of 0 makes taps count from the start. A value of 3000 ignores taps made before the
     * third second.
     */
    public int delayMs;
    @NonNull
    public CustomLayoutObjectAction action;

    public ClickConfig(int delayMs, @NonNull CustomLayoutObjectAction action) {
        this.delayMs = delayMs;
        this.action = action;
    }
}
