/*
 * Callback interface for receiving the current playback position and movie length.
 */
package com.elvovia.ad.internal;

public interface PlaybackProgressListener {
    /**
     * Receives the playback position and the movie length, both in ms, on each position update.
     */
    void onPlaybackProgress(int positionMs, int durationMs);
}
