/*
 * Three choices: BOTH is ordinal 0, PAUSE is 1 and PLAY is 2.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Playback state in which a layout element is shown: either, only paused, or only playing.
 */
public enum PlaybackCondition {
    BOTH,
    PAUSE,
    PLAY
}
