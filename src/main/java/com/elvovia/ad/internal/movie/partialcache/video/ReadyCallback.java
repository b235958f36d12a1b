/*
 * Signals that the video decoder has shown its first frame: onResult ignores its argument, treats
 * the renderer's listener as the PartialCacheMoviePlayer, and posts a VideoPlayerReadyHandler
 * wrapped in PlayerHandlerRunnable onto that player's handler.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerHandlerRunnable;
import com.elvovia.ad.internal.movie.VideoPlayerReadyHandler;

public class ReadyCallback implements ResultHandler {

    public final VideoRenderer renderer;

    public ReadyCallback(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onResult(Object result) {
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) renderer.listener;
        VideoPlayerReadyHandler readyHandler = new VideoPlayerReadyHandler(player);
        player.handler.post(new PlayerHandlerRunnable(player, readyHandler));
    }
}
