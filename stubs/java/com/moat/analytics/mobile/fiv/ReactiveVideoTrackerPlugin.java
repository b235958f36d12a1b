// Stand-in (tests and example only): asks MoatFactory for a video tracker of one partner.
package com.moat.analytics.mobile.fiv;

public class ReactiveVideoTrackerPlugin implements MoatPlugin {
    public final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
