/*
 * Carries a new output format, read on the polling thread, over to the callback looper and passes
 * it to onOutputFormatChanged.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaFormat;

import androidx.annotation.NonNull;

public class DispatchOutputFormatTask implements Runnable{
    public final MediaFormat format;
    public final MediaCodecWrapperSync codec;

    public DispatchOutputFormatTask(@NonNull final MediaCodecWrapperSync codec, @NonNull final MediaFormat format) {
        this.codec = codec;
        this.format = format;
    }

    @Override
    public void run() {
        // Formats that arrive after the wrapper stopped running are dropped.
        if (codec.state != MediaCodecWrapperSync.State.RUNNING) return;
        codec.callback.onOutputFormatChanged(codec, format);
    }
}
