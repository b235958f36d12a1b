/*
 * Common surface over a media codec: configure it once, queue input buffers the callback has
 * filled, and release the output buffers it was handed. The callback receives input buffers,
 * output buffers, format changes and errors. When tryQueueInputBuffer returns false, the buffer
 * was not taken, and the shown implementation offers it again later.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;

import java.nio.ByteBuffer;

public interface MediaCodecWrapper {
    interface Callback {
        boolean tryQueueInputBuffer(
                @NonNull final MediaCodecWrapper codec, @NonNull final InputBuffer inputBuffer);
        void onOutputBuffer(
                @NonNull final MediaCodecWrapper codec, @NonNull final CodecOutput codecOutput);
        void onOutputFormatChanged(
                @NonNull final MediaCodecWrapper codec, @NonNull final android.media.MediaFormat mediaFormat);
        void onError(@NonNull final MediaCodecWrapper codec, @NonNull final AdException e);
    }

    void configure(@NonNull final MediaFormat mediaFormat, @Nullable final Surface surface);

    void release();

    void queueInputBuffer(
            @NonNull final InputBuffer inputBuffer, @NonNull final SampleInfo sampleInfo, final int size);

    /**
     * The shown implementation passes render straight to MediaCodec.releaseOutputBuffer, which
     * decides whether the frame goes to the configured surface.
     */
    void releaseOutputBuffer(@NonNull final CodecOutput codecOutput, final boolean render);

    /**
     * The shown implementation returns null once it has stopped running or when the lookup fails.
     */
    @Nullable
    ByteBuffer getOutputBuffer(final int index);
}
