package com.elvovia.ad.internal.system;

/**
 * Called on the main thread, once per throttled batch.
 */
public interface RefreshListener {
    void onChanged();
}
