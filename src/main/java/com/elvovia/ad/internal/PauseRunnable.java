/*
 * Runnable that forwards a pause event to the listener the owner holds when it runs. It is skipped
 * after the owner is destroyed or when there is no listener.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdListener;

public class PauseRunnable implements Runnable {
    @NonNull
    public final AdEventDispatcher owner;

    public PauseRunnable(@NonNull AdEventDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.destroyed) {
            return;
        }
        FiveAdListener l = this.owner.listenerRef.get();
        if (l != null) {
            l.onFiveAdPause(this.owner.adInterface);
        }
    }
}
