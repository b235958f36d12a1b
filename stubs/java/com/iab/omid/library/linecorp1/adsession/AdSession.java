// Stand-in (tests and example only): an OMID ad session. It computes no viewability; it records, in
// order, the view, the friendly obstructions and every event it is given, so that a run can print them.
package com.iab.omid.library.linecorp1.adsession;

import android.view.View;

import com.iab.omid.library.linecorp1.Omid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    /** Every call this session and its AdEvents and MediaEvents received, in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile View adView;
    private volatile boolean started;
    private volatile boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration,
                                            AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("AdSessionConfiguration and AdSessionContext are required");
        }
        AdSession session = new AdSession(configuration, context);
        Omid.SESSIONS.add(session);
        return session;
    }

    public void registerAdView(View adView) {
        checkNotFinished();
        if (adView == null) {
            throw new IllegalArgumentException("AdView is null");
        }
        this.adView = adView;
        events.add("registerAdView " + adView.getClass().getSimpleName());
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        checkNotFinished();
        if (view == null || purpose == null) {
            throw new IllegalArgumentException("FriendlyObstruction view and purpose are required");
        }
        events.add("addFriendlyObstruction " + purpose);
    }

    public void start() {
        if (started) {
            return;
        }
        if (adView == null) {
            throw new IllegalStateException("AdView is not registered");
        }
        started = true;
        events.add("start");
    }

    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        events.add("finish");
    }

    /** Records an event of this session's AdEvents or MediaEvents, as OMID orders them. */
    public void record(String event, boolean needsStart) {
        checkNotFinished();
        if (needsStart && !started) {
            throw new IllegalStateException("AdSession is not started");
        }
        events.add(event);
    }

    private void checkNotFinished() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
