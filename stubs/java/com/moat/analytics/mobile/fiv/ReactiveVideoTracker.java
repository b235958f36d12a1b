// Stand-in (tests and example only): a Moat video tracker. It computes no viewability; it records, in
// order, what it tracks and every event it is given, so that a run can print them.
package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {
    public final String partnerCode;
    /**
     * events and the other public fields are kept by this stub only; the Moat library's tracker
     * exposes no recorded events or arguments.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile Map<String, String> adIds;
    public volatile Integer duration;
    public volatile View view;
    private volatile boolean tracking;

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    /** Starts tracking; false when there is nothing to track or tracking already ran. */
    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        if (tracking || adIds == null || duration == null || duration <= 0 || view == null) {
            return false;
        }
        this.adIds = new HashMap<>(adIds);
        this.duration = duration;
        this.view = view;
        tracking = true;
        events.add("trackVideoAd duration=" + duration + " ids=" + adIds);
        return true;
    }

    /** Events outside tracking are dropped, as Moat drops them. */
    public void dispatchEvent(MoatAdEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("MoatAdEvent is null");
        }
        if (tracking) {
            events.add(event.toString());
        }
    }

    public void setPlayerVolume(Double volume) {
        if (volume == null || volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Invalid volume: " + volume);
        }
        if (tracking) {
            events.add("volume " + volume);
        }
    }

    public void stopTracking() {
        if (tracking) {
            tracking = false;
            events.add("stopTracking");
        }
    }
}
