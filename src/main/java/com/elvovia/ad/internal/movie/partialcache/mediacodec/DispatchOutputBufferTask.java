/*
 * Delivers one dequeued codec output buffer, known by its index and BufferInfo, to the callback on
 * the callback looper, unless the wrapper stopped running first.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

public class DispatchOutputBufferTask implements Runnable {
    public final MediaCodecWrapperSync codec;
    public final int index;
    public final MediaCodec.BufferInfo info;

    public DispatchOutputBufferTask(
            @NonNull final MediaCodecWrapperSync codec, final int index, final MediaCodec.BufferInfo info) {
        this.codec = codec;
        this.index = index;
        this.info = info;
    }

    @Override
    public void run() {
        // Output dequeued just before an error or release is dropped here instead of being passed
        // on.
        if (codec.state != MediaCodecWrapperSync.State.RUNNING) return;
        codec.callback.onOutputBuffer(codec, new CodecOutput(index, info));
    }
}
