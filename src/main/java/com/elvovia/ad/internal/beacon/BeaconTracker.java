/*
 * Holds the measuring state of one beacon condition. BeaconTrackerSet reads and updates the public
 * fields on each sample and calls trigger once the condition is met, which forwards the measured
 * value and the condition to the listener given at construction.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;

public class BeaconTracker {

    public interface Listener { void onBeacon(long actualMs, @NonNull BeaconCondition spec); }

    @NonNull
    public final ErrorReporter logger;
    @NonNull
    public final BeaconCondition spec;
    // このビーコンを送信したあとtrueになります。送信したあとは無反応になります。
    public boolean isFired;
    // 測定にかかった経過時間の総計です。ミリ秒単位です。
    public long accumulatedMs;
    // 前回更新したときの時刻です。ミリ秒単位です。
    public long lastTimeMs;
    // ビーコンの送信時間の測定を開始しているときにtrueになります。
    public boolean isStarted;
    @NonNull
    public final Listener listener;
    @NonNull
    public final CcId creativeId;

    public BeaconTracker(@NonNull final ErrorReporter logger,
                  @NonNull final BeaconCondition spec,
                  @NonNull final Listener listener, @NonNull final CcId creativeId) {
        this.logger = logger;
        this.spec = spec;
        this.listener = listener;
        this.creativeId = creativeId;
        this.lastTimeMs = 0;
        this.accumulatedMs = 0;
        this.isStarted = false;
        this.isFired = false;
    }

    /**
     * isFired is set before the listener runs, so every update loop in BeaconTrackerSet skips this
     * tracker from then on. trigger does not check isFired itself, so a second direct call would
     * notify again.
     */
    public final void trigger(final long actualMs) {
        this.isFired = true;
        this.listener.onBeacon(actualMs, this.spec);
    }
}
