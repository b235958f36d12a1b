/*
 * Holds one priority level's entries in order, plus a set of entries whose resources failed, each
 * entry at most once. requeueWaiting moves that set back to the tail of the deque, and
 * getRetryDelay gives the wait before doing so. The three factories differ only in their base
 * delay.
 */
package com.elvovia.ad.internal.http.auxcache;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;

/**
 * One priority queue of the auxiliary cache. Entries whose downloads failed wait in waiting until
 * requeueWaiting() puts them back for a retry.
 */
public class DownloadQueue {
    @NonNull
    public final Deque<ResourceEntry> entries = new ArrayDeque<>();
    /**
     * A LinkedHashSet keeps failure order and ignores a second add of the same entry.
     */
    @NonNull
    public final Collection<ResourceEntry> waiting = new LinkedHashSet<>();
    // the retry delay before any doubling.
    public final long baseDelay;

    public DownloadQueue(long baseDelay) {
        this.baseDelay = baseDelay;
    }

    public static DownloadQueue createDefault() {
        return new DownloadQueue(15000L);
    }

    public static DownloadQueue createLoaded() {
        return new DownloadQueue(1000L);
    }

    public static DownloadQueue createPlaying() {
        return new DownloadQueue(200L);
    }

    /**
     * Returns the waiting entries to the queue, their failed resources pending again. Queued
     * entries stay.
     */
    public void requeueWaiting() {
        for (final ResourceEntry entry : this.waiting) {
            entry.pendingResources.addAll(entry.failedResources);
            entry.failedResources.clear();
            // An entry still in the deque is not queued twice. contains scans the whole deque.
            if (!this.entries.contains(entry)) {
                this.entries.addLast(entry);
            }
        }
        this.waiting.clear();
    }

    /**
     * The delay before the waiting entries are retried: the base delay, doubled for each earlier
     * failure of the entry that failed least, at most 10 times.
     */
    public long getRetryDelay() {
        int failures = Integer.MAX_VALUE;
        for (final ResourceEntry entry : this.waiting) {
            failures = Math.min(failures, entry.failureCount);
        }
        // Example with base 15000: a least failure count of 0 or 1 gives 15000, and 3 gives 60000.
        // 11 or more is capped at a shift of 10, which is 15,360,000. With no waiting entries the
        // minimum stays Integer.MAX_VALUE, so the cap gives the longest delay.
        return this.baseDelay << Math.min(Math.max(failures - 1, 0), 10);
    }
}
