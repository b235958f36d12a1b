/*
 * Maps the format numbers used by the SDK to constants; each value equals its ordinal.
 */
package com.elvovia.ad;

import androidx.annotation.Nullable;

/**
 * Ad formats. The code switches on ordinals: 2 is the in-feed format (legacyCondition),
 * 4 the 320x180 format (legacyObject), 6 the custom layout and 7 the video reward. Formats at the
 * other ordinals are not served by this SDK. value is the number the web view sends.
 */
public enum FiveAdFormat {
    NONE(0),
    BANNER(1),
    IN_FEED(2),
    RECTANGLE(3),
    W320_H180(4),
    INTERSTITIAL(5),
    CUSTOM_LAYOUT(6),
    VIDEO_REWARD(7);

    public final int value;

    FiveAdFormat(int value) {
        this.value = value;
    }

    /**
     * Returns the format with that value, or null when there is none.
     */
    @Nullable
    public static FiveAdFormat get(int value) {
        // A linear scan over the eight constants; a number with no constant, such as 8 or -1,
        // gives null, so callers must check.
        for (FiveAdFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        return null;
    }
}
