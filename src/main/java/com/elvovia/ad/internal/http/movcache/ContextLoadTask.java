/*
 * requests a background download for one loaded ad, tagged LOADED, and runs the manager's download
 * loop only if a listener was registered.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;
import com.elvovia.ad.internal.util.Result;

public class ContextLoadTask implements Runnable {
    public final @NonNull LoadedAd context;
    public final @NonNull MovieResourceCacheManager owner;

    public ContextLoadTask(final @NonNull MovieResourceCacheManager owner,
                    @NonNull final LoadedAd context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        final DownloadRequest request = new DownloadRequest(null, context, DownloadState.LOADED);
        final Result<Boolean> result = MovieResourceCacheManager.requestDownload(owner, request);
        // false means the ad is ineligible, dead or cached enough; an error means the cache size
        // read failed; neither starts downloads.
        if (!result.success || !result.value) return;
        // a listener was registered, restart the download loop.
        MovieResourceCacheManager.startDownloads(owner);
    }
}
