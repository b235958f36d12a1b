/*
 * Per-slot settings from the media configuration. Every field is final and set once in the
 * constructor. The formats collection is kept by reference, so changes the caller makes to it show
 * through.
 */
package com.elvovia.ad.internal.media_config;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdFormat;

import java.util.Collection;

/**
 * A slot the media may deliver ads to: its formats, whether loads ask the ad check server first,
 * and whether native API requests are allowed.
 */
public class SlotConfig {
    @NonNull
    public final String slotId;
    public final boolean useAdCheck;
    @NonNull
    public final Collection<FiveAdFormat> formats;
    public final boolean nativeApiAllowed;
    // the share of local selections that end SUPPRESSED, from 0 to 1
    public final double suppressionRate;

    public SlotConfig(@NonNull String slotId, boolean useAdCheck,
                      @NonNull Collection<FiveAdFormat> formats, boolean nativeApiAllowed,
                      double suppressionRate) {
        this.slotId = slotId;
        this.useAdCheck = useAdCheck;
        this.formats = formats;
        this.nativeApiAllowed = nativeApiAllowed;
        this.suppressionRate = suppressionRate;
    }
}
