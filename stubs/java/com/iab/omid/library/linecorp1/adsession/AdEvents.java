// Stand-in (tests and example only): the ad events of one session, recorded by the session.
package com.iab.omid.library.linecorp1.adsession;

public final class AdEvents {
    private final AdSession session;
    private boolean impression;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void loaded() {
        session.record("loaded", false);
    }

    /** Only the first impression of a session counts. */
    public synchronized void impressionOccurred() {
        if (impression) {
            return;
        }
        session.record("impressionOccurred", true);
        impression = true;
    }
}
