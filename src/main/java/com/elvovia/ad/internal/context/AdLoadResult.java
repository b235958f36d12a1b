/*
 * Freezes everything one ad choice depends on into a single immutable value, so the decision works
 * from one consistent view even if the cache changes in the meantime.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.SlotConfig;

import java.util.List;

/**
 * The state one ad request is decided on: the request, the slot's config, every cached ad with its
 * score and readiness, and the instant they were judged at.
 */
public class AdLoadResult {
    @NonNull
    public final AdContext adContext;
    /**
     * Annotated non-null, unlike CacheSnapshot.mediaConfig, so a result can be built only once a
     * media config has been loaded.
     */
    @NonNull
    public final MediaConfig mediaConfig;
    @NonNull
    public final SlotConfig slotConfig;
    @NonNull
    public final CacheSnapshot snapshot;
    /**
     * The list is stored by reference, not copied.
     */
    @NonNull
    public final List<AdEntry> cachedAds;
    @NonNull
    public final SdkInfo sdkInfo;
    /**
     * One instant shared by all entries, so the score and readiness of every entry in cachedAds
     * are judged against the same time.
     */
    public final long timestamp;

    public AdLoadResult(@NonNull AdContext adContext, @NonNull MediaConfig mediaConfig,
                        @NonNull SlotConfig slotConfig, @NonNull CacheSnapshot snapshot,
                        @NonNull List<AdEntry> cachedAds, @NonNull SdkInfo sdkInfo, long timestamp) {
        this.adContext = adContext;
        this.mediaConfig = mediaConfig;
        this.slotConfig = slotConfig;
        this.snapshot = snapshot;
        this.cachedAds = cachedAds;
        this.sdkInfo = sdkInfo;
        this.timestamp = timestamp;
    }
}
