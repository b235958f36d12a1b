/*
 * Runnable that forwards a replay event to the listener the owner holds at run time. It returns
 * early after destruction or when no listener is set.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdListener;

public class ReplayRunnable implements Runnable {
    @NonNull
    public final AdEventDispatcher owner;

    public ReplayRunnable(@NonNull AdEventDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.destroyed) {
            return;
        }
        FiveAdListener l = this.owner.listenerRef.get();
        if (l != null) {
            l.onFiveAdReplay(this.owner.adInterface);
        }
    }
}
