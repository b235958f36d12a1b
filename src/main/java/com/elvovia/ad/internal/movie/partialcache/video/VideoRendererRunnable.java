/*
 * Passes the video renderer's segment to a ResultHandler on the decoder looper. When the handler
 * throws, the throwable becomes an AdException. An ErrorHandler then reports that error on the
 * player's handler, wrapped in PlayerSafeRunnable, so the failure is handled on the player's
 * thread.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.ErrorHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerSafeRunnable;

/**
 * Runs on the renderer's decoder looper (it is posted to the renderer's handler) and passes the
 * renderer's cache segment to the result handler.
 */
public class VideoRendererRunnable implements Runnable {

    @NonNull public final ResultHandler handler;
    @NonNull public final VideoRenderer renderer;

    public VideoRendererRunnable(@NonNull VideoRenderer renderer, @NonNull ResultHandler handler) {
        this.renderer = renderer;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // renderer.segment is read when the task runs, not when it was posted.
            handler.onResult(renderer.segment);
        } catch (Throwable t) {
            // Any throwable from the handler becomes an uncaught-exception error. It is posted at
            // the front of the player's queue so it runs before player work that is already
            // queued.
            VideoRenderer.Listener listener = renderer.listener;
            AdException adException =
                    new AdException(
                            ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_VIDEO_PLAYER_UNCAUGHT_EXCEPTION,
                            null,
                            t,
                            null);
            // The renderer's listener must be a PartialCacheMoviePlayer. A ClassCastException here is not
            // caught.
            PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) listener;
            ErrorHandler errorHandler = new ErrorHandler(player, adException);
            player.handler.postAtFrontOfQueue(new PlayerSafeRunnable(player, errorHandler));
        }
    }
}
