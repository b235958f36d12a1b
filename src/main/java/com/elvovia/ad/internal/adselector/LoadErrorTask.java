/*
 * Wraps one failed load as a Runnable, so the failure callback runs on the thread of the handler
 * it is posted to, not on the thread where the load failed.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.LoadListener;

/**
 * Reports a failed load to the listener; posted on the selector's main handler.
 */
public class LoadErrorTask implements Runnable {

    public final AdSelector selector;

    public final LoadListener listener;

    public final AdException error;

    public LoadErrorTask(AdSelector selector, LoadListener listener, AdException error) {
        this.selector = selector;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        // Passes the stored error to the listener as it is. run has no other effect.
        listener.onLoadFailed(error);
    }
}
