/*
 * Holds every write path into the shared cache state: pinning an ad's next playable time, removing
 * ads by ccId, and applying a downloaded ad list. Each write goes through cacheState.update with
 * an updater that copies the old snapshot's list and maps and returns a new snapshot stamped with
 * the current time. Ads dropped inside an updater are collected in a list and removed from the ad
 * store afterwards. applyAdList also saves ads and state, deletes resource files no ad uses, and
 * posts download tasks to the auxiliary and movie caches.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.AdListResponse;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdListParser;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CachedAdOperation;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.CacheCleaner;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryResourceCacheManager;
import com.elvovia.ad.internal.http.auxcache.EnqueueAdsTask;
import com.elvovia.ad.internal.http.movcache.AdListLoadTask;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.util.AppUtil;
import com.elvovia.ad.internal.util.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// キャッシュに対するアップデートメソッドをまとめて持つ
public class CacheRepository {

    @NonNull
    public final StateHolder cacheState;
    @NonNull
    public final AdStateListener adStore;
    @NonNull
    public final AdValidator validator;
    @NonNull
    public final CacheCleaner cacheCleaner;
    // 共有されるAuxiliary Resourceストア
    @NonNull
    public final AuxiliaryResourceCacheManager auxCache;
    // 共有されるMovieResourceキャッシュ
    @NonNull
    public final MovieResourceCacheManager movieCache;
    @NonNull
    public final AppUtil utilities;
    // 排他ロック
    @NonNull
    public final Object lock = new Object();

    /**
     * Time of the last applied ad list, from utilities.currentTimeMillis; 0 until the first one.
     */
    public long lastUpdateTime = 0;

    public CacheRepository(@NonNull StateHolder cacheState,
                    @NonNull AdStateListener adStore,
                    @NonNull AdValidator validator,
                    @NonNull CacheCleaner cacheCleaner,
                    @NonNull AuxiliaryResourceCacheManager auxCache,
                    @NonNull MovieResourceCacheManager movieCache,
                    @NonNull AppUtil utilities) {
        this.cacheState = cacheState;
        this.adStore = adStore;
        this.validator = validator;
        this.cacheCleaner = cacheCleaner;
        this.auxCache = auxCache;
        this.movieCache = movieCache;
        this.utilities = utilities;
    }

    // キャッシュに広告を保存する
    public void addToCache(final CcId ccId) {
        // Leaves the ad list as it is and only sets this ccId's next playable time far ahead,
        // replacing any earlier value; the entry is added even when no ad has this ccId.
        cacheState.update(new StateHolder.StateUpdater() {
            @Override
            public CacheSnapshot apply(CacheSnapshot oldSnapshot) {
                Map<CcId, Long> newExpiry = new HashMap<>(oldSnapshot.bundle.nextPlayableTimes);
                // 2100-01-01 (UTC)
                newExpiry.put(ccId, 4102444800000L);
                return new CacheSnapshot(
                        new AdBundle(oldSnapshot.bundle.ads, newExpiry, oldSnapshot.bundle.metadata, oldSnapshot.bundle.scoresBySlot),
                        oldSnapshot.mediaConfig, System.currentTimeMillis());
            }
        });
    }

    // キャッシュから広告を削除する
    public final void removeFromCache(final Collection<CcId> ccIds) {
        // This list is filled inside the updater and read after update returns, to remove the same
        // ads from the AdStore. adStore must be an AdStore for that cast.
        final List<Ad> removedAds = new ArrayList<>();
        // キャッシュから対象の広告を削除する
        cacheState.update(new StateHolder.StateUpdater() {
            @Override
            public CacheSnapshot apply(CacheSnapshot oldSnapshot) {
                List<Ad> ads = new ArrayList<>(oldSnapshot.bundle.ads);
                Map<CcId, Long> newExpiry = new HashMap<>(oldSnapshot.bundle.nextPlayableTimes);

                // 広告を削除する
                removedAds.clear();
                for (Ad ad : ads) {
                    if (ccIds.contains(ad.ccId)) {
                        removedAds.add(ad);
                    }
                }
                // Removed only after the scan, so the list is not changed while it is iterated.
                ads.removeAll(removedAds);
                // Expiryマップを更新する
                for (CcId ccId : ccIds) {
                    // Every given ccId loses its expiry entry, even one with no ad; a missing key
                    // is simply ignored.
                    newExpiry.remove(ccId);
                }
                return new CacheSnapshot(
                        new AdBundle(ads, newExpiry, oldSnapshot.bundle.metadata, oldSnapshot.bundle.scoresBySlot),
                        oldSnapshot.mediaConfig, System.currentTimeMillis());
            }
        });
        // 広告をAdStoreから削除する
        for (Ad ad : removedAds) {
            ((AdStore)adStore).removeAd(ad);
        }
    }

    /**
     * Applies an ad list answer: each listed ad replaces the cached one with its ccId, DELETE
     * operations remove ads, and next playable times are merged. The result is stored, the files
     * that no cached ad uses any more are deleted, and the new ads' resources are queued for download.
     */
    public Result<AdListResponse> applyAdList(String json) {
        final AdListResponse answer;
        final JSONArray adJsons;
        try {
            // The text is parsed once, and the raw ads array is kept so each ad can be stored as
            // its own JSON string. Any parse error, a missing ads array included, becomes
            // AD_LIST_INVALID_RESPONSE.
            JSONObject root = new JSONObject(json);
            answer = AdListParser.parseAdList(root);
            adJsons = root.getJSONArray("ads");
        } catch (Exception e) {
            return Result.ofError(new AdException(ErrorCode.AD_LIST_INVALID_RESPONSE, e));
        }
        // Listed ads' ids go in as well, so the merge drops their old copies before adding the new
        // ones.
        List<CcId> ccIds = new ArrayList<>();
        for (Ad ad : answer.ads) {
            ccIds.add(ad.ccId);
        }
        for (CachedAdOperation op : answer.adGroups) {
            if (op.operationType == CachedAdOperation.OperationType.DELETE) {
                ccIds.add(op.ccId);
            }
        }
        // CacheMergeUpdate fills this during update, and it is read right after.
        List<Ad> removedAds = new ArrayList<>();
        synchronized (lock) {
            cacheState.update(new CacheMergeUpdate(this, removedAds, ccIds, answer.ads,
                    AdListParser.nextPlayableTimes(answer), new HashMap<String, String>(), answer.mediaConfig,
                    answer.adsByTag));
            AdStore store = (AdStore) adStore;
            for (Ad ad : removedAds) {
                store.removeAd(ad);
            }
            try {
                // Index i pairs answer.ads.get(i) with the i-th raw JSON object, so both must keep
                // the same order.
                for (int i = 0; i < answer.ads.size(); i++) {
                    store.saveAd(answer.ads.get(i), adJsons.getJSONObject(i).toString());
                }
                // State is saved after the ads; a failure in any save skips the saves after it.
                store.saveState(cacheState.getState());
            } catch (Exception e) {
                // the cache in memory is updated all the same; only a restart loses it
                RemoteLogger.logThrowable(e);
            }
            lastUpdateTime = utilities.currentTimeMillis();
            // Built from the merged snapshot, so a resource that an old ad and a new ad share is
            // kept.
            Set<Resource> used = new HashSet<>();
            for (Ad ad : cacheState.getState().bundle.ads) {
                used.addAll(ad.resources);
            }
            cacheCleaner.removeUnused(used);
        }
        // Downloads are queued outside the lock, each on its own cache's handler, and only for the
        // ads in this answer.
        auxCache.handler.post(new EnqueueAdsTask(auxCache, answer.ads));
        movieCache.handler.post(new AdListLoadTask(movieCache, answer.ads));
        // The parsed answer is returned whether or not saving succeeded.
        return Result.ofValue(answer);
    }
}
