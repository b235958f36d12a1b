/*
 * Runnable that tells the owner's current listener the ad loaded. It does nothing once the owner
 * is destroyed or while no listener is set.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdListener;

public class LoadRunnable implements Runnable {
    @NonNull
    public final AdEventDispatcher owner;

    public LoadRunnable(@NonNull AdEventDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.destroyed) {
            return;
        }
        FiveAdListener l = this.owner.listenerRef.get();
        if (l != null) {
            l.onFiveAdLoad(this.owner.adInterface);
        }
    }
}
