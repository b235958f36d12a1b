/*
 * Re-offers an input buffer to an AsyncCodec's callback every 100 ms until it is taken or the
 * codec stops running.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

public class QueueInputRetryTask implements Runnable {
    public final AsyncCodec codec;
    public final InputBuffer inputBuffer;

    public QueueInputRetryTask(AsyncCodec codec, InputBuffer inputBuffer) {
        this.codec = codec;
        this.inputBuffer = inputBuffer;
    }

    @Override
    public void run() {
        if (codec.state != AsyncCodec.AsyncState.RUNNING) {
            return;
        }
        // A refusal schedules a fresh task on the codec's handler instead of looping, so the
        // thread stays free in between.
        if (!codec.callback.tryQueueInputBuffer(codec, inputBuffer)) {
            codec.handler.postDelayed(new QueueInputRetryTask(codec, inputBuffer), 100L);
        }
    }
}
