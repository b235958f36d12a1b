/*
 * Groups the optional third-party settings held in MediaConfig.thirdPartyMediaFeature, and either
 * part may be null. MoatSdk.initialize treats a null container or a null moatMediaConfig as
 * disabled, and toString prints each part through its own toString or as null.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ThirdPartyMediaFeature {
    @Nullable
    public final MoatMediaConfig moatMediaConfig;
    @Nullable
    public final OmsdkFeature omsdkFeature;

    public ThirdPartyMediaFeature(@Nullable MoatMediaConfig moatMediaConfig,
                                  @Nullable OmsdkFeature omsdkFeature) {
        this.moatMediaConfig = moatMediaConfig;
        this.omsdkFeature = omsdkFeature;
    }

    @Override
    @NonNull
    public String toString() {
        return "ThirdPartyMediaFeature{" +
                "moatMediaConfig=" + moatMediaConfig +
                "omsdkFeature=" + omsdkFeature +
                '}';
    }
}
