/*
 * Completes the AudioPlayer's preparation once the decoder has produced its first output, running
 * as the ResultHandler that AudioDecoder posts through AudioPlayerRunnable on the player's
 * handler.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;

/** A handler to actually transition the state of AudioPlayer. */
public class AudioStateHandler implements ResultHandler {
    @NonNull public final AudioPlayer player;

    public AudioStateHandler(@NonNull AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onResult(Object arg) {
        // Only the two preparing states advance to PLAYING_ENABLED. Both report onAudioPrepared,
        // and only PREPARING_ENABLED also reports onAudioPlayerReady. Any other state, such as one
        // reset by pause, ignores the result.
        switch (this.player.state) {
            case PREPARING_ENABLED:
                this.player.state = AudioPlayer.PlayerState.PLAYING_ENABLED;
                ((PartialCacheMoviePlayer) this.player.listener).onAudioPrepared();
                ((PartialCacheMoviePlayer) this.player.listener).onAudioPlayerReady();
                break;
            case PREPARING_UNMUTE:
                this.player.state = AudioPlayer.PlayerState.PLAYING_ENABLED;
                ((PartialCacheMoviePlayer) this.player.listener).onAudioPrepared();
                break;
            default:
                break;
        }
    }
}
