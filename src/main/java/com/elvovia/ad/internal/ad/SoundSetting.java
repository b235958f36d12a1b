/*
 * Renaming a constant breaks reading values stored under the old name.
 */
package com.elvovia.ad.internal.ad;

/**
 * Sound choice of the user. It is stored by name, so the names must not change.
 */
public enum SoundSetting {
    UNSPECIFIED,
    ENABLED,
    DISABLED
}
