/*
 * Advances the player when its video side reports ready, with the action chosen by the player's
 * state. After the first frame has rendered, it releases the video for the segment, pauses and
 * posts PreparedTask. During video preparation it moves to AUDIO_PREPARING and readies audio
 * according to the audio player's initial state. Any other state is reported as an
 * unexpected-state message.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.partialcache.CacheSegment;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioPlayer;

public class VideoPlayerReadyHandler implements ResultHandler<CacheSegment> {

    public final PartialCacheMoviePlayer movie;

    public VideoPlayerReadyHandler(
            PartialCacheMoviePlayer movie) {
        this.movie = movie;
    }

    @Override
    public void onResult(CacheSegment segment) {
        if (movie.state == PartialCacheMoviePlayer.PlayerState.FIRST_FRAME_RENDERING) {
            movie.videoRenderer.releaseVideo(segment);
            movie.state = PartialCacheMoviePlayer.PlayerState.PAUSE;
            movie.overlay.onPlaybackPaused();

            movie.handler.post(
                    new PreparedTask(movie));
        } else if (movie.state == PartialCacheMoviePlayer.PlayerState.VIDEO_PREPARING) {
            movie.state = PartialCacheMoviePlayer.PlayerState.AUDIO_PREPARING;
            final AudioPlayer audioPlayer = movie.audioPlayer;
            // A track with no sound and disabled audio both report ready at once, and only enabled
            // audio must first prepare its decoder. Any other audio state leaves the player in
            // AUDIO_PREPARING.
            switch (audioPlayer.state) {
                case INIT_SOUND_TRACK_LESS: {
                    audioPlayer.state = AudioPlayer.PlayerState.PLAYING_SOUND_TRACK_LESS;
                    ((PartialCacheMoviePlayer) audioPlayer.listener).onAudioPlayerReady();
                    break;
                }
                case INIT_ENABLED: {
                    audioPlayer.state = AudioPlayer.PlayerState.PREPARING_ENABLED;
                    audioPlayer.prepareDecoder(segment);
                    break;
                }
                case INIT_DISABLED: {
                    audioPlayer.state = AudioPlayer.PlayerState.PLAYING_DISABLED;
                    ((PartialCacheMoviePlayer) audioPlayer.listener).onAudioPlayerReady();
                    break;
                }
            }
        } else {
            movie.errorReporter.reportMessage(String.format(
                    "onVideoPlayerReady unexpected state: %s",
                    movie.state));
        }
    }
}
