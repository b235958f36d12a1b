/*
 * Immutable pair from the media configuration: the enableOmsdk flag and the non-null string
 * omidJsLibUrl. toString prints both values under its own labels.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;

public class OmsdkFeature {
    public final boolean enableOmsdk;
    @NonNull
    public final String omidJsLibUrl;

    public OmsdkFeature(boolean enableOmsdk, @NonNull String omidJsLibUrl) {
        this.enableOmsdk = enableOmsdk;
        this.omidJsLibUrl = omidJsLibUrl;
    }

    @Override
    @NonNull
    public String toString() {
        return "OMSDKFeature{" +
                "enableOMSDK=" + enableOmsdk +
                "omidJSLibURL=" + omidJsLibUrl +
                '}';
    }
}
