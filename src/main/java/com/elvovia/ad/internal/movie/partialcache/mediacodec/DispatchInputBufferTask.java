/*
 * Runs on the callback looper to hand one dequeued codec input buffer to the callback through
 * retryQueueInput, which re-posts it until the callback takes it.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class DispatchInputBufferTask implements Runnable{
    public final MediaCodecWrapperSync codec;
    public final int index;
    public final ByteBuffer buffer;

    public DispatchInputBufferTask(
            @NonNull final MediaCodecWrapperSync codec, final int index, final ByteBuffer buffer) {
        this.codec = codec;
        this.index = index;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        // Tasks still queued after the wrapper left RUNNING, such as after an error, do nothing.
        if (codec.state != MediaCodecWrapperSync.State.RUNNING) return;
        MediaCodecWrapperSync.retryQueueInput(codec, new InputBuffer(index, buffer));
    }
}
