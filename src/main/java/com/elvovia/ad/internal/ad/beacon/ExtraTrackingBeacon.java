/*
 * Immutable record pairing a tracking URL with the trigger that fires it and an optional
 * condition.
 */
package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ExtraTrackingBeacon {
    @NonNull
    public final BeaconTrigger eventType;

    /**
     * May be null; toString then prints beaconCondition=null.
     */
    @Nullable
    public final BeaconCondition beaconCondition;

    @NonNull
    public final String url;

    public ExtraTrackingBeacon(@NonNull BeaconTrigger extraTrackingEventType,
                               @NonNull String url,
                               @Nullable BeaconCondition beaconCondition) {
        this.eventType = extraTrackingEventType;
        this.url = url;
        this.beaconCondition = beaconCondition;
    }

    @Override
    public String toString() {
        // No equals or hashCode is defined, so instances compare by identity; note the constructor
        // takes trigger, url, condition, an order that differs from the field order.
        final StringBuilder sb = new StringBuilder("ExtraTrackingBeacon{");
        sb.append("extraTrackingEventType=").append(this.eventType);
        sb.append(", beaconCondition=").append(this.beaconCondition);
        sb.append(", url='").append(this.url).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
