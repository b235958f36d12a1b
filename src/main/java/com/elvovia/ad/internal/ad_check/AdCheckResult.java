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
     * AdCheckEventHandler switches on the ordinal, so the order of the constants is fixed. code is
     * the number on the wire and equals the ordinal.
     */
    public enum Type {
        // load the fresh ad the server sent (ad)
        FRESH_AD(0),
        // load the cached ad given by ccId
        CACHED_AD(1),
        // show no ad
        NO_AD(2),
        SUPPRESSED(3),
        // try showInformations in order
        CANDIDATES(4);

        public final int code;

        Type(int code) {
            this.code = code;
        }

        @Nullable
        public static Type fromCode(int code) {
            for (Type t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    @NonNull
    public final Type type;
    @Nullable
    public final Ad ad;
    @Nullable
    public final CcId ccId;
    @Nullable
    public final List<ShowInformation> showInformations;

    public AdCheckResult(@NonNull Type type, @Nullable Ad ad, @Nullable CcId ccId,
                         @Nullable List<ShowInformation> showInformations) {
        this.type = type;
        this.ad = ad;
        this.ccId = ccId;
        this.showInformations = showInformations;
    }
}
