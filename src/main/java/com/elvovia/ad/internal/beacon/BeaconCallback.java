package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.beacon.BeaconCondition;

/**
 * BeaconTrackerSet sends the viewable-impression tracker's fire time to onViewableImpression.
 */
public interface BeaconCallback {
    void onImpression(long actualMs);
    void onViewableImpression(long actualMs);

    void onBeaconFired(long actualMs, BeaconCondition spec);
}
