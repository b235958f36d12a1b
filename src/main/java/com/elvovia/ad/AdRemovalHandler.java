/*
 * Removes from the cache every ad that uses a given resource. It scans the current snapshot's ads,
 * collects the ccId of each ad whose resource list holds an equal resource, and passes all the ids
 * to CacheRepository.removeFromCache in one call.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.CacheSnapshot;

import java.util.ArrayList;
import java.util.List;

// 広告の削除ルーチン
public class AdRemovalHandler {

    @NonNull
    public final CacheRepository repository;

    public AdRemovalHandler(@NonNull CacheRepository repository) {
        this.repository = repository;
    }

    public void removeAdsWith(Resource resource) {
        // 指定したリソースを使う広告をキャッシュから削除する
        CacheSnapshot currentCache = repository.cacheState.getState();
        List<CcId> ccIds = new ArrayList<>();
        for (Ad ad : currentCache.bundle.ads) {
            for (Resource re : ad.resources) {
                if (re.equals(resource)) {
                    ccIds.add(ad.ccId);
                    // Stop at the first match, so an ad that holds the resource twice is listed
                    // once.
                    break;
                }
            }
        }
        repository.removeFromCache(ccIds);
    }
}
