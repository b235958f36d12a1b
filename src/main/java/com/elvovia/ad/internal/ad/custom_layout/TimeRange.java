/*
 * Immutable time range tagged with a TimeRangeType, holding optional start and end play times in
 * milliseconds.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TimeRange {

    @NonNull
    public final TimeRangeType timeRangeType;

    /**
     * Either bound may be null, and nothing here checks that start precedes end or that both are
     * present.
     */
    @Nullable
    public final Integer startPlayTimeMs;

    @Nullable
    public final Integer endPlayTimeMs;

    public TimeRange(@NonNull TimeRangeType timeRangeType,
                     @Nullable Integer startPlayTimeMs,
                     @Nullable Integer endPlayTimeMs) {
        this.timeRangeType = timeRangeType;
        this.startPlayTimeMs = startPlayTimeMs;
        this.endPlayTimeMs = endPlayTimeMs;
    }

    @Override
    public String toString() {
        return "TimeRange{" +
                "timeRangeType=" + timeRangeType +
                ", startPlayTimeMs=" + startPlayTimeMs +
                ", endPlayTimeMs=" + endPlayTimeMs +
                '}';
    }
}
