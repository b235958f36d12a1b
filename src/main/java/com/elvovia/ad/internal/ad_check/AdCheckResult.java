/*
 * Holds the ad check server's decision for one slot as an immutable value: a type plus three
 * nullable payloads, and the type decides which payloads are read.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CcId;

import java.util.List;

/**
 * The ad check server's answer for one slot. Which of ad, ccId and showInformations is set depends
 * on type.
 */
public class AdCheckResult {
    /**
     * AdCheckEventHandler switches on the ordinal, so the order of the constants is fixed. The
     * number on the wire is the ordinal.
     */
    public enum Type {
        // load the fresh ad the server sent (ad)
        FRESH_AD,
        // load the cached ad given by ccId
        CACHED_AD,
        // show no ad
        NO_AD,
        SUPPRESSED,
        // try showInformations in order
        CANDIDATES
    }

    /**
     * Because the wire number is the ordinal, FRESH_AD is 0 and CANDIDATES is 4. A new constant
     * must go after CANDIDATES.
     */
    @NonNull
    public final Type type;
    @Nullable
    public final Ad ad;
    @Nullable
    public final CcId ccId;
    @Nullable
    public final List<ShowInformation> showInformations;

    /**
     * Nothing here checks the payloads against type. For example, a FRESH_AD result with a null ad
     * is accepted as built.
     */
    public AdCheckResult(@NonNull Type type, @Nullable Ad ad, @Nullable CcId ccId,
                         @Nullable List<ShowInformation> showInformations) {
        this.type = type;
        this.ad = ad;
        this.ccId = ccId;
        this.showInformations = showInformations;
    }
}
