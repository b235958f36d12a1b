/*
 * Groups the cached ad set in final fields. The constructor stores the four given objects without
 * copying, so later changes to the passed lists and maps show through here. nextPlayableTimes is
 * keyed by CcId and scoresBySlot by slot id string, and only scoresBySlot may be null.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdScore;
import com.elvovia.ad.internal.ad.CcId;

import java.util.List;
import java.util.Map;

/**
 * The cached ads: the ads, the time from which each may play (by ccId), the server's metadata and
 * the ads' scores per slot id (null when the server gave none).
 */
public class AdBundle {
    @NonNull
    public final List<Ad> ads;
    @NonNull
    public final Map<CcId, Long> nextPlayableTimes;
    @NonNull
    public final Map<String, String> metadata;
    @Nullable
    public final Map<String, List<AdScore>> scoresBySlot;

    public AdBundle(@NonNull List<Ad> ads, @NonNull Map<CcId, Long> nextPlayableTimes, @NonNull Map<String, String> metadata,
                    @Nullable Map<String, List<AdScore>> scoresBySlot) {
        this.ads = ads;
        this.nextPlayableTimes = nextPlayableTimes;
        this.metadata = metadata;
        this.scoresBySlot = scoresBySlot;
    }
}
