package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;

/**
 * Input for an error beacon. ad and interval may be null and are then left out of the request.
 */
public class BeaconInfo {
    @Nullable
    public final Ad ad;
    @NonNull
    public final AdContext context;
    @NonNull
    public final AdException cause;
    @Nullable
    public final Boolean viewable;
    public final long playTime;
    @Nullable
    public final Long interval;

    public BeaconInfo(@Nullable Ad ad,
               @NonNull AdContext context,
               @NonNull AdException cause,
               @Nullable Boolean viewable,
               long playTime,
               @Nullable Long interval) {
        this.ad = ad;
        this.context = context;
        this.cause = cause;
        this.viewable = viewable;
        this.playTime = playTime;
        this.interval = interval;
    }

    public BeaconInfo(
            @Nullable LoadedAd ad,
            @NonNull AdContext context,
            @NonNull AdException cause,
            @Nullable Boolean viewable,
            long playTime) {
        // A null LoadedAd makes both ad and interval null. Otherwise interval is the ad's last
        // used time.
        this(ad != null ? ad.ad: null,
                context,
                cause,
                viewable,
                playTime,
                ad != null ? ad.getLastUsedTime() : null);
    }

}
