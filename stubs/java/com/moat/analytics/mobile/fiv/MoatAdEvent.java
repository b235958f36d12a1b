// Stand-in (tests and example only): one video ad event, with the playhead in ms when known.
package com.moat.analytics.mobile.fiv;

public class MoatAdEvent {
    public final MoatAdEventType eventType;
    public final Integer adPlayhead;

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        if (eventType == null) {
            throw new IllegalArgumentException("MoatAdEventType is null");
        }
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
    }

    public MoatAdEvent(MoatAdEventType eventType) {
        this(eventType, null);
    }

    @Override
    public String toString() {
        return adPlayhead == null ? eventType.name() : eventType + " at " + adPlayhead + " ms";
    }
}
