/*
 * Starts and tears down the video decoder of a cache segment. startDecoder first rewinds the
 * segment's sample queue. From INIT it then creates a MediaCodec for the stream's MIME type, wraps
 * it in AsyncCodec on API 21 and above or in MediaCodecWrapperSync below that, and configures it,
 * after which decoding runs through the VideoStream callbacks. A creation failure reaches the
 * player as an ErrorHandler posted to the front of the player's handler queue. releaseVideo hands
 * teardown to VideoStream.release.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.ErrorHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerSafeRunnable;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.AsyncCodec;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapperSync;

/**
 * Video side of a cache segment. Its handler runs on the decoder looper given at construction, and
 * the first-frame VideoRendererRunnable is posted there.
 */
@TargetApi(16)
public class VideoRenderer implements VideoStream.Listener {

    @NonNull public final CacheSegment segment;
    @NonNull public final Listener listener;

    @NonNull public final Handler handler;

    public VideoRenderer(
            @NonNull Looper decoderLooper,
            @NonNull CacheSegment segment,
            @NonNull Listener listener) {
        this.handler = new Handler(decoderLooper);
        this.segment = segment;
        this.listener = listener;
    }

    /**
     * Moves the samples already handed to the decoder back to the front of the sample queue and,
     * if the video stream is idle, creates its decoder and starts it on the given surface.
     */
    public void startDecoder(
            @NonNull CacheSegment segment,
            @NonNull Surface surface) {
        VideoBuffer videoBuffer = segment.videoBuffer;
        // queuedSamples holds samples already given to the codec, oldest first. Polling from its
        // tail and adding to the head of samples keeps that order: queued [s1, s2] with samples
        // [s3] becomes [s1, s2, s3], so a new decoder is fed again from the first of them.
        while (!videoBuffer.queuedSamples.isEmpty()) {
            videoBuffer.samples.addFirst(videoBuffer.queuedSamples.pollLast());
        }

        VideoStream videoStream = segment.videoStream;
        long startTimeUs = segment.positionUs;
        // A stream in FIRST_FRAME_RENDERING, READY, PLAYING or an error state keeps its current
        // codec, and the call only rewinds the samples.
        if (videoStream.state == VideoStream.State.INIT) {
            // The state changes before creation, so a failed creation leaves the stream in
            // FIRST_FRAME_RENDERING with no codec.
            videoStream.state = VideoStream.State.FIRST_FRAME_RENDERING;
            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createDecoderByType(videoStream.format.getString("mime"));
            } catch (Exception e) {
                VideoStream.Listener streamListener = videoStream.listener;
                AdException adException =
                        new AdException(
                                ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, null, e, null);
                // The player is reached through the stream's listener, which must be a
                // VideoRenderer whose own listener is the PartialCacheMoviePlayer, or the casts
                // throw.
                PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) ((VideoRenderer) streamListener).listener;
                ErrorHandler errorHandler = new ErrorHandler(player, adException);
                player.handler.postAtFrontOfQueue(new PlayerSafeRunnable(player, errorHandler));
                return;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                videoStream.codec =
                        new AsyncCodec(mediaCodec, videoStream, videoStream.handler.getLooper());
            } else {
                videoStream.codec =
                        new MediaCodecWrapperSync(mediaCodec, videoStream, videoStream.handler.getLooper());
            }
            // startTimeUs is set before configure so that onOutputBuffer can drop decoded frames
            // earlier than the segment position.
            videoStream.startTimeUs = startTimeUs;
            videoStream.codec.configure(videoStream.format, surface);
        }
    }

    public interface Listener {}

    public void releaseVideo(@NonNull CacheSegment cacheSegment) {
        VideoStream videoStream = cacheSegment.videoStream;
        if (videoStream != null) {
            videoStream.release();
        }
    }
}
