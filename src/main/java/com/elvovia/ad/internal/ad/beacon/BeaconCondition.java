/*
 * Immutable value describing when a beacon fires: a clock type, a measurement mode, a millisecond
 * threshold and an area-ratio threshold. The ratio is also stored as a truncated integer count of
 * millionths, and equals and hashCode use that integer instead of the double. Two conditions whose
 * ratios differ only below one millionth therefore compare equal and hash alike.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;

public class BeaconCondition {
    // the event that triggers a beacon to fire
    @NonNull
    public final BeaconClockType eventClockType;

    // the strategy by which we measure whether the event is satisfied.
    @NonNull
    public final BeaconMode measurementStrategy;

    public final long eventThresholdMs;

    /**
     * Kept as given only for toString; comparisons go through thresholdAreaRatioMicros instead.
     */
    public final double eventThresholdAreaRatio;
    // area ratio scaled by one million, used for equality and hashing
    public final int thresholdAreaRatioMicros;

    public BeaconCondition(@NonNull BeaconClockType eventClockType,
                           @NonNull BeaconMode measurementStrategy,
                           long eventThresholdMs,
                           double eventThresholdAreaRatio) {
        this.eventClockType = eventClockType;
        this.measurementStrategy = measurementStrategy;
        this.eventThresholdMs = eventThresholdMs;
        this.eventThresholdAreaRatio = eventThresholdAreaRatio;
        // The cast truncates toward zero, so 0.25 gives 250000 and 0.0000019 gives 1; ratios above
        // about 2147.48 saturate at Integer.MAX_VALUE and NaN becomes 0.
        this.thresholdAreaRatioMicros = (int)(eventThresholdAreaRatio * 1000000);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconCondition)) {
            return false;
        }
        BeaconCondition anotherObj = (BeaconCondition)o;
        return (this.eventClockType == anotherObj.eventClockType &&
                this.measurementStrategy == anotherObj.measurementStrategy &&
                this.eventThresholdMs == anotherObj.eventThresholdMs &&
                this.thresholdAreaRatioMicros == anotherObj.thresholdAreaRatioMicros);
    }

    @Override
    public int hashCode() {
        int result = 2969;
        // Each step adds one field and multiplies by 2969, letting int overflow wrap; the long
        // threshold is cut to its low 32 bits, which still gives equal conditions equal hashes.
        result = 2969 * (result + this.eventClockType.code);
        result = 2969 * (result + this.measurementStrategy.code);
        result = 2969 * (result + (int)this.eventThresholdMs);
        result = result + this.thresholdAreaRatioMicros;
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "BeaconCondition{" +
                "eventClockType=" + eventClockType +
                ", measurementStrategy=" + measurementStrategy +
                ", eventThresholdMs=" + eventThresholdMs +
                ", eventThresholdAreaRatio=" + eventThresholdAreaRatio +
                "}";
    }

}
