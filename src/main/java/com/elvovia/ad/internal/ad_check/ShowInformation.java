/*
 * Describes one candidate of an ad check answer as an immutable type with an optional fresh ad and
 * an optional ccId.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CcId;

/**
 * One candidate of an ad check answer: a fresh ad, or a cached ad given by its ccId.
 */
public class ShowInformation {
    /**
     * AdCheckEventHandler tests the ordinal: 0 is a fresh ad and 1 a cached one. The number on
     * the wire is the ordinal.
     */
    public enum Type {
        FRESH_AD,
        CACHED_AD
    }

    @NonNull
    public final Type type;
    @Nullable
    public final Ad ad;
    @Nullable
    public final CcId ccId;

    /**
     * Nothing here ties the payloads to type. A CACHED_AD candidate is expected to carry ccId, and
     * a FRESH_AD candidate to carry ad.
     */
    public ShowInformation(@NonNull Type type, @Nullable Ad ad, @Nullable CcId ccId) {
        this.type = type;
        this.ad = ad;
        this.ccId = ccId;
    }
}
