/*
 * Immutable measurement details that go with an ad check request.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.omid.OmidState;

/**
 * What the SDK tells the ad check server about its measurement support.
 */
public class SdkInfo {
    /**
     * Null when no OMID version is known. omidState and partnerName are required.
     */
    @Nullable
    public final String omidVersion;
    @NonNull
    public final OmidState omidState;
    @NonNull
    public final String partnerName;

    public SdkInfo(@Nullable String omidVersion, @NonNull OmidState omidState, @NonNull String partnerName) {
        this.omidVersion = omidVersion;
        this.omidState = omidState;
        this.partnerName = partnerName;
    }
}
