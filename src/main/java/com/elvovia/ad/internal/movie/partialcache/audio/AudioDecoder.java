package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.CodecOutput;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Feeds samples from the segment's queue into MediaCodec and passes decoded output to the audio
 * track. Callbacks are ignored in INIT and error states and from any codec other than the current
 * one.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioDecoder implements MediaCodecWrapper.Callback, BufferPool.BufferListener {
    public interface DecoderListener {}

    public enum OutputType {
        // a buffer has become available
        OUTPUT_BUFFER,
        // the format has changed
        OUTPUT_FORMAT_CHANGE
    }

    /** An output of the codec waiting to be handed to the audio track. */
    public class OutputEvent {
        public OutputType type;
        @Nullable
        public CodecOutput buffer;
        @Nullable
        public MediaFormat format;

        public OutputEvent(OutputType type, @Nullable CodecOutput buffer, @Nullable MediaFormat format) {
            this.type = type;
            this.buffer = buffer;
            this.format = format;
        }
    }

    /**
     * PREPARING turns into READY on the first non-empty output. ERROR lasts until release, which
     * moves it to ERROR_RELEASED.
     */
    public enum DecoderState {
        INIT,
        PREPARING,
        READY,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    // parameters to be used for configuring the decoder.
    @NonNull public MediaFormat format;

    @NonNull public DecoderState state;
    // The thread this decoder is running on.
    @NonNull public final Looper looper;
    // callback
    @NonNull public final DecoderListener listener;
    @Nullable public MediaCodecWrapper codec;
    @Nullable public BufferPool buffers;

    // Outputs presented before this time are written directly when nothing is queued.
    public long startTimeUs;
    // Outputs waiting to be handed to the audio track.
    @NonNull public final Deque<OutputEvent> pendingOutputs;

    public AudioDecoder(
            @NonNull MediaFormat format, @NonNull Looper looper, @NonNull DecoderListener listener) {
        this.format = format;
        this.state = DecoderState.INIT;
        this.looper = looper;
        this.listener = listener;
        this.pendingOutputs = new ArrayDeque<>();
    }

    /**
     * Releasing from ERROR goes to ERROR_RELEASED, so later error reports are still ignored. Every
     * other state returns to INIT, which prepareDecoder can prepare again.
     */
    public void release() {
        if (this.state == DecoderState.INIT || this.state == DecoderState.ERROR_RELEASED) {
            // already released, do nothing.
            return;
        }
        if (this.state == DecoderState.ERROR) {
            this.state = DecoderState.ERROR_RELEASED;
        } else {
            this.state = DecoderState.INIT;
        }

        // With codec cleared, callbacks still arriving from the old codec fail the identity check.
        if (this.codec != null) {
            this.codec.release();
            this.codec = null;
        }

        if (this.buffers != null) {
            // Release the audio track on its own thread ahead of other work.
            AudioTrackWrapper w = (AudioTrackWrapper) this.buffers;
            // When the track thread was never started, only the reference is dropped.
            if (w.handler != null) {
                w.handler.postAtFrontOfQueue(new AudioReleaseTask(w));
            }
            this.buffers = null;
        }

        this.pendingOutputs.clear();
    }

    @Override
    public boolean tryQueueInputBuffer(@NonNull MediaCodecWrapper codec, @NonNull InputBuffer input) {
        DecoderState state = this.state;
        if (state == DecoderState.INIT || state == DecoderState.ERROR || state == DecoderState.ERROR_RELEASED) {
            return false;
        }
        // Callbacks from a replaced or released codec are ignored.
        if (this.codec != codec) {
            return false;
        }

        // Move the next ready sample to the pending queue.
        CacheSegment cache = ((AudioPlayer) listener).segment;
        SampleQueue q = cache.audioQueue;
        // The sample is moved to the pending queue before it is queued to the codec, so
        // prepareDecoder can return it to the ready queue on restart.
        SampleInfo info = q.readyFrames.pollFirst();
        if (info != null) {
            q.pendingFrames.addLast(info);
        }

        // Returns false, writing nothing, when no sample is ready.
        if (info == null) {
            return false;
        } else {
            ByteBuffer buf = input.buffer;
            // Rewinding before put writes from position 0, and rewinding after leaves position 0
            // for reading. Precondition: info.size fits the buffer, otherwise put throws
            // BufferOverflowException.
            buf.rewind();
            buf.put(info.data, info.offset, info.size);
            buf.rewind();
            codec.queueInputBuffer(input, info, info.size);
            return true;
        }
    }

    @Override
    public void onOutputFormatChanged(
            @NonNull MediaCodecWrapper codec, @NonNull MediaFormat outputFormat) {
        DecoderState state = this.state;
        if (state == DecoderState.INIT || state == DecoderState.ERROR || state == DecoderState.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codec) {
            return;
        }

        // Apply the new format now if no output is waiting; otherwise queue it behind the waiting outputs.
        if (this.pendingOutputs.isEmpty()) {
            // Precondition: buffers is set, which prepareDecoder does right after configure.
            // Queuing otherwise keeps the format change in order with the buffers ahead of it.
            AudioTrackWrapper w = (AudioTrackWrapper) this.buffers;
            w.handler.post(new AudioTrackWrapper.PrepareTask(w, outputFormat));
        } else {
            this.pendingOutputs.addLast(new OutputEvent(OutputType.OUTPUT_FORMAT_CHANGE, null, outputFormat));
        }
    }

    @Override
    public void onOutputBuffer(
            @NonNull MediaCodecWrapper codec,
            @NonNull CodecOutput out) {
        DecoderState state = this.state;
        if (state == DecoderState.INIT || state == DecoderState.ERROR || state == DecoderState.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codec) {
            return;
        }
        // A zero-size output is taken as end of stream and dropped.
        boolean isEOS = (out.bufferInfo.size == 0);
        if (isEOS) {
            return;
        }

        boolean readyStateReached = false;
        // Only the first output after prepare moves PREPARING to READY and triggers the player
        // notification below.
        if (state == DecoderState.PREPARING) {
            readyStateReached = true;
            this.state = DecoderState.READY;
        }

        // Write directly to the audio track when nothing is queued ahead of this output.
        if (this.pendingOutputs.isEmpty() && (out.bufferInfo.presentationTimeUs < this.startTimeUs)) {
            AudioTrackWrapper w = (AudioTrackWrapper) this.buffers;
            // copyOutputBytes releases the codec buffer here; a queued output keeps its codec
            // buffer unreleased.
            w.handler.post(new AudioWriteTask(w, this.copyOutputBytes(out)));
        } else {
            this.pendingOutputs.addLast(new OutputEvent(OutputType.OUTPUT_BUFFER, out, null));
        }

        if (readyStateReached) {
            // Notify the player on its own thread that audio is ready.
            AudioPlayer a = (AudioPlayer) listener;
            // On the player's thread, AudioStateHandler moves a PREPARING player to
            // PLAYING_ENABLED.
            ResultHandler handlerToPlay = new AudioStateHandler(a);
            a.handler.post(new AudioPlayerRunnable(a, handlerToPlay));
        }
    }

    @Override
    public void onError(@NonNull MediaCodecWrapper codec, @NonNull AdException e) {
        DecoderState state = this.state;
        if (state == DecoderState.INIT || state == DecoderState.ERROR || state == DecoderState.ERROR_RELEASED) {
            // released, or already in error state, no need to report.
            return;
        }
        if (this.codec != codec) {
            return;
        }
        // Setting ERROR first limits reporting to once. Later errors from the codec or the buffer
        // pool are dropped until release.
        this.state = DecoderState.ERROR;

        AdException adException =
                new AdException(ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR, null, null, e);
        ((AudioPlayer) listener).reportError(adException);
    }

    public void onError(@NonNull BufferPool bufferPool, @NonNull AdException adException) {
        DecoderState state = this.state;
        if (state == DecoderState.ERROR || state == DecoderState.ERROR_RELEASED) {
            // already in error state, no need to report.
            return;
        }
        this.state = DecoderState.ERROR;

        ((AudioPlayer) listener).reportError(adException);
    }

    // Copies the decoded bytes and returns the buffer to the codec.
    public final byte[] copyOutputBytes(@NonNull CodecOutput output) {
        // Precondition: codec is non-null. The bytes are copied before the buffer goes back to the
        // codec. Example: offset 16 and size 4096 copy bytes 16 to 4111 into a new 4096-byte
        // array.
        ByteBuffer buffer = this.codec.getOutputBuffer(output.index);
        MediaCodec.BufferInfo bufferInfo = output.bufferInfo;

        buffer.position(bufferInfo.offset);
        byte[] bytes = new byte[bufferInfo.size];
        buffer.get(bytes, 0, bufferInfo.size);

        this.codec.releaseOutputBuffer(output, false);
        return bytes;
    }
}
