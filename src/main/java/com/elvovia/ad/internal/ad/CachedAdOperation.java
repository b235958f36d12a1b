/*
 * Names one action on a cached ad, identified by its CcId: no action, setting its next playable
 * timestamp, or deletion. Each type carries a fixed integer code. The constructor does not tie the
 * nullable timestamp to the type; any operation may carry or omit it.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CachedAdOperation {
    public enum OperationType {
        NONE(0),
        SET_NEXT_PLAYABLE_TIMESTAMP_MS(1),
        DELETE(2);

        public final int code;
        OperationType(int code) {
            this.code = code;
        }
    }

    @NonNull
    public final OperationType operationType;
    @Nullable
    public final Long nextPlayableTimestampMs;
    @NonNull
    public final CcId ccId;

    public CachedAdOperation(
            @NonNull OperationType operationType,
            @NonNull CcId ccId,
            @Nullable Long nextPlayableTimestampMs) {
        this.operationType = operationType;
        this.ccId = ccId;
        this.nextPlayableTimestampMs = nextPlayableTimestampMs;
    }

    @Override
    public String toString() {
        return "CachedAdOperation{" +
                "operationType=" + operationType +
                ", nextPlayableTimestampMs=" + nextPlayableTimestampMs +
                ", ccId=" + ccId +
                '}';
    }
}
