/*
 * Every trigger funnels into schedule: resume, onProgress, onData and the delayed retry. schedule
 * queues at most one readNext on the data manager's handler at a time. Each readNext hands on one
 * chunk through a posted PartialCacheDataWriter and then schedules itself again. Reading therefore
 * runs as a chain until the loader is paused, is released or reaches the end of the known bytes.
 * The shared fields are read and written under lock; only the file read runs outside it, so the
 * download callbacks never wait on disk I/O.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.http.movcache.DownloaderHandle;
import com.elvovia.ad.internal.http.movcache.MovieCacheListener;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.util.ByteBufferChain;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Hands the movie file to the data manager as contiguous chunks from offset 0, each in a
 * PartialCacheDataWriter. What is on disk is read from the cache file; while the download runs,
 * the data that arrives past it is handed on as it comes. Reading pauses while the player's queues
 * are full (onDataReady) until the player asks for more (loadNext).
 */
public class ChunkLoader implements DataSource, MovieCacheListener {
    // Bytes read from the file at a time.
    static final int CHUNK_SIZE = 32 * 1024;
    // Wait before reading again bytes the downloader has not written to the file yet.
    static final long RETRY_DELAY_MS = 100L;

    @NonNull public final LocalCacheFile storage;
    @NonNull public final LoadedAd loadedAd;
    @NonNull public final DataSource.Listener listener;
    @NonNull public final MovieResourceCacheManager movieCacheManager;
    /**
     * Guards every mutable field below; both the download callbacks and readNext take it.
     */
    @NonNull public final Object lock = new Object();
    // The whole file is on disk.
    public boolean fullyCached;
    // File offset of the next byte to hand on.
    public int requestedOffset;
    // Bytes of the file that are on disk or have arrived.
    public int downloadedLength;
    // Downloaded data not handed on yet, in file order.
    @NonNull public final ArrayDeque<ByteBufferChain.Chunk> received = new ArrayDeque<>();
    /**
     * Set by onDataReady and cleared by resume; while it is set, schedule queues nothing and a
     * pending readNext returns without reading.
     */
    public boolean paused;
    /**
     * Never cleared once set: schedule stops, pending reads return and onData drops new data.
     */
    public boolean released;
    // A read is queued on the data manager's handler.
    public boolean scheduled;

    /**
     * The listener is typed as PartialCacheDataManager here, so the casts in schedule and readNext
     * always succeed.
     */
    public ChunkLoader(@NonNull LocalCacheFile storage, @NonNull LoadedAd loadedAd,
                       @NonNull PartialCacheDataManager listener,
                       @NonNull MovieResourceCacheManager movieCacheManager) {
        this.storage = storage;
        this.loadedAd = loadedAd;
        this.listener = listener;
        this.movieCacheManager = movieCacheManager;
    }

    // Starts or continues handing on data.
    public void resume() {
        synchronized (lock) {
            paused = false;
            schedule();
        }
    }

    public void loadNext() {
        resume();
    }

    public void onDataReady() {
        synchronized (lock) {
            // This only stops new reads; a readNext already past its first locked block still
            // hands on its chunk.
            paused = true;
        }
    }

    public void release() {
        synchronized (lock) {
            released = true;
            // Any read already in flight sees released in its second locked block and posts
            // nothing.
            received.clear();
        }
    }

    // Called under lock.
    private void schedule() {
        // The scheduled flag keeps two triggers in a row, such as onData followed by onProgress,
        // from queueing two reads of the same offset.
        if (released || paused || scheduled) {
            return;
        }
        scheduled = true;
        ((PartialCacheDataManager) listener).postToHandler(new ResultHandler<PartialCacheRequest>() {
            @Override
            public void onResult(PartialCacheRequest request) {
                readNext();
            }
        });
    }

    // Runs on the data manager's handler: hands on the next chunk, then queues the next read.
    final void readNext() {
        final PartialCacheDataManager manager = (PartialCacheDataManager) listener;
        final int from;
        int length;
        byte[] data = null;
        int offsetInData = 0;
        synchronized (lock) {
            // Cleared first, so that any trigger from here on can queue the following read.
            scheduled = false;
            if (released || paused) {
                return;
            }
            from = requestedOffset;
            // Drops chunks that end at or before from; for example, a chunk at 0 with length 4096
            // is dropped when from is 4096, since those bytes were already handed on.
            while (!received.isEmpty() && received.peekFirst().fileOffset + received.peekFirst().length <= from) {
                received.pollFirst();
            }
            ByteBufferChain.Chunk next = received.peekFirst();
            // Example: a chunk at fileOffset 1000 with length 500 and from 1200 gives offsetInData
            // 200 plus the chunk's own offsetInData, and length 300, the rest of the chunk.
            if (next != null && next.fileOffset <= from) {
                received.pollFirst();
                data = next.data;
                offsetInData = next.offsetInData + from - next.fileOffset;
                length = next.fileOffset + next.length - from;
            } else {
                // The bytes before the downloaded data are read from the file.
                length = Math.min(CHUNK_SIZE, (next != null ? next.fileOffset : downloadedLength) - from);
                // With from 0 and the next chunk at 50000, length is min(32768, 50000) = 32768.
                // Zero means nothing is known past from, and the chain stops until onData or
                // onProgress schedules again.
                if (length <= 0) {
                    return;
                }
            }
        }
        if (data == null) {
            data = new byte[length];
            // The read may return fewer bytes than asked for; length becomes the count actually
            // read, so only real bytes are handed on.
            length = readFile(from, data);
            if (length <= 0) {
                // A readable file that yields nothing is a fatal error; an unreadable one is
                // retried after RETRY_DELAY_MS.
                if (storage.isReadable()) {
                    throw new IllegalStateException("Cannot read the movie file at " + from);
                }
                retryLater(manager);
                return;
            }
        }
        synchronized (lock) {
            if (released) {
                return;
            }
            // requestedOffset advances only after a successful read, so a retried or abandoned
            // read starts again from the same offset.
            requestedOffset = from + length;
            manager.postToHandler(new PartialCacheDataWriter(manager, this, length, offsetInData, from, data));
            // schedule returns at once if pause was set meanwhile, so the next read waits for
            // loadNext.
            schedule();
        }
    }

    // Reads the file from the given offset into data; returns the count read, 0 if none.
    final int readFile(int from, @NonNull byte[] data) {
        int count = 0;
        try (RandomAccessFile file = new RandomAccessFile(storage.getAbsolutePath(), "r")) {
            file.seek(from);
            int n;
            // Loops because a single read may return fewer bytes than asked for; it stops at the
            // end of the file, where read returns -1.
            while (count < data.length && (n = file.read(data, count, data.length - count)) > 0) {
                count += n;
            }
        } catch (IOException | RuntimeException e) {
            // Not written yet: the caller tries again.
        }
        // An exception part-way through keeps the count read before it.
        return count;
    }

    final void retryLater(@NonNull PartialCacheDataManager manager) {
        Handler handler = manager.handler;
        // With no handler, no retry is queued and scheduled stays false, so reading restarts only
        // when resume, onData or onProgress next calls schedule.
        if (handler == null) {
            return;
        }
        synchronized (lock) {
            // Marked scheduled for the whole delay, so other triggers do not queue a read
            // alongside the retry.
            scheduled = true;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    scheduled = false;
                    schedule();
                }
            }
        }, RETRY_DELAY_MS);
    }

    @Override
    public void onProgress(int cachedSize, boolean cacheComplete, @NonNull DownloaderHandle handle,
                           boolean connectionStopped) {
        synchronized (lock) {
            // Taking the max keeps a smaller, older report from shrinking the known length, which
            // would make readNext stop early.
            downloadedLength = Math.max(downloadedLength, cachedSize);
            fullyCached |= cacheComplete;
            schedule();
        }
    }

    @Override
    public void onData(byte[] bArr, int offset, int length, int fileOffset) {
        // The downloader hands the same array to its file writer, so it is copied.
        byte[] copy = Arrays.copyOfRange(bArr, offset, offset + length);
        synchronized (lock) {
            if (released) {
                return;
            }
            // Chunks are appended in arrival order; readNext takes them from the head and skips
            // those it has already passed.
            received.addLast(new ByteBufferChain.Chunk(copy, 0, length, fileOffset));
            downloadedLength = Math.max(downloadedLength, fileOffset + length);
            schedule();
        }
    }

    // The download was cancelled; what was received stays.
    @Override
    public void onCancel() {
    }

    // The download completed.
    @Override
    public void onStop() {
        synchronized (lock) {
            fullyCached = true;
        }
    }

    @Override
    public boolean isRangeAvailable(int offset) {
        synchronized (lock) {
            return !released;
        }
    }
}
