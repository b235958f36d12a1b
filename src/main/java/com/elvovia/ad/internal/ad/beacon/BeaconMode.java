/*
 * Three ways of counting time, each with an explicit code from 1 to 3. Reordering the constants
 * does not change these codes, unlike ordinal().
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * How the time of a beacon condition is counted: SUCCESSION counts continuous time and starts
 * over when the condition stops holding, CUMULATIVE adds up all the time it held, and
 * MOVIE_POSITION fires once the movie position reaches the threshold.
 */
public enum BeaconMode {
    SUCCESSION(1),
    CUMULATIVE(2),
    MOVIE_POSITION(3);

    public final int code;

    BeaconMode(int code) {
        this.code = code;
    }
}
