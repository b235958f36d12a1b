package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

/**
 * Posted by processQueue with a fresh token object. Object.equals is identity here, so only that
 * exact instance passes the check.
 */
public class RetryTimerTask implements Runnable {
    public final @NonNull Object token;
    public final @NonNull MovieResourceCacheManager owner;

    public RetryTimerTask(final @NonNull MovieResourceCacheManager owner,
                   final @NonNull Object token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void run() {
        // only the most recently scheduled timer may run; any other token
        // means this timer was superseded or cancelled.
        if (!token.equals(owner.pendingToken)) return;
        MovieResourceCacheManager.startDownloads(owner);
    }
}
