/*
 * Feeds a segment's video samples to a codec wrapper and routes the decoded frames according to
 * state. The codec pulls input through tryQueueInputBuffer, which takes the next sample from the
 * segment's VideoBuffer, rewrites its length-prefixed NAL units with start codes and queues it. In
 * FIRST_FRAME_RENDERING, output is dropped until the first frame at or after startTimeUs, which is
 * rendered and moves the stream to READY. Later frames are either rendered at once or held in
 * pendingOutputs by presentation time. Errors and release drive the state machine, and the
 * listener must be a VideoRenderer.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.ErrorHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerSafeRunnable;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecOutput;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

@TargetApi(16)
public class VideoStream implements MediaCodecWrapper.Callback {

    public interface Listener {}

    public enum State {
        INIT,
        FIRST_FRAME_RENDERING,
        READY,
        PLAYING,
        ERROR, // error from MediaCodec
        ERROR_RELEASED, // release is called on the error state
    }

    @NonNull public final MediaFormat format;
    @NonNull public final Handler handler;
    @NonNull public final Listener listener;
    @NonNull public final Deque<CodecOutput> pendingOutputs;

    @Nullable public MediaCodecWrapper codec;
    @NonNull public State state;
    public long startTimeUs;

    // While nothing is pending, output buffers earlier than this time are rendered right away.
    public long lastPresentationTimeUs;

    public VideoStream(
            @NonNull MediaFormat format, @NonNull Handler handler, @NonNull Listener listener) {
        this.format = format;
        this.handler = handler;
        this.listener = listener;
        this.state = State.INIT;
        this.lastPresentationTimeUs = 0;
        this.pendingOutputs = new ArrayDeque<>();
    }

    /**
     * Release does nothing from INIT or ERROR_RELEASED. Other states return to INIT so
     * startDecoder can build a new codec, while ERROR becomes ERROR_RELEASED, which startDecoder
     * will not restart.
     */
    public void release() {
        if (state == State.INIT || state == State.ERROR_RELEASED) {
            return;
        }
         // do not override error_released
        if (state == State.ERROR) {
            state = State.ERROR_RELEASED;
        } else {
            state = State.INIT;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
        pendingOutputs.clear();
    }

    @Override
    public boolean tryQueueInputBuffer(
            @NonNull MediaCodecWrapper codec,
            @NonNull InputBuffer inputBuffer) {
        // Return false if something is not ready to decode.
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            return false;
        }
        // Callbacks from a codec that was released or replaced are ignored.
        if (this.codec != codec) {
            return false;
        }
        VideoBuffer videoBuffer = ((VideoRenderer) listener).segment.videoBuffer;
        SampleInfo sample = videoBuffer.samples.pollFirst();
        if (sample != null) {
            // A flag value of exactly 1 marks the sample whose time is kept as
            // lastSyncTimestampUs.
            if (sample.flags == 1) {
                videoBuffer.lastSyncTimestampUs = sample.timeUs;
            }
            // The sample moves to queuedSamples before conversion so that startDecoder can put it
            // back if the decoder is rebuilt.
            videoBuffer.queuedSamples.addLast(sample);
        }
        if (sample == null) {
            return false;
        }
        int size;
        try {
            ByteBuffer buf = inputBuffer.buffer;
            ByteBuffer sampleBuffer = ByteBuffer.wrap(sample.data, sample.offset, sample.size);
            // Get NAL unit length at the first 4 bytes.
            buf.rewind();
            // Each 4-byte length becomes a 4-byte start code, so the output is as long as the
            // input: a sample holding NAL units of 10 and 6 bytes takes 24 bytes with prefixes and
            // fills 24 bytes of buf.
            while (sampleBuffer.position() < sampleBuffer.limit()) {
                int nalLength = sampleBuffer.getInt();
                // Replace the length with the start code 00 00 00 01
                final byte[] codecDelimiter = new byte[]{0, 0, 0, 1};
                buf.put(codecDelimiter);
                buf.put(sampleBuffer.array(), sampleBuffer.position(), nalLength);
                sampleBuffer.position(sampleBuffer.position() + nalLength);
            }
            // The written length is read before position is reset, and limit then exposes exactly
            // those bytes to the codec.
            size = buf.position();
            buf.position(0);
            buf.limit(size);
        } catch (Exception e) {
            onError(
                    codec,
                    new AdException(
                            ErrorCode.VIDEO_SAMPLE_BUFFER_RENDERER_QUEUE_INPUT_BUFFER, e));
            // The failure goes through onError, which sets ERROR, so later calls return false.
            return true;
        }
        this.codec.queueInputBuffer(inputBuffer, sample, size);
        return true;
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodecWrapper codec, @NonNull MediaFormat format) {
    }

    @Override
    public void onOutputBuffer(@NonNull MediaCodecWrapper codec, @NonNull CodecOutput codecOutput) {
        if (state == State.INIT || state == State.ERROR || state == State.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codec) {
            return;
        }
        boolean eosReached = (codecOutput.bufferInfo.size == 0);
        if (eosReached) {
            return;
        }
        // For example, with startTimeUs 2000000 a frame at 1960000 is discarded, while the one at
        // 2000000 is shown and signals readiness through the renderer's handler.
        if (state == State.FIRST_FRAME_RENDERING) {
            if (codecOutput.bufferInfo.presentationTimeUs < startTimeUs) {
                this.codec.releaseOutputBuffer(codecOutput, false);
            } else {
                this.codec.releaseOutputBuffer(codecOutput, true);
                state = State.READY;
                ((VideoRenderer) listener).handler.post(
                        new VideoRendererRunnable(
                                (VideoRenderer) listener, new ReadyCallback((VideoRenderer) listener)));
            }
        } else {
            // Once anything is pending, every new frame queues behind it to keep the order. With
            // an empty queue and lastPresentationTimeUs 1000000, a frame at 960000 renders now and
            // one at 1040000 is held.
            if (!pendingOutputs.isEmpty()
                    || codecOutput.bufferInfo.presentationTimeUs >= lastPresentationTimeUs) {
                pendingOutputs.addLast(codecOutput);
            } else {
                this.codec.releaseOutputBuffer(codecOutput, true);
            }
        }
    }

    @Override
    public void onError(@NonNull MediaCodecWrapper codec, @NonNull AdException adException) {
        // Only the first error is forwarded, because the state change turns later errors and
        // buffer callbacks into no-ops.
        if (state == State.ERROR || state == State.ERROR_RELEASED) {
            return;
        }
        state = State.ERROR;
        AdException error =
                new AdException(ErrorCode.VIDEO_SAMPLE_BUFFER_RENDERER_ON_ERROR, null, null, adException);
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) ((VideoRenderer) listener).listener;
        ErrorHandler errorHandler = new ErrorHandler(player, error);
        // Posting at the front of the queue lets the player handle the error before its other
        // queued work.
        player.handler.postAtFrontOfQueue(new PlayerSafeRunnable(player, errorHandler));
    }

    /**
     * Only the head, the earliest-queued frame, is compared.
     */
    public final boolean hasPendingOutputBefore(long presentationTimeUs) {
        return !pendingOutputs.isEmpty()
                    && pendingOutputs.peekFirst().bufferInfo.presentationTimeUs < presentationTimeUs;
    }
}
