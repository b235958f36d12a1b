/*
 * Bundles an optional MoatAdConfig and an optional OMAdConfig for one ad; either or both may be
 * null, and toString then prints null in that place.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ThirdPartyAdFeature {
    @Nullable
    public final MoatAdConfig moatAdConfig;

    @Nullable
    public final OMAdConfig omAdConfig;

    public ThirdPartyAdFeature(@Nullable MoatAdConfig moatAdConfig, @Nullable OMAdConfig omAdConfig) {
        this.moatAdConfig = moatAdConfig;
        this.omAdConfig = omAdConfig;
    }

    @Override
    @NonNull
    public String toString() {
        return "ThirdPartyAdFeature{" +
                "moatAdConfig=" + moatAdConfig +
                ", omAdConfig=" + omAdConfig +
                '}';
    }
}
