/*
 * Pairs a CcId with an integer score; both are fixed at construction, and toString prints them
 * together.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

public class AdScore {
    @NonNull
    public final CcId ccId;
    public final int score;

    public AdScore(
            @NonNull CcId ccId,
            int score) {
        this.ccId = ccId;
        this.score = score;
    }

    @Override
    public String toString() {
        return "AdScore{" +
                "ccId=" + ccId +
                ", score=" + score +
                '}';
    }
}
