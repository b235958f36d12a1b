/*
 * A Runnable that starts the download loop for one MovieResourceCacheManager and keeps no state
 * besides its owner.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

/**
 * Runs the download loop on the manager's thread, as RetryTimerTask does without its token check.
 */
public class ResumeDownloadsTask implements Runnable {
    public final @NonNull MovieResourceCacheManager owner;

    public ResumeDownloadsTask(final @NonNull MovieResourceCacheManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MovieResourceCacheManager.startDownloads(owner);
    }
}
