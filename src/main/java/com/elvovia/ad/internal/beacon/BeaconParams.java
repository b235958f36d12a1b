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
    public final BeaconType beaconSet;
    @NonNull
    public final BeaconLog log;
    public final boolean isEnabled;
    public final boolean isDebug;
    public final long delayMs;
    public final long intervalMs;
    public final double ratio;

    /**
     * Mutable and left null by the constructor. Callers assign it after construction.
     */
    @Nullable
    public BeaconCondition spec;
    @Nullable
    public Map<String, String> params;

    /**
     * Both flags start false and are changed from outside.
     */
    public boolean isStarted;
    public boolean isFinished;

    /**
     * Takes ad before context, the reverse of the field order. The spec, params and both flags are
     * not set here.
     */
    public BeaconParams(@NonNull Ad ad, @NonNull AdContext context, @NonNull BeaconType beaconSet,
                 @NonNull BeaconLog log, boolean isEnabled, boolean isDebug, long delayMs, long intervalMs,
                 double ratio) {
        this.context = context;
        this.ad = ad;
        this.beaconSet = beaconSet;
        this.log = log;
        this.isEnabled = isEnabled;
        this.isDebug = isDebug;
        this.delayMs = delayMs;
        this.intervalMs = intervalMs;
        this.ratio = ratio;
    }
}
