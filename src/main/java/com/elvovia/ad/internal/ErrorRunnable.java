/*
 * Runnable that delivers an error code to the owner's listener and marks the owner destroyed, so
 * only the first error is reported.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdListener;

public class ErrorRunnable implements Runnable {
    @NonNull
    public final AdEventDispatcher owner;
    public final FiveAdListener.ErrorCode code;

    public ErrorRunnable(@NonNull AdEventDispatcher owner, FiveAdListener.ErrorCode code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        if (owner.destroyed) {
            return;
        }
        // The flag is set before the callback, so any later ErrorRunnable, and the event runnables
        // that check the flag, return early.
        owner.destroyed = true;
        FiveAdListener l = this.owner.listenerRef.get();
        if (l != null) {
            l.onFiveAdError(this.owner.adInterface, this.code);
        }
    }
}
