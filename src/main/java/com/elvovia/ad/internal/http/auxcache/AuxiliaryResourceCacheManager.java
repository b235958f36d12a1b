package com.elvovia.ad.internal.http.auxcache;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;
import com.elvovia.ad.internal.http.client.HttpClient;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads ad resources into cache storage. Entries are served from the playing, then loaded,
 * then default queue, with at most maxConcurrent groups running at once. Entries needing the same
 * resource share one group, so the resource is fetched once.
 */
public class AuxiliaryResourceCacheManager {

    @NonNull
    public final ErrorReporter errorReporter;

    @NonNull
    public final CacheStorage storage;

    @NonNull
    public final HttpConnectionFactory connector;

    // posts the delayed resume runs.
    @Nullable
    public Handler handler;

    @NonNull
    public final HandlerThread thread;

    public boolean running;
    // the maximum number of groups we can download in parallel.
    public final int maxConcurrent;

    // download priority queues.

    public DownloadQueue defaultQueue;

    public DownloadQueue loadedQueue;

    public DownloadQueue playingQueue;

    // download groups in progress. each group downloads one resource for one or more entries.

    public List<DownloadGroup> groups;

    // token of the latest scheduled resume; older scheduled runs are ignored.

    @Nullable
    public Object pendingToken;

    public AuxiliaryResourceCacheManager(
            @NonNull final ErrorReporter errorReporter,
            @NonNull final CacheStorage storage,
            @NonNull final HttpConnectionFactory connector) {
        this.errorReporter = errorReporter;
        this.storage = storage;
        this.connector = connector;
        this.thread = new HandlerThread("AuxiliaryResourceCacheDownloadManager");
        this.maxConcurrent = 3;
        this.pendingToken = null;
        this.running = false;
        this.groups = new ArrayList<>();
        this.defaultQueue = DownloadQueue.createDefault();
        this.loadedQueue = DownloadQueue.createLoaded();
        this.playingQueue = DownloadQueue.createPlaying();
    }

    /**
     * Returns null if the ad is gone or has nothing to fetch. For MOVIE creatives the primary
     * resource is excluded; for other creative types it is included.
     */
    public static ResourceEntry createEntry(
            final AuxiliaryResourceCacheManager manager, final DownloadRequest req) {
        final Ad ad = req.getAd();
        if (ad == null) {
            return null;
        }

        final List<Resource> resources = new ArrayList<>();
        for (final Resource resource : ad.resources) {
            if (resource.equals(ad.primaryResource) && ad.creativeType == CreativeType.MOVIE) {
                continue;
            }
            resources.add(resource);
        }
        if (resources.isEmpty()) {
            // no resource to download.
            return null;
        }
        return new ResourceEntry(req, manager.storage, resources, manager.errorReporter);
    }

    // Convert the priority to download queue.
    public static DownloadQueue getQueue(
            final AuxiliaryResourceCacheManager manager, final DownloadState priority) {
        // A null priority throws NullPointerException here. The throw below is reached only for a
        // DownloadState constant this switch does not list.
        switch (priority) {
            case DEFAULT:
                return manager.defaultQueue;
            case LOADED:
                return manager.loadedQueue;
            case PLAYING:
                return manager.playingQueue;
        }
        throw new RuntimeException(
                String.format("Unknown DownloadRequesterPriority: %s", priority.name()));
    }

    /**
     * Clears any scheduled resume, so a run already posted by scheduleResume does nothing.
     */
    public static void resumeDownloads(final AuxiliaryResourceCacheManager manager) {
        manager.pendingToken = null;
        if (manager.running && !manager.playingQueue.entries.isEmpty()) {
            // cancel the groups that serve no playing request.
            for (final DownloadGroup group : manager.groups) {
                boolean cancellable = true;
                for (final ResourceEntry item : group.entries) {
                    if (item.request.priority == DownloadState.PLAYING) {
                        cancellable = false;
                        break;
                    }
                }
                if (!cancellable) {
                    continue;
                }
                final HttpClient client;
                // Checking and setting the flag under the group lock cancels each group at most
                // once. The client is null if the group has not started yet.
                synchronized (group.lock) {
                    if (group.cancelled) {
                        // Cancelled already.
                        continue;
                    }
                    client = group.client;
                    group.cancelled = true;
                }
                if (client != null) {
                    client.cancel();
                }
            }
            return;
        }

        manager.start();
    }

    /**
     * Acts only while not running. The pump clears running once it goes idle. pump(null) starts
     * scheduling without removing any group.
     */
    public final void start() {
        if (this.running) {
            return;
        }

        this.running = true;
        this.defaultQueue.requeueWaiting();
        this.loadedQueue.requeueWaiting();
        this.playingQueue.requeueWaiting();
        this.pump(null);
    }

    /**
     * Each call replaces the token, so only the most recently scheduled run acts. Object.equals
     * compares by identity here.
     */
    public final void scheduleResume(final long delay) {
        this.pendingToken = new Object();
        final Object token = this.pendingToken;
        this.handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!token.equals(AuxiliaryResourceCacheManager.this.pendingToken)) {
                            return;
                        }
                        AuxiliaryResourceCacheManager.this.pendingToken = null;
                        AuxiliaryResourceCacheManager.this.start();
                    }
                },
                delay);
    }

    /*
     * group: a group that has been finished downloading recently. It will be removed if it is
     * not null. null can be passed initially to kick off the downloader.
     */
    public final void pump(@Nullable final DownloadGroup group) {
        // Removing the finished group first frees its slot for the loop below.
        if (null != group) {
            this.groups.remove(group);
        }

        // Each pass joins an existing group, starts a new one, or drops the head entry, so the
        // loop always ends.
        while (this.groups.size() < this.maxConcurrent) {
            DownloadQueue q = null;
            if (!this.playingQueue.entries.isEmpty()) {
                q = this.playingQueue;
            } else if (!this.loadedQueue.entries.isEmpty()) {
                q = this.loadedQueue;
            } else if (!this.defaultQueue.entries.isEmpty()) {
                q = this.defaultQueue;
            }

            if (null == q) {
                // nothing queued. once idle, schedule the next run for the entries waiting after failures.
                if (0 == this.groups.size()) {
                    this.running = false;
                    if (!this.playingQueue.waiting.isEmpty()) {
                        this.scheduleResume(this.playingQueue.getRetryDelay());
                    } else if (!this.loadedQueue.waiting.isEmpty()) {
                        this.scheduleResume(this.loadedQueue.getRetryDelay());
                    } else if (!this.defaultQueue.waiting.isEmpty()) {
                        this.scheduleResume(this.defaultQueue.getRetryDelay());
                    }
                }
                return;
            }

            // download queue may contain pointers to DownloadRequest without any resources to download.
            // first we try to find one with some resources to download from the queue.

            Resource r = null;
            // An entry stays at the head until all its pending resources are handed out, so its
            // downloads start before the next entry's.
            final ResourceEntry entry = q.entries.peekFirst();
            if (entry.request.isAlive()) {
                while (!entry.pendingResources.isEmpty()) {
                    r = entry.pendingResources.pollFirst();
                    // Resources already readable in storage are dropped without downloading them.
                    if (!entry.storage.getCacheEntry(r).isReadable()) {
                        break;
                    } else {
                        // the resource is already downloaded. drop it from the entry pending resources list.
                        r = null;
                    }
                }
                if (r != null) {
                    entry.inProgressResources.add(r);
                }
            }

            if (r != null) {
                // we have a pending resource to download; the entry stays at the head of the queue.
                // now try to find a downloader group that can download the resource.

                boolean found = false;
                for (final DownloadGroup existingGroup : this.groups) {
                    // An existing group for the same resource takes the entry, which avoids a
                    // second download of that resource.
                    if (existingGroup.resource.equals(r)) {
                        existingGroup.entries.add(entry);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    continue;  // started downloading the resource on an existing group. nothing left to do.
                }

                // if here, needs to create a new download group.

                final LocalCacheFile cf;
                // Creating the cache file under the storage lock serialises it with other users of
                // that storage.
                synchronized (this.storage.lock) {
                    cf = this.storage.getOrCreateCacheEntry(r);
                }
                final DownloadGroup newGroup =
                        new DownloadGroup(r, cf, entry, this.connector, this);

                AdException e = null;
                synchronized (newGroup.lock) {
                    if (null != newGroup.client) {
                        e = new AdException(ErrorCode.AUXILIARY_RESOURCE_CACHE_DOWNLOADER_START_TWICE);
                    }
                }
                if (null != e) {
                    newGroup.fail(e);
                } else {
                    // The size already on disk is recorded on the group and passed to the client
                    // when it starts.
                    final Result<Integer> sizeResult = newGroup.cacheFile.getDownloadedFileSize();
                    if (!sizeResult.success) {
                        newGroup.fail(sizeResult.error);
                    } else {
                        final int downloadedSize = sizeResult.value;
                        final HttpClient newClient =
                                new HttpClient(newGroup.resource, newGroup, newGroup.connector);
                        synchronized (newGroup.lock) {
                            newGroup.client = newClient;
                            newGroup.downloadedSize = downloadedSize;
                        }
                        newClient.start(downloadedSize, 0);
                    }
                }
                this.groups.add(newGroup);
                continue;
            }

            // no resource left to download on the entry, or its ad is gone: drop it from the queue.
            q.entries.pollFirst();
        }
    }

}
