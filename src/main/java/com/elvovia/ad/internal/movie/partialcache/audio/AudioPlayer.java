/*
 * Drives the audio of one cached movie segment through PlayerState. prepareDecoder rewinds the
 * segment's SampleQueue to the playback position, restarts the movie player's FrameTimer and, when
 * the segment's AudioDecoder is in INIT, builds its codec and starts an AudioTrackWrapper on a new
 * thread. pause and release tear the decoder down, and reportError hands decoder failures to the
 * movie player, which the listener must be.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.ErrorHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerSafeRunnable;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.FrameTimer;
import com.elvovia.ad.internal.movie.partialcache.SampleInfo;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapperSync;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.AsyncCodec;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioPlayer implements AudioDecoder.DecoderListener {
    public interface PlayerListener {}

    public enum PlayerState {
        INIT_SOUND_TRACK_LESS,
        PLAYING_SOUND_TRACK_LESS,
        INIT_ENABLED,
        PREPARING_ENABLED,
        PREPARING_UNMUTE,
        PLAYING_ENABLED,
        INIT_DISABLED,
        PLAYING_DISABLED
    }

    // The thread this player is running on.
    @NonNull public final Handler handler;
    // a segment of the audio.
    @NonNull public final CacheSegment segment;
    // A callback called when the internal state of the player is changed.
    @NonNull public final PlayerListener listener;

    // Status indicator of the audio.
    @NonNull public PlayerState state = PlayerState.INIT_SOUND_TRACK_LESS;

    public AudioPlayer(@NonNull Looper looper, @NonNull CacheSegment segment, @NonNull PlayerListener listener) {
        this.handler = new Handler(looper);
        this.segment = segment;
        this.listener = listener;
    }

    /**
     * Each state that may own a decoder releases it and drops the segment's reference, ending in
     * INIT_SOUND_TRACK_LESS; the sound-track-less states have nothing to release and stay as they
     * are.
     */
    public void release(CacheSegment cache) {
        switch (state) {
            case PLAYING_ENABLED:
            case PLAYING_DISABLED:
            case PREPARING_UNMUTE:
            case PREPARING_ENABLED:
            case INIT_DISABLED:
            case INIT_ENABLED:
                cache.audioDecoder.release();
                cache.audioDecoder = null;
                state = PlayerState.INIT_SOUND_TRACK_LESS;
                break;
            case PLAYING_SOUND_TRACK_LESS:
            case INIT_SOUND_TRACK_LESS:
                break;
        }
    }

    /**
     * Playing and preparing states step back to their matching INIT state; the INIT states fall to
     * default and are left unchanged.
     */
    public void pause(CacheSegment cache) {
        switch (state) {
            case PLAYING_SOUND_TRACK_LESS:
                state = PlayerState.INIT_SOUND_TRACK_LESS;
                break;
            case PREPARING_ENABLED:
            case PREPARING_UNMUTE:
            case PLAYING_ENABLED:
                // AudioDecoder.release returns the decoder to INIT, or to ERROR_RELEASED after an
                // error, and only the INIT case is rebuilt by a later prepareDecoder.
                cache.audioDecoder.release();
                // The decoder is kept so that it can be prepared again.
                state = PlayerState.INIT_ENABLED;
                break;
            case PLAYING_DISABLED:
                state = PlayerState.INIT_DISABLED;
                break;
            default:
                break;
        }
    }

    /**
     * Posted at the front of the queue, so the ErrorHandler runs on the movie player's thread
     * before any work already waiting there.
     */
    public void reportError(AdException adException) {
        PartialCacheMoviePlayer moviePlayer = (PartialCacheMoviePlayer) this.listener;
        ErrorHandler handler = new ErrorHandler(moviePlayer, adException);
        moviePlayer.handler.postAtFrontOfQueue(new PlayerSafeRunnable(moviePlayer, handler));
    }

    public final void prepareDecoder(@NonNull CacheSegment cache) {
        // Return samples at or after the current time from the pending queue to the ready queue.
        SampleQueue q = cache.audioQueue;
        long timeUs = cache.positionUs;
        // Walks pending samples from the newest back, moving each one at or after positionUs to
        // the front of readyFrames so their order is kept; the first older one stops the walk, and
        // the clear drops it and all before it. Example: pending 0, 20, 40 at position 25 moves 40
        // back and drops 0 and 20.
        while (!q.pendingFrames.isEmpty() && timeUs <= q.pendingFrames.peekLast().timeUs) {
            q.readyFrames.addFirst(q.pendingFrames.pollLast());
        }
        q.pendingFrames.clear();

        // The timer restarts at the first ready sample's time, or at the position itself when no
        // sample is ready.
        long startTimeUs = timeUs;
        if (!q.readyFrames.isEmpty()) {
            SampleInfo s = q.readyFrames.peekFirst();
            startTimeUs = s.timeUs;
        }

        FrameTimer t = ((PartialCacheMoviePlayer) this.listener).frameTimer;
        t.enabled = true;
        t.startPositionUs = startTimeUs;
        t.elapsedTimeUs = 0L;
        t.running = true;

        // prepare decoder
        AudioDecoder decoder = cache.audioDecoder;
        // Decoders not in INIT are left alone. Setting startTimeUs to 0 keeps onOutputBuffer from
        // writing any output with a non-negative time directly, so those outputs go to
        // pendingOutputs.
        if (decoder.state == AudioDecoder.DecoderState.INIT) {
            decoder.state = AudioDecoder.DecoderState.PREPARING;
            decoder.startTimeUs = 0L;
            decoder.pendingOutputs.clear();
            String mime = decoder.format.getString("mime");
            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                AdException adException =
                        new AdException(
                                ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                                null,
                                e,
                                null);
                ((AudioPlayer) decoder.listener).reportError(adException);
                return;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                decoder.codec = new AsyncCodec(mediaCodec, decoder, decoder.looper);
            } else {
                decoder.codec = new MediaCodecWrapperSync(mediaCodec, decoder, decoder.looper);
            }
            decoder.codec.configure(decoder.format, null);

            // Start the audio track on its own thread.
            AudioTrackWrapper track = new AudioTrackWrapper(decoder);
            decoder.buffers = track;
            MediaFormat format = decoder.format;
            // The track gets its own HandlerThread; the decoder later posts writes, format changes
            // and the release task to this handler, and the first task prepares the track with the
            // decoder's configured format.
            if (track.state == AudioTrackWrapper.TrackState.INIT) {
                track.thread = new HandlerThread(track.threadName);
                track.thread.start();
                Handler trackHandler = new Handler(track.thread.getLooper());
                track.handler = trackHandler;
                track.state = AudioTrackWrapper.TrackState.PLAYING;
                trackHandler.post(new AudioTrackWrapper.PrepareTask(track, format));
            }
        }
    }
}
