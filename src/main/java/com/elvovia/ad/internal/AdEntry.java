/*
 * Immutable per-request record for one cached ad; AdCheckRequester reads ad and canShow from it to
 * decide which CcIds it offers the server.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

/**
 * A cached ad as judged for one request: startTime is the time from which it may play, weight its
 * score for the slot (0 keeps it from being picked), and its cache readiness.
 */
public class AdEntry {
    @NonNull
    public final Ad ad;
    public final long startTime;
    public final int weight;
    /**
     * Only entries with this flag set are listed in an ad check request.
     */
    public final boolean canShow;
    @NonNull
    public final ReadinessLevel readinessLevel;

    public AdEntry(@NonNull Ad ad, long startTime, int weight, boolean canShow,
                   @NonNull ReadinessLevel readinessLevel) {
        this.ad = ad;
        this.startTime = startTime;
        this.weight = weight;
        this.canShow = canShow;
        this.readinessLevel = readinessLevel;
    }
}
