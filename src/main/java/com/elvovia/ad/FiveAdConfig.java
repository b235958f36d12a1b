package com.elvovia.ad;

import androidx.annotation.NonNull;

import java.util.EnumSet;
import java.util.Set;

/**
 * Settings the host app gives the SDK: its app id and the ad formats it uses. Ads of other
 * formats are never selected.
 */
public class FiveAdConfig {
    @NonNull
    public final String appId;
    @NonNull
    public Set<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);

    public FiveAdConfig(@NonNull String appId) {
        this.appId = appId;
    }
}
