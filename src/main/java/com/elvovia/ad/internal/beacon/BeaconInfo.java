package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;

/**
 * Input for an error beacon. ad and lastUsedTime may be null and are then left out of the request.
 */
public class BeaconInfo {
    @Nullable
    public final Ad ad;
    @NonNull
    public final AdContext context;
    @NonNull
    public final AdException cause;
    @Nullable
    public final Boolean soundEnabled;
    public final long playTime;
    @Nullable
    public final Long lastUsedTime;

    public BeaconInfo(@Nullable Ad ad,
               @NonNull AdContext context,
               @NonNull AdException cause,
               @Nullable Boolean soundEnabled,
               long playTime,
               @Nullable Long lastUsedTime) {
        this.ad = ad;
        this.context = context;
        this.cause = cause;
        this.soundEnabled = soundEnabled;
        this.playTime = playTime;
        this.lastUsedTime = lastUsedTime;
    }

    public BeaconInfo(
            @Nullable LoadedAd ad,
            @NonNull AdContext context,
            @NonNull AdException cause,
            @Nullable Boolean soundEnabled,
            long playTime) {
        // A null LoadedAd makes both ad and lastUsedTime null. Otherwise lastUsedTime is the ad's
        // last used time.
        this(ad != null ? ad.ad: null,
                context,
                cause,
                soundEnabled,
                playTime,
                ad != null ? ad.getLastUsedTime() : null);
    }

}
