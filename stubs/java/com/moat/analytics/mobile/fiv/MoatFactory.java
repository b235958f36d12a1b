// Stand-in (tests and example only): creates trackers once Moat has been started.
package com.moat.analytics.mobile.fiv;

/**
 * Each tracker it creates is also added to the trackers list of MoatAnalytics.getInstance().
 */
public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(MoatPlugin plugin) {
        if (!(plugin instanceof ReactiveVideoTrackerPlugin)) {
            throw new IllegalArgumentException("Unsupported plugin: " + plugin);
        }
        MoatAnalytics analytics = MoatAnalytics.getInstance();
        if (analytics.options == null) {
            throw new IllegalStateException("Moat is not started");
        }
        ReactiveVideoTracker tracker =
                new ReactiveVideoTracker(((ReactiveVideoTrackerPlugin) plugin).partnerCode);
        analytics.trackers.add(tracker);
        return tracker;
    }
}
