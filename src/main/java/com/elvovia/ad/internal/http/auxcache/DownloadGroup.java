/*
 * Receives one HTTP client's callbacks for a resource and writes the body into its cache file, so
 * every entry in entries shares one download. onRangeResponse, onRestart and onSizeMismatch set
 * position and lastChunk. onData writes only new bytes, through a FileWriter opened on the first
 * such chunk. onStop or onAbort closes that writer. On a complete response, WriteFileTask then
 * reports to this group's onComplete or onError. Callbacks come from the client's thread and from
 * handler tasks, so every mutable field is guarded by lock, and finish() lets only the first final
 * task through.
 */
package com.elvovia.ad.internal.http.auxcache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.cache.WriteFileTask;
import com.elvovia.ad.internal.http.client.HttpClient;
import com.elvovia.ad.internal.http.client.HttpClientListener;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.storage.FileWriteTask;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one resource into its cache file for one or more entries. Bytes below downloadedSize
 * are already on disk and are skipped. The group ends by posting exactly one of RemoveAdTask
 * (done), DownloadFailureTask (failed) or RequeueAdTask (cancelled or not finished) to the manager.
 */
public class DownloadGroup implements HttpClientListener, FileWriter.Listener, LocalCacheFile.WriteCallback {
    @NonNull
    public final Resource resource;
    @NonNull
    public final LocalCacheFile cacheFile;
    @NonNull
    public final List<ResourceEntry> entries;
    @NonNull
    public final HttpConnectionFactory connector;
    @NonNull
    public final AuxiliaryResourceCacheManager manager;
    /**
     * Guards every mutable field below. Each method copies what it needs under the lock and posts,
     * cancels or closes only after releasing it.
     */
    @NonNull
    public final Object lock = new Object();
    public boolean cancelled;
    @Nullable
    public HttpClient client;
    // bytes in the cache file.
    public int downloadedSize;
    // file position of the next body byte.
    public int position;
    /**
     * True when the current response reaches the resource's last byte, and onStop uses it to
     * choose between completing the file and requeueing. Example: Content-Range 500-999/1000 gives
     * 999 + 1 == 1000, so true.
     */
    public boolean lastChunk;
    @Nullable
    public FileWriter writer;
    // set once the group's final task is posted.
    public boolean done;

    public DownloadGroup(@NonNull Resource resource, @NonNull LocalCacheFile cacheFile,
                         @NonNull ResourceEntry firstEntry, @NonNull HttpConnectionFactory connector,
                         @NonNull AuxiliaryResourceCacheManager manager) {
        this.resource = resource;
        this.cacheFile = cacheFile;
        this.entries = new ArrayList<>();
        this.entries.add(firstEntry);
        this.connector = connector;
        this.manager = manager;
    }

    // posts the group's final task, unless one was posted already.
    public void finish(@NonNull Runnable task) {
        // The check and the set happen under the lock, so two threads ending the group at once
        // cannot both post. The post itself runs outside it.
        synchronized (this.lock) {
            if (this.done) {
                return;
            }
            this.done = true;
        }
        this.manager.handler.post(task);
    }

    public void fail(@NonNull AdException e) {
        final HttpClient client;
        synchronized (this.lock) {
            client = this.client;
        }
        // Cancelling makes the client stop reading and end with onAbort instead of onStop.
        if (client != null) {
            client.cancel();
        }
        finish(new DownloadFailureTask(this.manager, this, e));
    }

    @Override
    public void onRangeResponse(int first, int last, int total) {
        final boolean gap;
        synchronized (this.lock) {
            // Example: with 1000 bytes cached, a response starting at 1200 would leave bytes
            // 1000-1199 missing, so it fails. One starting at 800 is accepted, and onData skips
            // its first 200 bytes.
            gap = first > this.downloadedSize;
            this.position = first;
            this.lastChunk = last + 1 == total;
        }
        if (gap) {
            fail(new AdException(ErrorCode.AUXILIARY_RESOURCE_CACHE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA));
        }
    }

    @Override
    public void onRestart() {
        synchronized (this.lock) {
            this.position = 0;
            // A 200 body starts at byte 0 and holds the whole resource, so it always ends the
            // download.
            this.lastChunk = true;
        }
    }

    @Override
    public void onSizeMismatch(int total) {
        synchronized (this.lock) {
            // A 416 carries the resource size. If the cache already holds that many bytes, the
            // file counts as complete and the onStop that follows finishes it. A larger total
            // means bytes are missing, and the group fails.
            if (total <= this.downloadedSize) {
                this.lastChunk = true;
                return;
            }
        }
        fail(new AdException(ErrorCode.AUXILIARY_RESOURCE_CACHE_DOWNLOADER_MISMATCH_DOWNLOADED_FILE_SIZE,
                "size: " + total));
    }

    @Override
    public void onData(@NonNull byte[] buf, int length) {
        final int start;
        final int cachedSize;
        FileWriter fileWriter;
        synchronized (this.lock) {
            start = this.position;
            cachedSize = this.downloadedSize;
            this.position = start + length;
            // Position advances even when the chunk is dropped, so later chunks keep their file
            // offsets. Example: with 1000 bytes cached, bytes 0-499 are dropped. Once done is set,
            // every chunk is dropped.
            if (this.done || start + length <= cachedSize) {
                return;
            }
            // downloadedSize is raised before the write runs, so the next chunk measures its skip
            // against the new end.
            this.downloadedSize = start + length;
            fileWriter = this.writer;
        }
        if (fileWriter == null) {
            // The writer opens at cachedSize, the end of the data already on disk, which is where
            // the first kept byte of this chunk belongs.
            final Result<FileWriter> writerResult = this.cacheFile.openFileWriter(cachedSize, this);
            if (!writerResult.success) {
                fail(writerResult.error);
                return;
            }
            fileWriter = writerResult.value;
            synchronized (this.lock) {
                this.writer = fileWriter;
            }
        }
        // skip counts the chunk's leading bytes already on disk. Example: start 800, length 500
        // and 1000 cached give skip 200, and 300 bytes are written. Every later chunk starts at
        // the new end, so its skip is 0.
        final int skip = cachedSize - start;
        fileWriter.handler.post(new FileWriteTask(fileWriter, buf, skip, length - skip));
    }

    @Override
    public void onStop() {
        final boolean complete;
        synchronized (this.lock) {
            complete = this.lastChunk;
        }
        // The writer is closed on both outcomes. Because closeWriter clears the field, a later
        // onData would open a new writer.
        closeWriter();
        if (!complete) {
            // the server sent less than the rest: request the rest again.
            finish(new RequeueAdTask(this.manager, this));
            return;
        }
        // runs after the writes queued on the same handler; a write that failed meanwhile has
        // already posted the failure.
        this.cacheFile.handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadGroup.this.lock) {
                    if (DownloadGroup.this.done) {
                        return;
                    }
                }
                new WriteFileTask(DownloadGroup.this.cacheFile, DownloadGroup.this).run();
            }
        });
    }

    @Override
    public void onAbort() {
        closeWriter();
        // after a failure the failure task is posted already, so this requeues only a cancel.
        finish(new RequeueAdTask(this.manager, this));
    }

    @Override
    public void onClientError(@NonNull AdException e) {
        fail(e);
    }

    /**
     * Taking and clearing the field under the lock means each writer is handed to closeAsync at
     * most once, even when two paths call this.
     */
    public void closeWriter() {
        final FileWriter fileWriter;
        synchronized (this.lock) {
            fileWriter = this.writer;
            this.writer = null;
        }
        if (fileWriter != null) {
            fileWriter.closeAsync();
        }
    }

    // a chunk was written.
    @Override
    public void onSuccess() {
    }

    /**
     * A failed chunk write fails the whole group, and fail() cancels the request still reading.
     */
    @Override
    public void onWriteError(@NonNull AdException e) {
        fail(e);
    }

    // the success marker is written and the file is readable.
    @Override
    public void onComplete() {
        finish(new RemoveAdTask(this.manager, this));
    }

    @Override
    public void onError(@NonNull AdException e) {
        // The final file write failed after the client had already ended through onStop, so unlike
        // fail() nothing is cancelled.
        finish(new DownloadFailureTask(this.manager, this, e));
    }
}
