/*
 * Applies parsed media metadata to the player once, moving it from WAITING_METADATA to
 * REQUESTING_SURFACE_FOR_FIRST_FRAME. It stores the duration, builds the segment's video stream on
 * the video renderer's looper and asks the renderer for a surface. When there is an audio format
 * and the audio player is still in its sound-track-less initial state, it picks enabled or
 * disabled audio from the segment and builds an audio decoder on the audio player's looper. The
 * segment's position is reset to zero last.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaFormat;
import android.os.Handler;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioPlayer;
import com.elvovia.ad.internal.movie.partialcache.video.VideoStream;

public class MetaDataPreparedHandler implements ResultHandler<CacheSegment> {

    public final PartialCacheMoviePlayer movie;
    public final int durationMs;
    public final MediaFormat videoFormat;
    public final MediaFormat audioFormat;

    public MetaDataPreparedHandler(
            PartialCacheMoviePlayer movie,
            int durationMs,
            MediaFormat videoFormat,
            MediaFormat audioFormat) {
        this.movie = movie;
        this.durationMs = durationMs;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    @Override
    public void onResult(CacheSegment segment) {
        // In any other state, such as a repeated metadata result after the state has already
        // advanced, the player and segment are left untouched.
        if (movie.state != PartialCacheMoviePlayer.PlayerState.WAITING_METADATA) {
            String.format(
                    "onMetaDataPrepared unexpected state: %s",
                    movie.state.toString());
            return;
        }

        movie.duration = durationMs;
        movie.state = PartialCacheMoviePlayer.PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;

        segment.videoStream = new VideoStream(
                videoFormat,
                new Handler(movie.videoRenderer.handler.getLooper()),
                movie.videoRenderer);

        movie.renderer.requestSurface();

        // Set only when there is an audio track to wait for; without one the queue does not wait.
        movie.audioQueue.waiting = (audioFormat != null);

        if (audioFormat != null) {
            // Support audio sound tracks.
            if (movie.audioPlayer.state
                    == AudioPlayer.PlayerState.INIT_SOUND_TRACK_LESS) {
                if (segment.audioEnabled) {
                    movie.audioPlayer.state = AudioPlayer.PlayerState.INIT_ENABLED;
                } else {
                    movie.audioPlayer.state = AudioPlayer.PlayerState.INIT_DISABLED;
                }
                segment.audioDecoder = new AudioDecoder(
                        audioFormat,
                        movie.audioPlayer.handler.getLooper(),
                        movie.audioPlayer);
            }
        }

        // Playback starts at the beginning.
        segment.positionUs = 0;
    }
}
