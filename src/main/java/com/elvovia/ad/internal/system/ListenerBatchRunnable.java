/*
 * Runnable that calls onChanged on every listener of one captured list, in list order, when posted
 * to the main thread.
 */
package com.elvovia.ad.internal.system;

import java.util.List;

public class ListenerBatchRunnable implements Runnable {
    public final List<RefreshListener> items;

    public ListenerBatchRunnable(ThrottledNotifier owner, final List<RefreshListener> items) {
        this.items = items;
    }

    @Override
    public void run() {
        for (RefreshListener listener : this.items) {
            listener.onChanged();
        }
    }
}
