/*
 * Runnable that wraps each ad in a DEFAULT-priority request. Ads with something to download are
 * appended to the default queue, and downloading is resumed once if any were added.
 */
package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;

import java.util.List;

public class EnqueueAdsTask implements Runnable {
    public final AuxiliaryResourceCacheManager manager;
    public final List<Ad> ads;

    public EnqueueAdsTask(final AuxiliaryResourceCacheManager manager, final List<Ad> ads) {
        this.manager = manager;
        this.ads = ads;
    }

    @Override
    public void run() {
        boolean queued = false;
        for (final Ad ad : this.ads) {
            // Only the ad is referenced, and weakly. If it is collected, pump drops the entry from
            // the queue.
            final DownloadRequest req =
                    new DownloadRequest(ad, null, DownloadState.DEFAULT);
            final ResourceEntry entry =
                    AuxiliaryResourceCacheManager.createEntry(this.manager, req);
            if (null == entry) {
                continue;
            }
            queued = true;
            this.manager.defaultQueue.entries.addLast(entry);
        }
        // resumeDownloads runs once after the loop rather than once per ad. Nothing is resumed
        // when every ad was skipped.
        if (queued) {
            AuxiliaryResourceCacheManager.resumeDownloads(this.manager);
        }
    }
}
