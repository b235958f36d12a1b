/*
 * Builds the next cache snapshot from an ad list answer, as the updater that
 * CacheRepository.applyAdList runs. The old ads and expiry map are copied and never changed in
 * place. The ads it drops are written into the caller's removedAds list, so the caller can remove
 * them from the ad store once the update returns. Expiry entries whose ccId no longer has an ad
 * are pruned, and the new snapshot is stamped with the current time.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdScore;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drops ads whose id is in ccIds, appends addedAds and merges expiries. metadata, mediaConfig and
 * scoresBySlot replace the old values rather than merging.
 */
public class CacheMergeUpdate implements StateHolder.StateUpdater {

    /**
     * Output list owned by the caller; each apply clears and refills it, so it holds only the last
     * run's result.
     */
    public final List<Ad> removedAds;

    public final List<CcId> ccIds;

    public final List<Ad> addedAds;

    public final Map<CcId, Long> addedExpiry;
    public final Map<String , String> metadata;
    public final MediaConfig mediaConfig;
    public final Map<String, List<AdScore>> scoresBySlot;

    public final CacheRepository repository;

    public CacheMergeUpdate(CacheRepository repository, List<Ad> removedAds, List<CcId> ccIds, List<Ad> addedAds, Map<CcId, Long> addedExpiry, Map<String, String> metadata, MediaConfig mediaConfig, Map<String, List<AdScore>> scoresBySlot) {
        this.repository = repository;
        this.removedAds = removedAds;
        this.ccIds = ccIds;
        this.addedAds = addedAds;
        this.addedExpiry = addedExpiry;
        this.metadata = metadata;
        this.mediaConfig = mediaConfig;
        this.scoresBySlot = scoresBySlot;
    }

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
        // Removal comes after the scan so the list is not changed while being iterated. From
        // applyAdList, ccIds also holds the listed ads, so old A,B with ccIds [B,C] and added
        // [B',C'] becomes A,B',C'.
        ads.removeAll(removedAds);
        // 広告を追加する
        ads.addAll(addedAds);
        // Expiryマップを更新する
        newExpiry.putAll(addedExpiry);
        // Expiryマップから、広告が存在しないCcIdキーを削除する
        Set<CcId> newAdSet = new HashSet<>();
        for (Ad ad : ads) {
            newAdSet.add(ad.ccId);
        }
        List<CcId> toBeRemoved = new ArrayList<>();
        // Example: the old expiry map has A and B, B is removed and no added ad has B, so B's
        // entry is pruned and A's stays.
        for (CcId ccId : newExpiry.keySet()) {
            if (!newAdSet.contains(ccId)) {
                toBeRemoved.add(ccId);
            }
        }
        for (CcId ccId : toBeRemoved) {
            newExpiry.remove(ccId);
        }
        // 新しいAdBundleを作成する
        return new CacheSnapshot(new AdBundle(ads, newExpiry, metadata, scoresBySlot), mediaConfig, System.currentTimeMillis());
    }
}
