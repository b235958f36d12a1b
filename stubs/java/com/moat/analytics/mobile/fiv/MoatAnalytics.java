// Stand-in (tests and example only): the Moat library's entry point, under the package name MoatSdk
// looks up. It measures nothing; it keeps the options it was started with and the trackers it made.
package com.moat.analytics.mobile.fiv;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    /** Every tracker created since the class was loaded, oldest first. */
    public final List<ReactiveVideoTracker> trackers = Collections.synchronizedList(new ArrayList<>());
    /**
     * options, like trackers, is state kept by this stub only; the Moat library's MoatAnalytics
     * exposes neither field.
     */
    public volatile MoatOptions options;

    private MoatAnalytics() {}

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
        if (options == null || application == null) {
            throw new IllegalArgumentException("MoatOptions and Application are required");
        }
        this.options = options;
    }
}
