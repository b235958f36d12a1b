/*
 * Delivers the audio player's segment to a ResultHandler on the audio thread. If the handler
 * throws, the throwable is wrapped in an AdException. An ErrorHandler for that error, guarded by
 * PlayerSafeRunnable, is then queued on the movie player's handler, so the error is dealt with on
 * the player's thread instead of here.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.ErrorHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerSafeRunnable;

/**
 * Runs on the audio player's handler thread and hands the player's segment to the result handler.
 * Any Throwable from the handler is caught here, so it never escapes that thread.
 */
public class AudioPlayerRunnable implements Runnable {
    @NonNull public final AudioPlayer player;
    @NonNull public final ResultHandler handler;

    public AudioPlayerRunnable(@NonNull AudioPlayer player, @NonNull ResultHandler handler) {
        this.player = player;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            this.handler.onResult(this.player.segment);
        } catch (Throwable e) {
            AdException adException =
                    new AdException(
                            ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_AUDIO_PLAYER_UNCAUGHT_EXCEPTION,
                            null,
                            e,
                            null);
            // Report the failure on the movie player's thread ahead of other work.
            PartialCacheMoviePlayer moviePlayer = (PartialCacheMoviePlayer) this.player.listener;
            ErrorHandler errorHandler = new ErrorHandler(moviePlayer, adException);
            moviePlayer.handler.postAtFrontOfQueue(new PlayerSafeRunnable(moviePlayer, errorHandler));
        }
    }
}
