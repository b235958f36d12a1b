/*
 * Plain mutable holder with no locking of its own; callers that reach it from several threads must
 * synchronize among themselves.
 */
package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.SampleQueue;
import com.elvovia.ad.internal.movie.partialcache.video.VideoBuffer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoStream;

/** The playback state that the player, its audio and its video share. */
public class CacheSegment {
    @NonNull public final SampleQueue audioQueue;
    @NonNull public final VideoBuffer videoBuffer;
    // The current playback time.
    public long positionUs;
    /**
     * Audio is on from construction until something clears this flag.
     */
    public boolean audioEnabled = true;
    /**
     * Null until a decoder or a stream is attached, so code that reads these two fields must check
     * for null.
     */
    @Nullable public AudioDecoder audioDecoder;
    @Nullable public VideoStream videoStream;

    public CacheSegment(@NonNull SampleQueue audioQueue, @NonNull VideoBuffer videoBuffer) {
        this.audioQueue = audioQueue;
        this.videoBuffer = videoBuffer;
    }
}
