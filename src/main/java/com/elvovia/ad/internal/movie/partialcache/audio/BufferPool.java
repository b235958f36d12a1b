/*
 * Marks where a decoder's output goes; its BufferListener is told of failures and receives the
 * pool that failed along with the error.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;

/** Where a decoder's output goes; callers use it as an AudioTrackWrapper. */
public interface BufferPool {

    interface BufferListener {
        void onError(@NonNull BufferPool bufferPool, @NonNull AdException adException);
    }
}
