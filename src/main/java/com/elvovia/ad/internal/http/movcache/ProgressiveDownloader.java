/*
 * Fills a local cache file from an HTTP response and fans the new bytes out to registered download
 * callbacks. The HTTP client calls back into this object (range headers, data chunks, stop, abort,
 * errors), and those callbacks move the shared state under one lock. The state covers the download
 * state, write position, current client and writer, and the listener list. File writes are posted
 * to the writer's handler thread, and cache finalization goes to the cache file's handler.
 * Removal, resumption and retry decisions go back to the manager through tasks posted on its
 * handler. The lock is held only to read or update fields; writer closes, client cancels and
 * listener calls run after it is released.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.cache.WriteFileTask;
import com.elvovia.ad.internal.http.DownloadState;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.http.client.HttpClient;
import com.elvovia.ad.internal.http.client.HttpClientListener;
import com.elvovia.ad.internal.storage.FileWriteTask;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.ad.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a resource into a LocalCacheFile. Only bytes past cachedSize are appended and passed
 * to listeners. After a stop, it retries from the cached size while some active listener can
 * resume there.
 */
public class ProgressiveDownloader implements HttpClientListener, FileWriter.Listener, LocalCacheFile.WriteCallback {
    /**
     * Guards state, clientRequest, listeners, lastChunk, cacheComplete, downloadOffset,
     * currentWriter, cachedSize and preload; every read and write of these in this class happens
     * inside it.
     */
    @NonNull
    public final Resource resource;
    @NonNull
    public final LocalCacheFile cache;
    @NonNull
    public final DownloaderHandle handle;
    /**
     * Length passed to each retry request in onStop, except that 0 is passed when preload is set.
     */
    public final int requestSize;
    @NonNull
    public final Object lock;
    public State state;
    public HttpClient clientRequest;
    public List<DownloadCallback> listeners;
    /**
     * Set when the current response reaches the end of the resource; onStop uses it to choose
     * between finishing and retrying.
     */
    public boolean lastChunk;
    public boolean cacheComplete;
    /**
     * File position of the next byte the current response will deliver, as opposed to cachedSize,
     * the number of bytes already owned by the cache file.
     */
    public int downloadOffset;
    public FileWriter currentWriter;
    @NonNull
    public final HttpConnectionFactory connectionFactory;
    @NonNull
    public final MovieResourceCacheManager manager;
    /**
     * Bytes already cached; onData writes only beyond it and advances it, and retries request from
     * it.
     */
    public int cachedSize;
    public int retryCount;
    public boolean preload;

    public ProgressiveDownloader(@NonNull Resource resource, @NonNull LocalCacheFile cache, int cachedSize, @NonNull HttpConnectionFactory connectionFactory, @NonNull MovieResourceCacheManager manager, int requestSize) {
        this.resource = resource;
        this.cache = cache;
        this.connectionFactory = connectionFactory;
        this.manager = manager;
        this.requestSize = requestSize;
        this.lock = new Object();
        this.clientRequest = null;
        this.currentWriter = null;
        this.listeners = new ArrayList<>();
        this.lastChunk = false;
        this.retryCount = 0;
        this.preload = false;
        this.cachedSize = cachedSize;
        // A cache that is already readable counts as complete, so the downloader starts FINISHED
        // and hasActiveRequest reports false from the outset.
        boolean isReadable = cache.isReadable();
        this.cacheComplete = isReadable;
        this.state = isReadable ? State.FINISHED : State.WAITING;
        this.handle = new DownloaderHandleImpl(this);
    }

    /**
     * Returns the state with the strictly highest level among active listeners; ties keep the
     * earlier one, and an empty or all-inactive list yields DEFAULT. Example: active listeners at
     * levels 1 and 3 give the level-3 state.
     */
    public static DownloadState selectStatus(List<DownloadCallback> list) {
        DownloadState result = DownloadState.DEFAULT;
        for (DownloadCallback listener : list) {
            if (listener.isActive()) {
                DownloadState candidate = listener.getState();
                if (result.level - candidate.level < 0) {
                    result = listener.getState();
                }
            }
        }
        return result;
    }

    /**
     * Only the list reference is taken under the lock; the scan then runs unlocked on that same
     * list object.
     */
    public DownloadState getConnectionStatus() {
        List<DownloadCallback> listeners;
        synchronized (this.lock) {
            listeners = this.listeners;
        }
        return selectStatus(listeners);
    }

    /**
     * A FINISHED downloader reports no active request even if listeners are still alive; otherwise
     * any one active listener is enough.
     */
    public boolean hasActiveRequest() {
        List<DownloadCallback> list;
        synchronized (this.lock) {
            if (this.state == State.FINISHED) {
                return false;
            }
            list = this.listeners;
        }
        for (DownloadCallback listener : list) {
            if (listener.isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean isFailed() {
        boolean failed;
        synchronized (this.lock) {
            failed = this.state == State.FAILED;
        }
        return failed;
    }

    public boolean isWaiting() {
        boolean waiting;
        synchronized (this.lock) {
            waiting = this.state == State.WAITING;
        }
        return waiting;
    }

    @Override
    public void onComplete() {
        // Removal from the manager is posted to its handler rather than done on the calling
        // thread.
        this.manager.handler.post(new RemoveDownloadTask(this.manager, this));
    }

    @Override
    public void onError(@NonNull AdException adException) {
        // Marked FAILED before the removal task is posted, so the manager and isFailed see the
        // failure.
        markFailed();
        this.manager.handler.post(new RemoveDownloadTask(this.manager, this));
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onClientError(@NonNull AdException adException) {
        // Marks FAILED and cancels the running client; the FAILED state then makes onStop return
        // early.
        failWith(adException);
    }

    @Override
    public void onRestart() {
        // Resets the response position to 0 and marks it as reaching the end, so onData skips the
        // first cachedSize bytes and the next onStop finishes the download.
        synchronized (this.lock) {
            this.lastChunk = true;
            this.downloadOffset = 0;
        }
    }

    /**
     * An offset past cachedSize would leave a gap in the file and fails the download. The offset
     * and last-chunk flag are still recorded. Example: last 299 of total 300 is the last chunk.
     */
    @Override
    public void onRangeResponse(int first, int last, int total) {
        AdException error = null;
        synchronized (this.lock) {
            // A start at or before cachedSize is accepted; the overlap is skipped later by onData.
            // Example: with cachedSize 150, first 100 passes, first 151 fails.
            if (this.cachedSize < first) {
                error = new AdException(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA);
            }
            this.lastChunk = last + 1 == total;
            this.downloadOffset = first;
        }
        if (error != null) {
            // Called after the lock is released, so the client cancel inside failWith runs
            // unlocked.
            failWith(error);
        }
    }

    /**
     * Advances downloadOffset by length, but writes and forwards only the part past cachedSize.
     * Example: start 100, cachedSize 150, length 80 gives skip 50; 30 bytes are written at 150
     * and cachedSize becomes 180. A chunk ending at or before cachedSize does nothing else.
     */
    @Override
    public void onData(@NonNull byte[] bArr, int length) {
        int start;
        int cachedSize;
        List<DownloadCallback> listeners;
        FileWriter fileWriter;
        synchronized (this.lock) {
            start = this.downloadOffset;
            cachedSize = this.cachedSize;
            this.downloadOffset = start + length;
            // downloadOffset has already advanced, so a fully cached chunk still moves the
            // position for the next one.
            if (start + length <= cachedSize) {
                return;
            }
            fileWriter = this.currentWriter;
            // cachedSize is raised before the write actually runs, so the next chunk computes its
            // skip against the new end.
            this.cachedSize = start + length;
            listeners = this.listeners;
        }
        if (fileWriter == null) {
            // Open a writer for the cache file on the first data beyond the cached size.
            Result<FileWriter> writerResult = this.cache.openFileWriter(cachedSize, this);
            if (!writerResult.success) {
                // onWriteError cancels the request and fails the download; cachedSize already
                // covers this chunk, but nothing is written.
                onWriteError(writerResult.error);
                return;
            }
            fileWriter = writerResult.value;
            synchronized (this.lock) {
                this.currentWriter = fileWriter;
            }
        }
        int skip = cachedSize - start;
        // The write is queued on the writer's handler thread, in arrival order, starting at the
        // first uncached byte of the array.
        fileWriter.handler.post(new FileWriteTask(fileWriter, bArr, skip, length - skip));
        for (DownloadCallback listener : listeners) {
            // fileOffset is the old cachedSize, the file position of the first forwarded byte.
            listener.onData(bArr, skip, length - skip, cachedSize);
        }
    }

    @Override
    public void onAbort() {
        FileWriter fileWriter;
        // The client and writer are detached. The state returns to WAITING only from RUNNING;
        // FAILED, FINISHED and STOPPING are kept.
        synchronized (this.lock) {
            this.clientRequest = null;
            fileWriter = this.currentWriter;
            this.currentWriter = null;
            if (this.state == State.RUNNING) {
                this.state = State.WAITING;
            }
        }
        if (fileWriter != null) {
            fileWriter.closeAsync();
        }
        this.manager.handler.post(new RemoveDownloadTask(this.manager, this));
    }

    @Override
    public void onWriteError(@NonNull AdException adException) {
        FileWriter fileWriter;
        HttpClient client;
        synchronized (this.lock) {
            // The client and writer are cleared under the lock, so later callbacks find neither to
            // reuse.
            client = this.clientRequest;
            this.clientRequest = null;
            fileWriter = this.currentWriter;
            this.currentWriter = null;
        }
        if (fileWriter != null) {
            fileWriter.closeAsync();
        }
        markFailed();
        // The request still running is cancelled, so it writes no more data.
        if (client != null) {
            client.cancel();
        }
        this.manager.handler.post(new RemoveDownloadTask(this.manager, this));
    }

    @Override
    public void onSizeMismatch(int size) {
        synchronized (this.lock) {
            if (this.cachedSize >= size) {
                this.lastChunk = true;
                return;
            }
        }
        ErrorCode errorCode = ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE;
        markFailed();
        HttpClient client;
        synchronized (this.lock) {
            client = this.clientRequest;
        }
        if (client != null) {
            client.cancel();
        }
    }

    @Override
    public void onStop() {
        int cachedSize;
        List<DownloadCallback> listeners;
        boolean needRetry;
        FileWriter fileWriter;
        boolean lastChunk;
        boolean preload;
        synchronized (this.lock) {
            // Any state other than RUNNING makes this a no-op, so a stop after a failure, abort or
            // finish changes nothing.
            if (this.state != State.RUNNING) {
                return;
            }
            fileWriter = this.currentWriter;
            cachedSize = this.cachedSize;
            lastChunk = this.lastChunk;
            preload = this.preload;
            listeners = this.listeners;
            // Finishing is decided and the fields are cleared in the same locked step that read
            // them, so no other callback sees a half-finished downloader.
            if (lastChunk) {
                this.state = State.FINISHED;
                this.cacheComplete = true;
                this.clientRequest = null;
                this.currentWriter = null;
            }
        }
        if (lastChunk) {
            // On finish, close the output file and finalize the cache file.
            if (fileWriter != null) {
                fileWriter.closeAsync();
            }
            // Listeners hear onStop before the cache file is finalized by the WriteFileTask, which
            // reports back through this object's WriteCallback.
            for (DownloadCallback listener : listeners) {
                listener.onStop();
            }
            LocalCacheFile localCacheFile = this.cache;
            localCacheFile.handler.post(new WriteFileTask(localCacheFile, this));
            return;
        }
        needRetry = false;
        // A retry is worthwhile only if some active listener accepts resuming at the current
        // cachedSize.
        for (DownloadCallback listener : listeners) {
            if (listener.isActive() && listener.canResume(cachedSize)) {
                needRetry = true;
                break;
            }
        }
        if (!needRetry) {
            // STOPPING holds the downloader until finishStopping moves it back to WAITING.
            synchronized (this.lock) {
                this.state = State.STOPPING;
                this.clientRequest = null;
                this.currentWriter = null;
            }
            if (fileWriter != null) {
                fileWriter.closeAsync();
            }
            for (DownloadCallback listener : listeners) {
                // Each listener is told the download was cancelled, not stopped, because the
                // resource is incomplete.
                listener.onCancel();
            }
            this.manager.handler.post(new RemoveDownloadTask(this.manager, this));
            return;
        }
        // The retry keeps the state RUNNING and replaces clientRequest with a fresh client for the
        // rest of the resource.
        HttpClient httpClient = new HttpClient(this.resource, this, this.connectionFactory);
        synchronized (this.lock) {
            this.clientRequest = httpClient;
        }
        // Resumes at the cached end. Example: cachedSize 180 and requestSize 100000 without
        // preload call start(180, 100000); with preload, start(180, 0).
        httpClient.start(cachedSize, preload ? 0 : this.requestSize);
    }

    public final void finishStopping() {
        // Only a STOPPING downloader moves to WAITING, and only then does the manager get a
        // ResumeDownloadsTask.
        synchronized (this.lock) {
            if (this.state != State.STOPPING) {
                return;
            }
            this.state = State.WAITING;
        }
        this.manager.handler.post(new ResumeDownloadsTask(this.manager));
    }

    public final void failWith(@NonNull AdException adException) {
        // FAILED is set before the cancel, so a stop callback caused by the cancel is ignored by
        // onStop.
        markFailed();
        HttpClient client;
        synchronized (this.lock) {
            client = this.clientRequest;
        }
        if (client != null) {
            client.cancel();
        }
    }

    public final void markFailed() {
        synchronized (this.lock) {
            // Overwrites any state, including FINISHED.
            this.state = State.FAILED;
        }
    }

    /**
     * Starts as WAITING, or FINISHED for a readable cache. It is RUNNING while a request is
     * active, and STOPPING between a stop without retry and finishStopping. FAILED is set by any
     * error path.
     */
    public enum State {
        WAITING,
        RUNNING,
        STOPPING,
        FINISHED,
        FAILED
    }
}
