/*
 * Runnable that forwards a resume event to the owner's listener as read at run time. It returns
 * early after destruction or when no listener is set.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdListener;

public class ResumeRunnable implements Runnable {
    @NonNull
    public final AdEventDispatcher owner;

    public ResumeRunnable(@NonNull AdEventDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.destroyed) {
            return;
        }
        FiveAdListener l = this.owner.listenerRef.get();
        if (l != null) {
            l.onFiveAdResume(this.owner.adInterface);
        }
    }
}
