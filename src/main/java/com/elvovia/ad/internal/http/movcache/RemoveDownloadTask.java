/*
 * frees a connection slot by removing a finished download from the manager's active list, then
 * reprocesses the queue so a waiting download can take the slot or a retry gets scheduled.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

public class RemoveDownloadTask implements Runnable {
    public final @NonNull ProgressiveDownloader download;
    public final @NonNull MovieResourceCacheManager owner;

    public RemoveDownloadTask(final @NonNull MovieResourceCacheManager owner,
                       final @NonNull ProgressiveDownloader download) {
        this.owner = owner;
        this.download = download;
    }

    @Override
    public void run() {
        owner.activeDownloads.remove(download);
        // wake up for more work.
        owner.processQueue();
    }
}
