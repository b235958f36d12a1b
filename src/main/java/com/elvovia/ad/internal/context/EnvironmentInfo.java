/*
 * Pairs the device details with the app's config. AdRequestTask passes these two to the URL
 * builder for the ad list request.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.internal.DeviceInfo;

/**
 * The device and the app an ad list is asked for.
 */
public class EnvironmentInfo {
    @NonNull
    public final DeviceInfo deviceInfo;
    @NonNull
    public final FiveAdConfig appInfo;

    public EnvironmentInfo(@NonNull DeviceInfo deviceInfo, @NonNull FiveAdConfig appInfo) {
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
    }
}
