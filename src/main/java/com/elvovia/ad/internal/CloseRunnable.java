/*
 * Runnable that tells the owner's current listener, if any, that the ad closed. Unlike the other
 * event runnables here, it skips the destroyed check, so it still fires after the owner is marked
 * destroyed.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdListener;

public class CloseRunnable implements Runnable {

    @NonNull
    public final AdEventDispatcher owner;

    public CloseRunnable(@NonNull AdEventDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        FiveAdListener l = this.owner.listenerRef.get();
        if (l != null) {
            l.onFiveAdClose(this.owner.adInterface);
        }
    }
}
