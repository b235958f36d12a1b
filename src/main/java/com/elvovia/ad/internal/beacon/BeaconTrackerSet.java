/*
 * Measures every beacon condition for one ad and reports each one through BeaconCallback. The
 * constructor builds one BeaconTracker per condition. After that, updateViewable feeds viewability
 * samples only to real-clock trackers, and updateMoviePosition feeds playback positions only to
 * movie-clock trackers. resetSuccession interrupts movie-clock measuring, and checkThresholds
 * forces the remaining position beacons to fire. All four methods skip trackers already marked
 * fired.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.ViewUtils;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconClockType;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * このクラスはビーコン測定ロジックのみを取り扱います。
 */
public class BeaconTrackerSet {

    @NonNull
    public final List<BeaconTracker> trackers;

    // 再生位置が動画の1/4に到達したときに送信するビーコンです。
    @Nullable
    public final BeaconCondition quarterBeacon;
    // 再生位置が動画の1/2に到達したときに送信するビーコンです。
    @Nullable
    public final BeaconCondition halfBeacon;
    // 再生位置が動画の3/4に到達したときに送信するビーコンです。
    @Nullable
    public final BeaconCondition threeQuarterBeacon;

    /**
     * The impression and viewable-impression trackers are added first. The latter reports through
     * onViewableImpression, not onBeaconFired.
     */
    public BeaconTrackerSet(@NonNull final Ad ad,
                            @NonNull final ErrorReporter logger,
                            @NonNull final BeaconCallback callback) {
        final List<BeaconTracker> trackers = new ArrayList<>();

        trackers.add(new BeaconTracker(logger, ad.impressionBeacon.condition, new BeaconTracker.Listener() {
            @Override
            public void onBeacon(final long actualMs, @NonNull final BeaconCondition spec) {
                callback.onImpression(actualMs);
            }
        }, ad.ccId));
        trackers.add(new BeaconTracker(logger, ad.viewableImpressionBeacon.condition, new BeaconTracker.Listener() {
            @Override
            public void onBeacon(final long actualMs, @NonNull final BeaconCondition spec) {
                callback.onViewableImpression(actualMs);
            }
        }, ad.ccId));

        // The HashSet drops conditions that compare equal, so a preset that also appears in the
        // ad's own list gets only one tracker. Set iteration order is unspecified, so the order of
        // the trackers after the first two is not fixed.
        final HashSet<BeaconCondition> s = new HashSet<>();
        s.add(BeaconPresets.ZERO_RATIO);
        s.add(BeaconPresets.HALF_RATIO);
        s.add(BeaconPresets.FULL_RATIO);
        s.addAll(ad.getBeaconTypes());

        BeaconCondition quarterBeacon = null;
        BeaconCondition halfBeacon = null;
        BeaconCondition threeQuarterBeacon = null;
        // 動画の長さが取得できているときだけ、再生位置のビーコンを生成します。
        if (ad.creativeType.equals(CreativeType.MOVIE) && ad.movieDurationMs.intValue() > 0) {
            // For an 8000 ms movie this gives thresholds of 2000, 4000 and 6000 ms. The conditions
            // are also kept in the fields below.
            quarterBeacon = BeaconPresets.createQuarterBeacon(ad.movieDurationMs.intValue());
            halfBeacon = BeaconPresets.createHalfBeacon(ad.movieDurationMs.intValue());
            threeQuarterBeacon = BeaconPresets.createThreeQuarterBeacon(ad.movieDurationMs.intValue());
            s.add(quarterBeacon);
            s.add(halfBeacon);
            s.add(threeQuarterBeacon);
        }

        // Every condition in the set reports through onBeaconFired, together with the condition
        // that was met.
        for (BeaconCondition spec : s) {
            trackers.add(new BeaconTracker(logger, spec, new BeaconTracker.Listener() {
                @Override
                public void onBeacon(final long actualMs, @NonNull final BeaconCondition spec) {
                    callback.onBeaconFired(actualMs, spec);
                }
            }, ad.ccId));
        }

        this.trackers = trackers;

        this.quarterBeacon = quarterBeacon;
        this.halfBeacon = halfBeacon;
        this.threeQuarterBeacon = threeQuarterBeacon;
    }

    /**
     * The first visible sample only starts measuring, because there is no earlier time to
     * subtract; later visible samples add the time since the previous sample. With a 2000 ms
     * threshold and visible samples at 1000, 2000 and 3000, the total goes 0, 1000, 2000 and fires
     * at 3000 with 2000. A zero threshold, as in the presets, fires on the first visible sample.
     */
    public void updateViewable(long actualMs, double ratio) {
        // lastTimeMs is refreshed on every sample, visible or not, but a tracker that resumes
        // after a non-visible sample restarts instead of adding the hidden gap.
        for (final BeaconTracker el : this.trackers) {
            if (el.isFired) {
                // ビーコンを配信済みのデータは何もしません。
                continue;
            }

            if (!el.spec.eventClockType.equals(BeaconClockType.REAL)) {
                // リアルタイム以外のビーコンは何もしません。
                continue;
            }

            // When the ratio falls short, a SUCCESSION tracker starts again from zero, while any
            // other strategy keeps its total, so separate visible stretches add up.
            if (ViewUtils.isVisibleEnough(ratio, el.spec.eventThresholdAreaRatio)) {
                // 閾値よりも画面に表示されている領域の割合が大きい、ビューアビリティを満たすときです。
                if (el.isStarted) {
                    long delta = actualMs - el.lastTimeMs;
                    el.accumulatedMs += delta;
                } else {
                    el.isStarted = true;
                }
                // The tracker reports the accumulated viewing time, not the clock time.
                if (el.accumulatedMs >= el.spec.eventThresholdMs) {
                    el.trigger(el.accumulatedMs);
                }
            } else if (el.isStarted) {
                // 閾値よりも画面に表示されている領域が少ない、ビューアビリティを満たさないときです。
                if (el.spec.measurementStrategy.equals(BeaconMode.SUCCESSION)) {
                    // 測定方式が連続時間測定のときは測定開始したあとビューアビリティを満たさなくなったときに経過時間をリセットします。
                    el.accumulatedMs = 0;
                }
                // 測定を止めます。
                el.isStarted = false;
            }

            // 時間を更新します。
            el.lastTimeMs = actualMs;
        }
    }

    /**
     * MOVIE_POSITION trackers fire once the position reaches their threshold and report that
     * position. Other movie-clock trackers add up the played time between calls. A backward jump
     * restarts measuring without adding anything: positions 5000 then 1000 add nothing, and a
     * following 3000 adds 2000.
     */
    public void updateMoviePosition(long actualMs) {
        for (BeaconTracker el : this.trackers) {
            if (el.isFired) {
                // ビーコンを配信済みのデータは何もしません。
                continue;
            }
            if (!el.spec.eventClockType.equals(BeaconClockType.MOVIE)) {
                continue;
            }
            if (el.spec.measurementStrategy.equals(BeaconMode.MOVIE_POSITION)) {
                // ストラテジーがMOVIE_POSITIONのときは、そのイベント閾値を超えたときに送ります。
                if (actualMs >= el.spec.eventThresholdMs) {
                    el.trigger(actualMs);
                }
            } else {
                // 同じ要素（trackers[i]）に一回目、二回目に値が来たときに
                // 始点からの経過時間を算出できないので一回目は何もしません。
                if (!el.isStarted || actualMs < el.lastTimeMs) {
                    // 一回目の呼び出しのときです。
                    // あるいは2回の呼び出しで逆戻りがあったときです。
                    el.isStarted = true;
                } else {
                    // 2回目以降の呼び出しのときです。例えば動画の3秒でupdateMoviePositionが呼ばれて、次に5秒で呼ばれたときです。
                    // この場合、2秒分だけ記録するので5-3で引き算をします。
                    long delta = actualMs - el.lastTimeMs;
                    el.accumulatedMs += delta;
                }
                if (el.accumulatedMs >= el.spec.eventThresholdMs) {
                    // 測定経過時間がビーコンの閾値以上になったときに送ります。
                    el.trigger(el.accumulatedMs);
                }
                // Only the accumulating branch records the last position; MOVIE_POSITION trackers
                // compare the current position directly.
                el.lastTimeMs = actualMs;
            }
        }
    }

    /**
     * Stops every started movie-clock tracker, so the next updateMoviePosition call only restarts
     * it and the time before that call is not counted. SUCCESSION trackers also lose their total,
     * and real-clock trackers are left alone.
     */
    public void resetSuccession() {
        for (BeaconTracker el : this.trackers) {
            if (el.isFired) {
                continue;
            }
            if (!el.spec.eventClockType.equals(BeaconClockType.MOVIE)) {
                continue;
            }
            if (el.isStarted) {
                // 測定方式が連続時間測定のときは経過時間をリセットします。
                if (el.spec.measurementStrategy.equals(BeaconMode.SUCCESSION)) {
                    el.accumulatedMs = 0;
                }
                // 測定を止めます。
                el.isStarted = false;
            }
        }
    }

    // 未送信の再生位置ビーコンを、渡された再生位置ですべて送信します。
    public void checkThresholds(long finishedPositionMs) {
        // Only MOVIE_POSITION trackers are forced here; accumulating movie-clock trackers below
        // their threshold stay unfired.
        for (BeaconTracker el : this.trackers) {
            if (el.isFired) {
                continue;
            }
            if (!el.spec.eventClockType.equals(BeaconClockType.MOVIE)) {
                continue;
            }
            if (el.spec.measurementStrategy.equals(BeaconMode.MOVIE_POSITION)) {
                if (finishedPositionMs < el.spec.eventThresholdMs) {
                    // 閾値が動画の長さより大きいときはログを送信します。
                    el.logger.reportMessage(String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                            el.creativeId.toKeyString(), el.spec.eventThresholdMs, finishedPositionMs));
                }
                // The beacon fires even below its threshold: with a threshold of 7500 and a final
                // position of 7000, the mismatch is reported and the tracker fires with 7000.
                el.trigger(finishedPositionMs);
            }
        }
    }
}
