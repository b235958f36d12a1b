/*
 * Feeds BeaconTrackerSet a timed sequence of visibility ratios and records the impression
 * callbacks. It checks that one hide resets the count and that the impression fires once, after
 * its required unbroken time.
 */
package com.elvovia.ad.internal.beacon;

import static org.junit.Assert.assertEquals;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.ad.AdBuilder;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconClockType;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;
import com.elvovia.ad.internal.ad.beacon.BeaconType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BeaconTrackerSetTest {
    @Test
    public void impressionIsReportedOnceAfterItsTimeOfUnbrokenVisibility() {
        final AdBuilder b = new AdBuilder();
        b.adId = "ad-1";
        b.campaignKey = "campaign";
        b.startTimestampMs = 0L;
        b.ccId = new CcId(1, 1, 1);
        b.expiresAtMs = Long.MAX_VALUE;
        b.adSize = new AdSize(320, 180);
        b.movieDurationMs = 15000;
        b.resourceThumbnail = Resource.fromUrl("https://cdn.example/thumb.png");
        // The impression needs 1000 ms of unbroken visibility and the viewable impression 60000
        // ms, which the 5000 ms sequence never reaches.
        b.impressionBeacon = new Beacon(BeaconType.IMPRESSION,
                new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 1000, 0.5));
        b.viewableImpressionBeacon = new Beacon(BeaconType.VIMP,
                new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 60000, 0.5));
        final List<Long> impressions = new ArrayList<>();
        final BeaconTrackerSet set = new BeaconTrackerSet(b.build(), new ErrorReporter(), new BeaconCallback() {
            @Override public void onImpression(long actualMs) { impressions.add(actualMs); }
            @Override public void onViewableImpression(long actualMs) { }
            @Override public void onBeaconFired(long actualMs, BeaconCondition spec) { }
        });

        set.updateViewable(0, 1.0);
        set.updateViewable(600, 1.0);
        // Hidden: the visible time counted so far is dropped.
        set.updateViewable(700, 0.0);
        set.updateViewable(800, 1.0);
        // From 800 to 1700 is only 900 ms unbroken, under the 1000 ms needed, though 600 + 900 =
        // 1500 ms of visible time has passed in all.
        set.updateViewable(1700, 1.0);
        assertEquals(0, impressions.size());
        // At 1800 the unbroken run reaches 1000 ms and the impression fires.
        set.updateViewable(1800, 1.0);
        // Still visible at 5000 ms, yet no second impression is reported.
        set.updateViewable(5000, 1.0);

        assertEquals(1, impressions.size());
        // The value reported is 1000, the length of the unbroken run at 1800, not the 1800 clock
        // time at which it fired.
        assertEquals(1000L, (long) impressions.get(0));
    }
}
