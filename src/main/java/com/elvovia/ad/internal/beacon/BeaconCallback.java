package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.beacon.BeaconCondition;

/**
 * BeaconTrackerSet sends the click tracker's fire time to onMoviePosition.
 */
public interface BeaconCallback {
    void onViewableTime(long actualMs);
    void onMoviePosition(long actualMs);

    void onBeaconFired(long actualMs, BeaconCondition spec);
}
