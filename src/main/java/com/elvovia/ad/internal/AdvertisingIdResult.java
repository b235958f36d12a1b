/*
 * Bundles the ids read for the device's user with the limit-ad-tracking flag;
 * BeaconParamBuilder.addCommonParams turns them into the uid, aid and lat query params.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The ids of the device's user: the SDK's own user id, and the advertising id when one could be
 * read (null otherwise).
 */
public class AdvertisingIdResult {
    @NonNull
    public final String userId;
    /**
     * When null, the aid key is left out of every request rather than sent empty.
     */
    @Nullable
    public final String advertisingId;
    public final boolean limitAdTrackingEnabled;

    public AdvertisingIdResult(@NonNull String userId, @Nullable String advertisingId,
                               boolean limitAdTrackingEnabled) {
        this.userId = userId;
        this.advertisingId = advertisingId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }
}
