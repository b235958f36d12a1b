/*
 * Lists the events that can send tracking URLs, and marks each one as repeatable or not.
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * Event an extra tracking URL is sent on. Repeatable events (the VAST-style pause, resume and
 * rewind) send their URLs every time they happen; the others send each URL once.
 */
public enum BeaconTrigger {
    LOADED(false),
    IMPRESSION(false),
    VIEWABLE_IMPRESSION(false),
    CLICK_BEACON(false),
    PAUSE(true),
    RESUME(true),
    REWIND(true),
    VT_100(false),
    CLOSE(false),
    ERROR(false);

    /**
     * Fixed for each constant where it is declared. Only PAUSE, RESUME and REWIND set it to true.
     */
    public final boolean repeatable;

    BeaconTrigger(boolean repeatable) {
        this.repeatable = repeatable;
    }
}
