/*
 * Three choices: BOTH is ordinal 0, MUTED is 1 and SOUND is 2.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Sound state in which a layout element is shown: either, only muted, or only with sound.
 */
public enum SoundCondition {
    BOTH,
    MUTED,
    SOUND
}
