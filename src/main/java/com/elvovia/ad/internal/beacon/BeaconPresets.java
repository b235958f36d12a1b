/*
 * Supplies the beacon conditions that BeaconTrackerSet adds for every ad. Three are real-clock,
 * continuous-viewing conditions with a zero time threshold that differ only in the visible area
 * ratio they require. The factories build movie-position conditions at fixed fractions of a movie
 * length.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.BeaconClockType;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;

public class BeaconPresets {

    // 画面に表示されている領域の割合が0以上になったときに送るビーコンです。
    @NonNull
    public static final BeaconCondition ZERO_RATIO =
            new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 0, 0);
    // 画面に表示されている領域の割合が50%以上になったときに送るビーコンです。
    @NonNull
    public static final BeaconCondition HALF_RATIO =
            new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 0, 0.5);
    // 画面に表示されている領域の割合が100%になったときに送るビーコンです。
    @NonNull
    public static final BeaconCondition FULL_RATIO =
            new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 0, 1);

    // 再生位置が動画の長さの4分の1に達したときに送るビーコンです。
    @NonNull
    public static BeaconCondition createQuarterBeacon(long LENGTH_MS) {
        // Integer division truncates, so a 10001 ms movie gives 2500 ms.
        return new BeaconCondition(BeaconClockType.MOVIE, BeaconMode.MOVIE_POSITION, LENGTH_MS / 4, 0);
    }

    // 再生位置が動画の長さの半分からの再生区間に入ったときに送るビーコンです。
    @NonNull
    public static BeaconCondition createHalfBeacon(long LENGTH_MS) {
        return new BeaconCondition(BeaconClockType.MOVIE, BeaconMode.MOVIE_POSITION, LENGTH_MS / 2, 0);
    }

    // 再生位置が動画の長さの4分の3からの再生区間に入ったときに送るビーコンです。
    @NonNull
    public static BeaconCondition createThreeQuarterBeacon(long LENGTH_MS) {
        // Multiplying before dividing keeps more precision: a 10002 ms movie gives 30006 / 4 =
        // 7501, where dividing first would give 2500 * 3 = 7500.
        return new BeaconCondition(BeaconClockType.MOVIE, BeaconMode.MOVIE_POSITION, LENGTH_MS * 3 / 4, 0);
    }
}
