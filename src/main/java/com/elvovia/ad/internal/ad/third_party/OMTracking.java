/*
 * Immutable pairing of an event type with the URL to call for it, fixed at construction and shown
 * by toString for debugging.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

public class OMTracking {
    @NonNull
    public final OMEventType eventType;
    @NonNull
    public final String trackingUrl;

    public OMTracking(@NonNull OMEventType eventType, @NonNull String trackingUrl) {
        this.eventType = eventType;
        this.trackingUrl = trackingUrl;
    }

    @Override
    @NonNull
    public String toString() {
        return "OMTracking{" +
                "eventType='" + eventType + '\'' +
                ", trackingURL=" + trackingUrl +
                '}';
    }
}
