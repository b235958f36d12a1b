/*
 * Both flags start true, and callers synchronize on lock so that isActive and isPending are seen
 * and changed together.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

/**
 * Shared state of one background request: active until cancelled, pending until it succeeds.
 * Both flags are read and written under lock.
 */
public class RequestState {
    @NonNull
    public final Object lock = new Object();
    public boolean isActive = true;
    public boolean isPending = true;
}
