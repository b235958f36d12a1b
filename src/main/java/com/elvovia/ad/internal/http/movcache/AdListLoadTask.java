/*
 * queues background downloads for a list of ads: each ad becomes a DEFAULT-state request passed to
 * requestDownload, and the download loop is started once at the end, only when at least one
 * request registered a listener.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;
import com.elvovia.ad.internal.util.Result;

import java.util.List;

public class AdListLoadTask implements Runnable {
    public final @NonNull List<Ad> ads;
    public final @NonNull MovieResourceCacheManager owner;

    public AdListLoadTask(final @NonNull MovieResourceCacheManager owner,
                   @NonNull final List<Ad> ads) {
        this.owner = owner;
        this.ads = ads;
    }

    @Override
    public void run() {
        boolean anyStarted = false;
        for (final Ad ad : ads) {
            final DownloadRequest request = new DownloadRequest(ad, null, DownloadState.DEFAULT);
            final Result<Boolean> result = MovieResourceCacheManager.requestDownload(owner, request);
            // an error, such as a failed cache size read, skips only this ad so the rest of the
            // list is still requested.
            if (!result.success) continue;
            if (result.value) anyStarted = true;
        }
        if (anyStarted) MovieResourceCacheManager.startDownloads(owner);
    }
}
