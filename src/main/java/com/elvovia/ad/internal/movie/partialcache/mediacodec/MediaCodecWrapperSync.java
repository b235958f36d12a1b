package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecWrapperSync implements MediaCodecWrapper {
    public enum State {
        INIT,
        RUNNING,
        RELEASED,
        ERROR
    }
    /**
     * identityHashCode sets the polling thread of each instance apart by name.
     */
    public final String threadName = MediaCodecWrapperSync.class.getName() + System.identityHashCode(this);
    @NonNull public final Handler handler;
    @NonNull public final android.media.MediaCodec codec;
    @NonNull public final Callback callback;
    @Nullable public HandlerThread thread;
    @Nullable public Handler threadHandler;

    @NonNull public MediaCodecWrapperSync.State state;

    public MediaCodecWrapperSync(
            @NonNull final android.media.MediaCodec codec,
            @NonNull final Callback callback,
            @NonNull final Looper callbackLooper) {
        this.codec = codec;
        this.callback = callback;
        this.handler = new Handler(callbackLooper);
        this.state = State.INIT;
    }

    // only for configuring once
    @Override
    public void configure(@NonNull final MediaFormat mediaFormat, @Nullable final Surface surface) {
        // A failed configure or start moves the state to ERROR, so a later call is ignored as
        // well.
        if (this.state != State.INIT) return;
        try {
            codec.configure(mediaFormat, surface, null, 0);
        } catch (final Exception e) {
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_CONFIGURE_FAILED, null, e, null));
            return;
        }
        try {
            codec.start();
        } catch (final Exception e) {
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_START_FAILED, null, e, null));
            return;
        }
        // The state is set to RUNNING before polling starts, so the first poll and its dispatch
        // tasks already see RUNNING.
        state = State.RUNNING;
        thread = new HandlerThread(threadName);
        thread.start();
        threadHandler = new Handler(thread.getLooper());
        // poll the codec for input and output buffers every 10ms
        threadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index;
                try {
                    index = codec.dequeueInputBuffer(0L);
                } catch (final Exception e) {
                    reportError(new AdException(
                            ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_DEQUEUE_INPUT_BUFFER, null, e, null));
                    // -1 skips the input branch for this poll.
                    index = -1;
                }
                if (index >= 0) {
                    ByteBuffer byteBuffer = null;
                    // make sure not to call MediaCodec methods after calling release
                    if (state == State.RUNNING) {
                        try {
                            final ByteBuffer[] byteBuffers = codec.getInputBuffers();
                            byteBuffer = byteBuffers[index];
                        } catch (final Exception e) {
                            reportError(new AdException(ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_INPUT_BUFFER, null, e, null));
                        }
                    }
                    // byteBuffer stays null after release or a failed lookup, so nothing is
                    // dispatched for that index.
                    if (byteBuffer != null) {
                        // hand the buffer to the callback on the callback looper
                        handler.post(new DispatchInputBufferTask(MediaCodecWrapperSync.this, index, byteBuffer));
                    }
                }

                // A new BufferInfo is made on each poll because DispatchOutputBufferTask reads it
                // later on another thread, and reusing one would overwrite it.
                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                try {
                    index = codec.dequeueOutputBuffer(bufferInfo, 0L);
                } catch (final Exception e) {
                    reportError(new AdException(
                            ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_DEQUEUE_OUTPUT_BUFFER, null, e, null));
                    index = MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED; // matches neither branch below
                }
                if (index >= 0) {
                    handler.post(new DispatchOutputBufferTask(MediaCodecWrapperSync.this, index, bufferInfo));
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = null;
                    try {
                        outputFormat = codec.getOutputFormat();
                    } catch (final Exception e) {
                        reportError(new AdException(ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_OUTPUT_FORMAT, null, e, null));
                    }
                    if (outputFormat != null) {
                        handler.post(new DispatchOutputFormatTask(MediaCodecWrapperSync.this, outputFormat));
                    }
                }

                // threadHandler is cleared on release, which stops the polling
                if (threadHandler != null) {
                    threadHandler.postDelayed(this, 10L);
                }
            }

        }, 10L);
    }

    @Override
    public void release() {
        // Repeated calls do nothing. A wrapper in ERROR can still be released.
        if (state == State.RELEASED) return;

        state = State.RELEASED;
        // we don't need to callback anymore
        handler.removeCallbacksAndMessages(null);
        // threadHandler is null until configure has started the codec and the polling thread; with
        // no poll to wait for, the codec is released here.
        if (threadHandler == null) {
            codec.release();
            return;
        }
        // Teardown runs on the polling thread ahead of any pending poll, so codec.release never
        // overlaps a dequeue call.
        threadHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // make sure there is no more work to be done by the thread and exit
                threadHandler.removeCallbacksAndMessages(null);
                if (thread != null) {
                    thread.quit();
                }
                thread = null;
                threadHandler = null;
                // The codec is released last, after no more polls can run on this thread.
                codec.release();
            }
        });
    }

    // hands the input buffer to the callback, retrying later while running if it was not taken
    public static void retryQueueInput(
            @NonNull final MediaCodecWrapperSync codec, @NonNull final InputBuffer inputBuffer) {
        if (!codec.callback.tryQueueInputBuffer(codec, inputBuffer)) {
            if (codec.state == MediaCodecWrapperSync.State.RUNNING) {
                // The retry is only scheduled while RUNNING; release or an error ends the retry
                // chain.
                codec.handler.postDelayed(
                        new SyncQueueInputRetryTask(codec, inputBuffer),
                        100L);
            } // otherwise we don't need to retry queue input
        } // success, don't do anything
    }

    @Override
    public void queueInputBuffer(
            @NonNull final InputBuffer inputBuffer,
            @NonNull final SampleInfo sampleInfo,
            final int size) {
        // Ignored outside RUNNING. The sample is read from offset 0 of the buffer for size bytes.
        if (this.state != State.RUNNING) return;
        try {
            this.codec.queueInputBuffer(
                    inputBuffer.index, 0, size, sampleInfo.timeUs, sampleInfo.flags);
        } catch (final Exception e) {
            this.reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_QUEUE_INPUT_BUFFER, null, e, null));
        }
    }

    @Override
    public void releaseOutputBuffer(@NonNull final CodecOutput codecOutput, final boolean render) {
        if (this.state != State.RUNNING) return;
        try {
            codec.releaseOutputBuffer(codecOutput.index, render);
        } catch (final Exception e) {
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_RELEASE_OUTPUT_BUFFER, null, e, null));
        }
    }

    @Override
    @Nullable
    public ByteBuffer getOutputBuffer(final int index) {
        if (this.state != State.RUNNING) return null;
        try {
            // An index outside the buffer array throws, which is reported as an error, and null is
            // returned.
            return codec.getOutputBuffers()[index];
        } catch (final Exception e) {
            reportError(new AdException(
                    ErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_OUTPUT_BUFFER, null, e, null));
            return null;
        }
    }

    /**
     * The first error switches the state to ERROR, after which public methods and dispatch tasks
     * do nothing. None is reported after release.
     */
    public void reportError(@NonNull final AdException e) {
        // An error met on the polling thread is reported on the callback looper, like its buffers.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(e);
                }
            });
            return;
        }
        if (this.state == State.ERROR || this.state == State.RELEASED) return; // we have already reported an error or released
        this.state = State.ERROR;
        this.callback.onError(this, e);
    }
}
