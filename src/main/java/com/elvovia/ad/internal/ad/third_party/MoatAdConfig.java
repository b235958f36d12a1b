/*
 * Immutable tracking setup for MoatAdConfig users: a partner code, a list of key/value ad ids and
 * a start-timing choice, all fixed at construction.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

import java.util.List;

public class MoatAdConfig {
    @NonNull
    public final String partnerCode;
    @NonNull
    public final List<MoatAdId> moatAdIds;
    @NonNull
    public final MoatTrackingStartTiming moatTrackingStartTiming;

    /**
     * The list is stored by reference as given, so later changes made through the caller's
     * reference show up in this object.
     */
    public MoatAdConfig(@NonNull String partnerCode,
                        @NonNull List<MoatAdId> moatAdIds,
                        @NonNull MoatTrackingStartTiming moatTrackingStartTiming) {
        this.partnerCode = partnerCode;
        this.moatAdIds = moatAdIds;
        this.moatTrackingStartTiming = moatTrackingStartTiming;
    }

    /**
     * Builds a debug string in which the id list and the timing print through their own toString.
     */
    @Override
    @NonNull
    public String toString() {
        return "MoatAdConfig{" +
                "partnerCode='" + partnerCode + '\'' +
                ", moatAdIds=" + moatAdIds +
                ", moatTrackingStartTiming=" + moatTrackingStartTiming +
                '}';
    }
}
