/*
 * Callbacks for playback events: start, pause, resume, stall and recovery, position updates,
 * viewability ratio with time, view-through, errors and readiness; most carry the playback
 * position in milliseconds.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdException;

public interface ViewEventListener {
    void onStalled(int positionMs);
    void onPlaybackStart();
    void onPlaybackResume(int positionMs);
    void onPlaybackPosition(int positionMs);
    void onViewability(long timeMs, double visibleRatio);
    void onViewThrough(int positionMs);
    void handleError(AdException error, int positionMs);
    void onRecovered(int positionMs);
    void onPlaybackPause(int positionMs);

    void onReady();
}
