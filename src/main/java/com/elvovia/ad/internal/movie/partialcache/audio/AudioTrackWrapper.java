/*
 * Plays decoded 16-bit PCM through an AudioTrack that belongs to a handler thread. setFormat posts
 * a PrepareTask to that thread, which swaps in a fresh track for the new sample rate and channel
 * count; releaseTrack stops and frees the current one. Failures go through reportError, which sets
 * the state to ERROR and notifies the BufferListener only once, so repeated failures raise a
 * single callback.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;

/**
 * An AudioTrack driven on its own thread: the decoded PCM of the audio decoder is written to it by
 * AudioWriteTask, and PrepareTask (re)creates it for each format.
 */
public class AudioTrackWrapper implements BufferPool {
    public enum TrackState {
        INIT,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    @NonNull public final BufferPool.BufferListener listener;
    /**
     * Built at construction from the class name and the identity hash code, to tell the threads of
     * different wrappers apart.
     */
    @NonNull public final String threadName = AudioTrackWrapper.class.getName() + System.identityHashCode(this);
    @NonNull public TrackState state = TrackState.INIT;
    @Nullable public HandlerThread thread;
    @Nullable public Handler handler;
    @Nullable public AudioTrack audioTrack;

    public AudioTrackWrapper(@NonNull BufferPool.BufferListener listener) {
        this.listener = listener;
    }

    public void setFormat(@NonNull MediaFormat format) {
        Handler handler = this.handler;
        // With no handler yet, the format is dropped rather than queued.
        if (handler != null) {
            handler.post(new PrepareTask(this, format));
        }
    }

    public static void releaseTrack(@NonNull AudioTrackWrapper wrapper) {
        AudioTrack track = wrapper.audioTrack;
        if (track == null) {
            return;
        }
        // The field is cleared first, so the wrapper never keeps a track that is being stopped or
        // released.
        wrapper.audioTrack = null;
        try {
            // stop throws IllegalStateException on a track that never initialized; that exception
            // is ignored so release still runs.
            track.stop();
        } catch (IllegalStateException ignored) {
        }
        track.release();
    }

    // Reports the first error only.
    public static void reportError(@NonNull AudioTrackWrapper wrapper, @NonNull AdException e) {
        if (wrapper.state == TrackState.ERROR || wrapper.state == TrackState.ERROR_RELEASED) {
            return;
        }
        wrapper.state = TrackState.ERROR;
        wrapper.listener.onError(wrapper, e);
    }

    /** Replaces the AudioTrack by one for the 16-bit PCM of the given format and starts it. */
    public static class PrepareTask implements Runnable {
        @NonNull public final AudioTrackWrapper wrapper;
        @NonNull public final MediaFormat format;

        public PrepareTask(@NonNull AudioTrackWrapper wrapper, @NonNull MediaFormat format) {
            this.wrapper = wrapper;
            this.format = format;
        }

        @Override
        public void run() {
            // Runs only while PLAYING; a format that arrives in INIT or an error state is
            // discarded, not kept for later.
            if (wrapper.state != TrackState.PLAYING) {
                return;
            }
            releaseTrack(wrapper);
            try {
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // A count of 1 maps to mono; any other count, including 6, maps to stereo.
                int channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                        ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is four times the minimum, after a negative error code is clamped to
                // 0; a 3528-byte minimum gives 14112 bytes.
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 0) * 4, AudioTrack.MODE_STREAM);
                track.play();
                wrapper.audioTrack = track;
            } catch (Exception e) {
                // A missing format key, a failing constructor or a failing play all end up here as
                // one creation error.
                reportError(wrapper, new AdException(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_CREATE_FAILED, e));
            }
        }
    }
}
