/*
 * Holds the current cache snapshot and replaces it through update, which applies a StateUpdater
 * under the lock. Each new state is added to a history list and the listeners are copied under
 * that lock. Listeners are then called outside the lock when the media config has become a
 * different non-null object. Listeners are held only by weak reference.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StateHolder {

    public interface StateUpdater {
        CacheSnapshot apply(CacheSnapshot s);
    }

    @NonNull
    public final Object lock = new Object();
    @NonNull
    public CacheSnapshot state;
    @NonNull
    public WeakList<CacheSnapshot> stateHistory;
    @NonNull
    public WeakList<CacheConfigListener> listeners;

    public StateHolder(@NonNull CacheSnapshot initialState) {
        state = initialState;
        stateHistory = new WeakList<>();
        stateHistory.add(initialState);
        listeners = new WeakList<>();
    }

    public void update(StateUpdater su) {
        final CacheSnapshot oldState, newState;
        final ArrayList<CacheConfigListener> snapshot;
        synchronized (lock) {
            oldState = state;
            // apply runs while the lock is held, so concurrent updates take turns and each one
            // starts from the state the previous one produced.
            newState = su.apply(oldState);
            state = newState;
            stateHistory.add(newState);
            snapshot = this.listeners.snapshot();
        }
        // Uses reference inequality, not equals; a change from config A to null notifies nobody,
        // while a change to an equal but distinct object does notify.
        if (oldState.mediaConfig != newState.mediaConfig && newState.mediaConfig != null) {
            for (CacheConfigListener l : snapshot) {
                l.onMediaConfigChanged(newState.mediaConfig);
            }
        }
    }

    @NonNull
    public CacheSnapshot getState() {
        synchronized (lock) {
            return state;
        }
    }

    public void addListener(@NonNull CacheConfigListener listener) {
        synchronized (lock) {
            // Adds to the list's references directly, so the holder never keeps a listener alive
            // on its own.
            listeners.references.add(new WeakReference<>(listener));
        }
    }
}
