/*
 * Two clocks, each with an explicit code: 1 for REAL and 2 for MOVIE. The codes do not follow
 * ordinal() if the constants are reordered.
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * Clock a beacon condition is measured on: wall-clock time on screen, or the movie position.
 */
public enum BeaconClockType {
    REAL(1),
    MOVIE(2);

    public final int code;

    BeaconClockType(int code) {
        this.code = code;
    }
}
