/*
 * Bundles the ads, an optional media config and a creation time into one immutable value, so a
 * reader gets all three from the same moment.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * One immutable state of the ad cache, held by StateHolder: the ads, the media config (null until
 * one is loaded) and the time the state was made.
 */
public class CacheSnapshot {
    @NonNull
    public final AdBundle bundle;
    @Nullable
    public final MediaConfig mediaConfig;
    /**
     * Taken when the snapshot is made, so comparing this field on two snapshots shows which one is
     * newer.
     */
    public final long updatedAtMillis;

    public CacheSnapshot(@NonNull AdBundle bundle, @Nullable MediaConfig mediaConfig, long updatedAtMillis) {
        this.bundle = bundle;
        this.mediaConfig = mediaConfig;
        this.updatedAtMillis = updatedAtMillis;
    }
}
