/*
 * Marks one ad as used by a slot, with an activity flag that starts true.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

/**
 * One use of an ad in a slot. ContextPool counts the active ones per campaign; active is read and
 * written under this object's monitor.
 */
public class ActiveSlot {
    @NonNull
    public final Ad ad;
    /**
     * Not volatile: other threads see changes only through synchronizing on this object.
     */
    public boolean active = true;

    public ActiveSlot(@NonNull Ad ad) {
        this.ad = ad;
    }
}
