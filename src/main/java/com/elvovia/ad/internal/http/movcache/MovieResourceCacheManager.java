package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.CacheConfigListener;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.http.DownloadRequest;
import com.elvovia.ad.internal.http.DownloadState;
import com.elvovia.ad.internal.http.client.HttpClient;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

// manages background downloads of movie resources into the local cache.
// at most maxConcurrent downloads run at the same time; failed downloads
// are retried with an exponential backoff.
public class MovieResourceCacheManager implements CacheConfigListener {
    /**
     * Caps activeDownloads in processQueue.
     */
    public final int maxConcurrent;
    // background thread for the download manager.
    public final @NonNull HandlerThread handlerThread;
    // files to cache.
    public final @NonNull CacheStorage storage;
    public final @NonNull HttpConnectionFactory connectionFactory;
    /**
     * These lists are not synchronized; only the per-download fields are guarded by each
     * downloader's lock.
     */
    public List<ProgressiveDownloader> downloads;
    public List<ProgressiveDownloader> activeDownloads;

    /**
     * Must be set before processQueue reaches its retry step, which posts to it.
     */
    public @Nullable Handler handler;
    public @Nullable Object pendingToken = null; // identifies the latest scheduled retry timer
    /**
     * Default of 250000 bytes, passed to each ProgressiveDownloader created in registerListener.
     */
    public int segmentSize;

    public MovieResourceCacheManager(final @NonNull CacheStorage storage,
                              final @NonNull HttpConnectionFactory connectionFactory) {
        // The thread is not started in the constructor.
        this.handlerThread = new HandlerThread("MovieResourceCacheDownloadManager");

        this.storage = storage;
        this.connectionFactory = connectionFactory;

        this.maxConcurrent = 2;
        this.downloads = new ArrayList<>();
        this.activeDownloads = new ArrayList<>();
        this.segmentSize = 250000;
    }

    // registers a download listener for the request's movie ad unless the local
    // cache is complete or already holds enough data.
    // returns true if a listener was registered.
    public static Result<Boolean> requestDownload(final MovieResourceCacheManager manager,
                                           final DownloadRequest request) {
        // check if the parameters make sense and the ad is eligible.
        final @Nullable Ad ad = request.getAd();
        // An ineligible request is not an error; it yields success(false).
        if (   ad == null
            || !request.isAlive()
            || ad.creativeType != CreativeType.MOVIE) return Result.ofValue(false);

        // if the local cache is complete, no need to start a background download.
        final Resource resource = ad.primaryResource;
        final LocalCacheFile file = manager.storage.getCacheEntry(resource);
        if (file.isReadable()) return Result.ofValue(false);

        // if partial caching is allowed and the local cache already has enough
        // bytes, don't bother starting a background download.
        final Result<Integer> sizeResult = file.getDownloadedFileSize();
        // The size is read before the partial-cache check, so a lookup failure is returned even
        // for ads without partial caching.
        if (!sizeResult.success) return Result.ofError(sizeResult.error);
        if (ad.hasPartialCache()) {
            final int downloadedFileSize = sizeResult.value;
            // For example, with requiredCacheSize 500000 and 600000 bytes on disk, nothing is
            // downloaded.
            if (downloadedFileSize >= ad.partialCacheSettings.requiredCacheSize) return Result.ofValue(false);
        }

        // register as a listener.
        final SessionListenerAdapter cb = new SessionListenerAdapter(request);
        return manager.registerListener(resource, file, cb);
    }

    /**
     * Clears the retry timer, preempts non-playing downloads when a playing one waits, requeues
     * failed downloads, then runs the queue.
     */
    public static void startDownloads(final MovieResourceCacheManager manager) {
        // cancel the retry timer, if any.
        manager.pendingToken = null;

        // are there any waiting downloads whose listeners are playing?
        boolean abort = false;

        for (final ProgressiveDownloader d : manager.downloads) {
            if (d.getConnectionStatus() != DownloadState.PLAYING) continue;
            if (!d.hasActiveRequest()) continue;
            if (!d.isWaiting()) continue;
            abort = true;
            break;
        }
        if (abort) {
            // cancel the running downloads that aren't feeding a playing listener.
            for (final ProgressiveDownloader d : manager.activeDownloads) {
                if (d.getConnectionStatus() == DownloadState.PLAYING) continue;
                final HttpClient client;
                // State and client are read together under the lock, so client is the one
                // belonging to the RUNNING state just checked.
                synchronized (d.lock) {
                    if (d.state != ProgressiveDownloader.State.RUNNING) continue;
                    client = d.clientRequest;
                }
                client.cancel();
            }
        }
        // retry failed downloads.
        for (final ProgressiveDownloader d : manager.downloads) {
            synchronized (d.lock) {
                // Every FAILED download goes back to WAITING. retryCount grows, which doubles its
                // next backoff.
                if (d.state != ProgressiveDownloader.State.FAILED) continue;
                d.state = ProgressiveDownloader.State.WAITING;
                d.retryCount++;
            }
        }
        manager.processQueue();
    }

    // starts the highest-priority waiting downloads while connection slots are free,
    // and schedules a retry if nothing is running.
    public final void processQueue() {
        // 0. remove the downloads without active requests.
        final List<ProgressiveDownloader> newDownloads = new ArrayList<>();
        // Rebuilds the list instead of removing in place while iterating.
        for (final ProgressiveDownloader d : this.downloads) {
            if (!d.hasActiveRequest()) continue;
            newDownloads.add(d);
        }
        this.downloads = newDownloads;

        // 1. while we have available connection and there's something worth
        // downloading, start a new download.
        while (this.activeDownloads.size() < this.maxConcurrent) {
            // pick the first waiting download with the highest priority.
            ProgressiveDownloader selected = null;
            for (final ProgressiveDownloader d : this.downloads) {
                if (!d.isWaiting()) continue;
                // Only a strictly higher priority replaces the pick, so ties keep the earlier
                // download in list order.
                if (selected != null
                        && d.getConnectionStatus().level - selected.getConnectionStatus().level <= 0) continue;
                selected = d;
            }
            if (selected == null) break;

            final int cachedSize;
            final boolean preload;
            synchronized (selected.lock) {
                // If the state changed since isWaiting(), selection starts over.
                if (selected.state != ProgressiveDownloader.State.WAITING) continue;
                cachedSize = selected.cachedSize;
                preload = selected.preload;
            }
            final HttpClient client = new HttpClient(selected.resource, selected, selected.connectionFactory);
            // State and client are set together so that a RUNNING download always has its client
            // when startDownloads reads it.
            synchronized (selected.lock) {
                selected.state = ProgressiveDownloader.State.RUNNING;
                selected.clientRequest = client;
            }
            // preloads request without a length limit.
            client.start(cachedSize, preload ? 0 : selected.requestSize);
            this.activeDownloads.add(selected);
        }

        // 2. if we have no active connections, find out when to retry.
        if (!this.activeDownloads.isEmpty()) return;
        long selectedDelayMilliSec = Long.MAX_VALUE;
        for (final ProgressiveDownloader d : this.downloads) {
            if (!d.hasActiveRequest()) continue;
            if (!d.isFailed()) continue;
            // the base delay depends on the combined state of the listeners.
            final List<DownloadCallback> listeners;
            final int retryCount;
            synchronized (d.lock) {
                listeners = d.listeners;
                retryCount = d.retryCount;
            }
            final long durationMilliSec;
            // This switches on ordinal, so reordering the constants of selectStatus's type changes
            // the delays.
            switch (ProgressiveDownloader.selectStatus(listeners).ordinal()) {
                case 1:
                    durationMilliSec = 1000L;
                    break;
                case 2:
                    durationMilliSec = 200L;
                    break;
                default:
                    durationMilliSec = 15000L;
                    break;
            }
            // exponential backoff
            final long delayMilliSec = durationMilliSec << Math.min(retryCount, 10);
            // One timer serves all failed downloads, using the shortest delay.
            selectedDelayMilliSec = Math.min(selectedDelayMilliSec, delayMilliSec);
        }
        // With no failed download left, no timer is scheduled.
        if (selectedDelayMilliSec == Long.MAX_VALUE) return;
        // A new token supersedes any earlier timer still queued on the handler.
        this.pendingToken = new Object();
        this.handler.postDelayed(new RetryTimerTask(this, this.pendingToken), selectedDelayMilliSec);
    }

    /**
     * Finds or creates the single downloader for the resource and attaches the callback. Returns
     * true when the callback was attached.
     */
    public final Result<Boolean> registerListener(final @NonNull Resource resource,
                               final @NonNull LocalCacheFile file,
                               final @NonNull DownloadCallback callback) {
        // go no further if the listener is no longer active or if the resource
        // has been fully cached.
        if (!callback.isActive() || file.isReadable()) return Result.ofValue(false);

        ProgressiveDownloader selected = null;
        for (final ProgressiveDownloader d : this.downloads) {
            // A downloader is added only when none matches, so there is at most one per resource.
            if (!d.resource.equals(resource)) continue;
            selected = d;
            break;
        }

        // if we do not have a download for the requested resource,
        // create it.
        if (selected == null) {
            final Result<Integer> sizeResult = file.getDownloadedFileSize();
            if (!sizeResult.success) return Result.ofError(sizeResult.error);
            // The new downloader is given the byte count already on disk.
            selected = new ProgressiveDownloader(resource, file, sizeResult.value,
                    this.connectionFactory, this, this.segmentSize);
            this.downloads.add(selected);
        }

        final boolean preload = callback.isPreload();
        final boolean stopping;
        final boolean cacheComplete;
        final int cachedSize;
        // register the listener to the download.
        // listeners that are no longer active are dropped here.
        synchronized (selected.lock) {
            // The list is copied, not mutated, so snapshots that processQueue read under the lock
            // stay unchanged.
            final List<DownloadCallback> listeners = new ArrayList<>();
            for (final DownloadCallback listener : selected.listeners) {
                if (listener.isActive()) listeners.add(listener);
            }
            listeners.add(callback);
            selected.listeners = listeners;
            // Preload is sticky: one preload listener removes the length limit for the whole
            // download, and nothing here clears it.
            if (!selected.preload && preload) selected.preload = true;
            stopping = selected.state == ProgressiveDownloader.State.STOPPING;
            cacheComplete = selected.cacheComplete;
            cachedSize = selected.cachedSize;
        }

        // Listeners are notified outside the lock with the values captured under it.
        if (!stopping) {
            callback.onProgress(cachedSize, cacheComplete, selected.handle, false);
        } else if (callback.canResume(cachedSize)) {
            // the new listener can use the data from here, so resume the stopping download.
            callback.onProgress(cachedSize, cacheComplete, selected.handle, false);
            selected.finishStopping();
        } else {
            // connectionStopped true tells the listener this stopping download is not resumed for
            // it.
            callback.onProgress(cachedSize, cacheComplete, selected.handle, true);
        }

        return Result.ofValue(true);
    }

    @Override
    public void onMediaConfigChanged(final @NonNull MediaConfig config) {
        // Affects the segmentSize passed to downloaders created in later registerListener calls.
        this.segmentSize = config.segmentSize;
    }
}
