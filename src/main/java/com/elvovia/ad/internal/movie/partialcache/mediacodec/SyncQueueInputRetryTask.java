/*
 * Delayed retry posted by retryQueueInput: after 100 ms it offers the same input buffer to the
 * callback again.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

public class SyncQueueInputRetryTask implements Runnable {
    public final MediaCodecWrapperSync codec;
    public final InputBuffer inputBuffer;

    public SyncQueueInputRetryTask(MediaCodecWrapperSync codec, InputBuffer inputBuffer) {
        this.codec = codec;
        this.inputBuffer = inputBuffer;
    }

    @Override
    public void run() {
        // Ends the retry chain once the wrapper is released or has failed.
        if (codec.state != MediaCodecWrapperSync.State.RUNNING) return;
        MediaCodecWrapperSync.retryQueueInput(codec, inputBuffer);
    }
}
