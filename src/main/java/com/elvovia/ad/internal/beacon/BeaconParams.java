/*
 * Groups the inputs for sending one beacon. The ad, its context and the measured playback and
 * visibility values are fixed by the constructor, while the condition, the extra parameters and
 * the start and finish flags stay mutable and begin as null or false.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.context.AdContext;

import java.util.Map;

// ビーコン送信に必要なパラメータを保持するクラスです。
public class BeaconParams {
    @NonNull
    public final AdContext context;
    @NonNull
    public final Ad ad;

    @NonNull
    public final BeaconType type;
    @NonNull
    public final BeaconLog displayMode;
    public final boolean soundEnabled;
    public final boolean preload;
    public final long playbackPositionMs;
    public final long lastUsedTimeMs;
    public final double visibleRatio;

    /**
     * The constructor does not set spec or params, so both stay null until a caller assigns them,
     * and any reader must handle null.
     */
    @Nullable
    public BeaconCondition spec;
    @Nullable
    public Map<String, String> params;

    public boolean isStarted;
    public boolean isFinished;

    public BeaconParams(@NonNull Ad ad, @NonNull AdContext context, @NonNull BeaconType type,
                 @NonNull BeaconLog displayMode, boolean soundEnabled, boolean preload,
                 long playbackPositionMs, long lastUsedTimeMs, double visibleRatio) {
        this.context = context;
        this.ad = ad;
        this.type = type;
        this.displayMode = displayMode;
        this.soundEnabled = soundEnabled;
        this.preload = preload;
        this.playbackPositionMs = playbackPositionMs;
        this.lastUsedTimeMs = lastUsedTimeMs;
        this.visibleRatio = visibleRatio;
    }
}
