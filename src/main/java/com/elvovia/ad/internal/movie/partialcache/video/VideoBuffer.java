/*
 * Keeps the video samples in two FIFO queues, along with the timestamps that track their progress;
 * nothing here moves samples between the queues.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.SampleInfo;

import java.util.ArrayDeque;

/** The video samples moved from the request to the player, before and after the decoder gets them. */
public class VideoBuffer {
    // Samples not yet queued to the decoder.
    @NonNull public final ArrayDeque<SampleInfo> samples = new ArrayDeque<>();
    // Samples already queued to the decoder, fed again when a new decoder starts.
    @NonNull public final ArrayDeque<SampleInfo> queuedSamples = new ArrayDeque<>();
    // Set once the end-of-stream sample has been moved in.
    public boolean finished;
    // Time of the newest sample moved in.
    public long position;
    // Time of the newest key frame queued to the decoder.
    public long lastSyncTimestampUs;
    // The lastSyncTimestampUs up to which samples have been dropped.
    public long discardedUntilUs;

    /**
     * Returns everything to the state of a new buffer: both queues are emptied, finished is false
     * again and all times are 0.
     */
    public void clear() {
        samples.clear();
        queuedSamples.clear();
        finished = false;
        position = 0L;
        lastSyncTimestampUs = 0L;
        discardedUntilUs = 0L;
    }
}
