/*
 * Two places an ad can be shown: NORMAL is ordinal 0 and FULL_SCREEN is 1.
 */
package com.elvovia.ad.internal.beacon;

/**
 * Where the ad was shown when a beacon was made: inline, or in the fullscreen view.
 */
public enum BeaconLog {
    NORMAL,
    FULL_SCREEN
}
