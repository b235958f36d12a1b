/*
 * Posted by MediaPlayerMoviePlayer.pause on its main-thread handler. When it runs, it reads the
 * player's current position and passes it to the listener, cast to MovieAdView, as the paused
 * position.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieAdView;

/**
 * 一時停止時に再生位置を通知します
 */
public class PositionUpdater implements Runnable {

    public final MediaPlayerMoviePlayer player;

    public PositionUpdater(@NonNull MediaPlayerMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        MediaPlayerMoviePlayer player = this.player;
        MovieAdView view = (MovieAdView) player.listener;
        int position = player.getCurrentPosition();
        view.notifyPause(position);
    }
}
