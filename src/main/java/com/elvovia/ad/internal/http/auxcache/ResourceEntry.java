/*
 * Holds one download request's resources in three collections, plus the failure bookkeeping the
 * queue uses for retries. pendingResources is a new deque filled from the given list, so it keeps
 * the request's order and the caller's list is left alone. The other two are insertion-ordered
 * sets that hold a resource at most once.
 */
package com.elvovia.ad.internal.http.auxcache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.storage.CacheStorage;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The resources one request still needs. Resources move from pending to in progress, and then
 * either leave the entry (downloaded) or go to failed until the queue retries them.
 */
public class ResourceEntry {
    @NonNull
    public final DownloadRequest request;
    @NonNull
    public final CacheStorage storage;
    @NonNull
    public final ErrorReporter errorReporter;
    @NonNull
    public final Deque<Resource> pendingResources;
    @NonNull
    public final Collection<Resource> inProgressResources = new LinkedHashSet<>();
    @NonNull
    public final Collection<Resource> failedResources = new LinkedHashSet<>();
    // true once the collected errors have been reported.
    public boolean reported;
    /**
     * Starts null, because the constructor sets no map.
     */
    @Nullable
    public Map<Resource, List<String>> errorsByResource;
    /**
     * Starts at 0. DownloadQueue.getRetryDelay reads it to double the retry delay.
     */
    public int failureCount;
    // copied here, because the request holds its ad weakly.
    @Nullable
    public final String adId;

    public ResourceEntry(@NonNull DownloadRequest request, @NonNull CacheStorage storage,
                         @NonNull List<Resource> resources, @NonNull ErrorReporter errorReporter) {
        this.request = request;
        this.storage = storage;
        this.errorReporter = errorReporter;
        this.pendingResources = new ArrayDeque<>(resources);
        final Ad ad = request.getAd();
        // A request whose ad is already gone gives a null adId.
        this.adId = ad != null ? ad.adId : null;
    }
}
