package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;

/**
 * Caps how many active slots may exist at once for each campaign key.
 */
public final class ContextPool {
    public WeakList<ActiveSlot> contextList = new WeakList<>();

    /**
     * This method is synchronized so that counting and adding happen together. With ad.maxActiveSlots of 2
     * and two active slots for the campaign, the result is null.
     */
    @Nullable
    public synchronized ActiveSlot acquireContext(@NonNull Ad ad) {
        int count = 0;
        for (ActiveSlot context : contextList.snapshot()) {
            boolean active = false;
            synchronized (context) {
                active = context.active;
            }
            if (active && context.ad.campaignKey.equals(ad.campaignKey)) {
                count++;
            }
        }
        if (count < ad.maxActiveSlots) {
            ActiveSlot newContext = new ActiveSlot(ad);
            this.contextList.references.add(new WeakReference<>(newContext));
            return newContext;
        } else {
            return null;
        }
    }
}
