// Stand-in (tests and example only): the options Moat is started with.
package com.moat.analytics.mobile.fiv;

public class MoatOptions {
    public boolean autoTrackGMAInterstitials = true;
    public boolean disableAdIdCollection = false;
    public boolean disableLocationServices = false;
    public boolean loggingEnabled = false;
}
