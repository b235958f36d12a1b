/*
 * Updater that ignores the current snapshot and returns the given one, so applying it replaces the
 * whole cache state at once.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.cache.StateHolder;

// 固定の値をキャッシュにセットする
public class FixedCacheUpdate implements StateHolder.StateUpdater {

    public final CacheSnapshot snapshot;

    public FixedCacheUpdate(CacheRepository repository, CacheSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public CacheSnapshot apply(CacheSnapshot old) {
        return snapshot;
    }
}
