/*
 * Holds the shared state for one ad's listener callbacks: the ad interface, a swappable listener
 * reference and a destroyed flag. It also posts click callbacks to the main thread.
 */
package com.elvovia.ad.internal;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;

import java.util.concurrent.atomic.AtomicReference;

public class AdEventDispatcher {

    @NonNull
    public final Handler handler;
    @NonNull
    public FiveAdInterface adInterface;
    @NonNull
    public AtomicReference<FiveAdListener> listenerRef;
    public boolean destroyed = false;

    public AdEventDispatcher(@NonNull FiveAdInterface adInterface) {
        // This handler is bound to the main looper, so callbacks run on the main thread whichever
        // thread calls notifyClick.
        this.handler = new Handler(Looper.getMainLooper());
        this.adInterface = adInterface;
        this.listenerRef = new AtomicReference<>(null);
    }

    public void notifyClick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the task runs, not when it is posted, so a click queued
                // before destruction is dropped.
                if (destroyed) {
                    return;
                }
                FiveAdListener l = listenerRef.get();
                if (l != null) {
                    l.onFiveAdClick(adInterface);
                }
            }
        });
    }

}
