package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.SampleInfo;

import java.util.ArrayDeque;

/** A queue for audio samples. */
public class SampleQueue {
    // Samples waiting to be queued to the decoder.
    @NonNull public final ArrayDeque<SampleInfo> readyFrames = new ArrayDeque<>();
    // Samples which have been queued to the decoder.
    @NonNull public final ArrayDeque<SampleInfo> pendingFrames = new ArrayDeque<>();
    /**
     * Set true by the constructor. While it is true, availability depends on finished or position.
     */
    public boolean waiting;
    public boolean finished = false;
    public long position = 0L;

    public SampleQueue() {
        this.waiting = true;
    }

    /**
     * Example: while waiting, with position 500 and startTimeUs 1000, this is false until position
     * reaches 1000 or finished is set.
     */
    public boolean isAvailable(long startTimeUs) {
        // Available when not waiting, when finished, or once the position has reached startTimeUs.
        return !waiting || (finished || (position >= startTimeUs));
    }

    public void clear() {
        readyFrames.clear();
        pendingFrames.clear();
    }
}
