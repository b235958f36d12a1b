/*
 * Declares video playback controls: prepare, start, pause, stop, restart, seeking, audio toggling,
 * and duration and position queries.
 */
package com.elvovia.ad.internal.movie;

/**
 * 動画の再生を制御するためのクラス
 */
public interface MoviePlayer {

    interface PlayerListener {
    }

    void prepare();

    void stop();

    void restart();

    void start();

    void pause();

    void seekTo(int msec);

    void setAudioEnabled(boolean audioEnabled);

    int getDuration();

    int getCurrentPosition();
}
