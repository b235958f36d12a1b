/*
 * Drives a MediaCodec through its asynchronous callbacks and forwards each event to the Callback
 * while the state is RUNNING. configure must be called once, in INIT: it installs the callbacks,
 * then configures and starts the codec. Input buffers the Callback declines are retried every
 * 100ms through QueueInputRetryTask on the same handler, and release cancels those retries. The
 * first failure from any call or from the codec moves the state to ERROR and is reported once;
 * after that, and after release, every method does nothing.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;

import java.nio.ByteBuffer;

/**
 * MediaCodec in asynchronous mode (API 21 and later), with the same contract as
 * MediaCodecWrapperSync: codec events reach the callback on the callback looper, and nothing is
 * done unless the state is RUNNING.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AsyncCodec implements MediaCodecWrapper {
    public enum AsyncState {
        INIT,
        RUNNING,
        RELEASED,
        ERROR
    }

    @NonNull public final MediaCodec codec;
    @NonNull public final Callback callback;
    /**
     * Built on the callback looper; it carries codec events from API 23 on and every retry post,
     * so both run on that looper.
     */
    @NonNull public final Handler handler;
    /**
     * INIT until configure, RUNNING while usable, then ERROR or RELEASED; once it leaves RUNNING
     * it never returns to it.
     */
    @NonNull public AsyncState state;

    public AsyncCodec(
            @NonNull final MediaCodec codec,
            @NonNull final Callback callback,
            @NonNull final Looper callbackLooper) {
        this.codec = codec;
        this.callback = callback;
        this.handler = new Handler(callbackLooper);
        this.state = AsyncState.INIT;
    }

    // only for configuring once; starts the codec as well
    @Override
    public void configure(@NonNull final MediaFormat mediaFormat, @Nullable final Surface surface) {
        // A second call, or a call after an error or release, is ignored.
        if (this.state != AsyncState.INIT) return;
        try {
            MediaCodec.Callback events = new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
                    if (state != AsyncState.RUNNING) return;
                    ByteBuffer buffer;
                    try {
                        // A failure here reports an error and drops the buffer index; the state
                        // becomes ERROR, so nothing further is queued.
                        buffer = codec.getInputBuffer(index);
                    } catch (final Exception e) {
                        reportError(new AdException(
                                ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_INPUT_BUFFER, null, e, null));
                        return;
                    }
                    InputBuffer inputBuffer = new InputBuffer(index, buffer);
                    // A buffer the callback did not take is offered again every 100ms.
                    if (!callback.tryQueueInputBuffer(AsyncCodec.this, inputBuffer) && state == AsyncState.RUNNING) {
                        handler.postDelayed(new QueueInputRetryTask(AsyncCodec.this, inputBuffer), 100L);
                    }
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index, @NonNull MediaCodec.BufferInfo info) {
                    if (state != AsyncState.RUNNING) return;
                    callback.onOutputBuffer(AsyncCodec.this, new CodecOutput(index, info));
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat format) {
                    if (state != AsyncState.RUNNING) return;
                    callback.onOutputFormatChanged(AsyncCodec.this, format);
                }

                @Override
                public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
                    // Codec errors are reported even before RUNNING, but reportError drops them
                    // after release or after an earlier error.
                    reportError(new AdException(ErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_ON_ERROR, null, e, null));
                }
            };
            // setCallback with a Handler exists only from API 23; below that, MediaCodec delivers
            // events on its default looper rather than on handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                codec.setCallback(events, handler);
            } else {
                codec.setCallback(events);
            }
            codec.configure(mediaFormat, surface, null, 0);
        } catch (final Exception e) {
            // A failed configure leaves the state at ERROR, so start is never tried.
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_CONFIGURE_FAILED, null, e, null));
            return;
        }
        // RUNNING before start, so the first events already pass the state checks.
        state = AsyncState.RUNNING;
        try {
            codec.start();
        } catch (final Exception e) {
            // A failed start turns RUNNING into ERROR, so pending and later events are ignored.
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_START_FAILED, null, e, null));
        }
    }

    @Override
    public void release() {
        if (state == AsyncState.RELEASED) return;
        state = AsyncState.RELEASED;
        // no more retries
        handler.removeCallbacksAndMessages(null);
        try {
            // Errors from releasing are dropped; the state is already RELEASED, so reportError
            // would ignore them anyway.
            codec.release();
        } catch (final Exception ignored) {
        }
    }

    @Override
    public void queueInputBuffer(
            @NonNull final InputBuffer inputBuffer,
            @NonNull final SampleInfo sampleInfo,
            final int size) {
        if (this.state != AsyncState.RUNNING) return;
        try {
            // With offset 0, the caller must have written the sample at the start of the buffer,
            // and size is the byte count written, not a value read from sampleInfo.
            this.codec.queueInputBuffer(inputBuffer.index, 0, size, sampleInfo.timeUs, sampleInfo.flags);
        } catch (final Exception e) {
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_QUEUE_INPUT_BUFFER, null, e, null));
        }
    }

    @Override
    public void releaseOutputBuffer(@NonNull final CodecOutput codecOutput, final boolean render) {
        if (this.state != AsyncState.RUNNING) return;
        try {
            // With render true the frame goes to the configured Surface; with false the buffer is
            // just returned. Either way the index must not be used again.
            codec.releaseOutputBuffer(codecOutput.index, render);
        } catch (final Exception e) {
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_RELEASE_OUTPUT_BUFFER, null, e, null));
        }
    }

    @Override
    @Nullable
    public ByteBuffer getOutputBuffer(final int index) {
        // Null means the codec is not running or the lookup failed, and callers must handle it.
        if (this.state != AsyncState.RUNNING) return null;
        try {
            return codec.getOutputBuffer(index);
        } catch (final Exception e) {
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_OUTPUT_BUFFER, null, e, null));
            return null;
        }
    }

    // Only the first error is reported, and none after release.
    public void reportError(@NonNull final AdException e) {
        if (this.state == AsyncState.ERROR || this.state == AsyncState.RELEASED) return;
        this.state = AsyncState.ERROR;
        this.callback.onError(this, e);
    }
}
