/*
 * Holds everything needed to show one loaded ad: its ActiveSlot, the configs it was matched with,
 * the request, a cache entry pinning its resource files, and an optional OMID session. deactivate
 * releases the slot and the cache entry.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.ImageCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.omid.OmidSession;

public final class LoadedAd {
    /**
     * ad is taken from the slot, so it always matches context.ad. cacheSession wraps the same
     * CacheEntry held in resourceCache.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public LoadedAd(
            @NonNull ActiveSlot context, @NonNull MediaConfig mediaConfig,
            @NonNull SlotConfig slotConfig, @NonNull FormatConfig formatConfig,
            @NonNull AdContext request, @NonNull CacheEntry resourceCache,
            @Nullable OmidSession omidSession, boolean preload) {
        this.context = context;
        this.ad = context.ad;
        this.mediaConfig = mediaConfig;
        this.formatConfig = formatConfig;
        this.request = request;
        this.resourceCache = resourceCache;
        this.cacheSession = new ImageCache(resourceCache);
        this.omidSession = omidSession;
        this.preload = preload;
        this.lastUsedTime = 0;
    }

    /**
     * Starts at 0; getLastUsedTime reads it under this object's monitor.
     */
    public long lastUsedTime;

    @NonNull
    public final Ad ad;
    @NonNull
    public final MediaConfig mediaConfig;
    @NonNull
    public final FormatConfig formatConfig;
    @NonNull
    public final AdContext request;
    @NonNull
    public final CacheEntry resourceCache;
    @NonNull
    public final ImageCache cacheSession;
    @NonNull
    public final ActiveSlot context;
    @Nullable
    public final OmidSession omidSession;
    public final boolean preload;

    public synchronized long getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * Clearing active under the slot's monitor matches the locked read in
     * ContextPool.acquireContext, so the campaign's active count drops and another slot can be
     * acquired. inUse is set after that lock is released.
     */
    public void deactivate() {
        synchronized (this.context) {
            this.context.active = false;
        }
        this.resourceCache.inUse = false;
    }

}
