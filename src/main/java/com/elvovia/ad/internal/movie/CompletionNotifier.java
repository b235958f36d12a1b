/*
 * Posted by MediaPlayerMoviePlayer.onCompletion on its main-thread handler. Tells the player's
 * listener, cast to MovieAdView, that playback finished.
 */
package com.elvovia.ad.internal.movie;

import androidx.annotation.NonNull;

import com.elvovia.ad.MovieAdView;

/**
 * 動画再生完了の通知を行います
 */
public class CompletionNotifier implements Runnable {
    public final MediaPlayerMoviePlayer player;

    public CompletionNotifier(@NonNull MediaPlayerMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        MediaPlayerMoviePlayer player = this.player;
        ((MovieAdView) player.listener).onMoviePlayerComplete(player);
    }
}
