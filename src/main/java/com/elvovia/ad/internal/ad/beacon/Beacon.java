/*
 * Pairs a beacon's send type with its firing condition. Both are required and fixed once the
 * constructor sets them.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

/**
 * One beacon of the ad: the type it is sent as, and the condition that fires it.
 */
public class Beacon {
    @NonNull
    public final BeaconType type;
    @NonNull
    public final BeaconCondition condition;

    public Beacon(@NonNull BeaconType type, @NonNull BeaconCondition condition) {
        this.type = type;
        this.condition = condition;
    }
}
