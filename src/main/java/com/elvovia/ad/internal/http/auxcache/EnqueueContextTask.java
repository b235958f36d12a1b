/*
 * Runnable that queues a loaded ad context at LOADED priority. pump serves this ahead of default
 * prefetches and behind playing requests. The task then resumes the downloader.
 */
package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;

public class EnqueueContextTask implements Runnable {
    public final AuxiliaryResourceCacheManager manager;
    public final LoadedAd context;

    public EnqueueContextTask(
            final AuxiliaryResourceCacheManager manager, final LoadedAd context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // The context is held weakly, and getAd reads the ad through it, so the entry stays alive
        // only while the context does.
        final DownloadRequest req = new DownloadRequest(null, this.context, DownloadState.LOADED);
        final ResourceEntry entry =
                AuxiliaryResourceCacheManager.createEntry(this.manager, req);
        // Null also covers a context already collected, or an ad whose only resource is its
        // primary movie.
        if (null == entry) {
            // no resource to download.
            return;
        }
        this.manager.loadedQueue.entries.addLast(entry);
        AuxiliaryResourceCacheManager.resumeDownloads(this.manager);
    }
}
