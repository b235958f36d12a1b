/*
 * Advances a playback clock on each TimeAnimator frame while running is set, and posts the
 * resulting position, startPositionUs plus elapsedTimeUs, to the player's handler as a
 * ClockListener task.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.animation.TimeAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.ClockListener;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerHandlerRunnable;

/**
 * The playback clock. While running, each animation frame advances the elapsed time and hands the
 * playback time, startPositionUs plus elapsedTimeUs, to a ClockListener on the player's handler.
 */
public class FrameTimer implements TimeAnimator.TimeListener {

    /** The player the clock drives; callers use it as a PartialCacheMoviePlayer. */
    public interface FrameTimerListener {}

    @NonNull public final FrameTimerListener listener;
    @Nullable public TimeAnimator animator;
    public long startPositionUs;
    public long elapsedTimeUs;
    public boolean running;
    // Set while an audio clock is active.
    public boolean enabled;

    public FrameTimer(@NonNull FrameTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        if (!running) {
            return;
        }
        // deltaTime arrives in milliseconds and the clock is kept in microseconds, so a 16 ms
        // frame adds 16000. Frames that arrive while running is false are dropped, so paused time
        // never counts.
        elapsedTimeUs += deltaTime * 1000L;
        // The listener must really be a PartialCacheMoviePlayer; any other FrameTimerListener
        // fails here with ClassCastException.
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) listener;
        player.handler.post(new PlayerHandlerRunnable(player, new ClockListener(player, startPositionUs + elapsedTimeUs)));
    }
}
