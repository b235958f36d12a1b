/*
 * Runs a repeating timer that, every delayMillis, posts all live listeners to the main thread for
 * onChanged. The calls repeat on each tick, not once per change. The timer is created lazily by
 * the first add and cancels itself on a tick that finds no live listener. The next add then starts
 * a new one.
 */
package com.elvovia.ad.internal.system;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.util.WeakList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A throttled notifier: accumulates notifications for a period and delivers the live listeners
 * as one batch on the main thread. The timer stops once no listener is left.
 *
 * Java's Timer schedules on background thread, so synchronize appropriately
 */
public class ThrottledNotifier {
    @NonNull public final Object lock = new Object();
    @NonNull public final WeakList<RefreshListener> listeners;
    @NonNull public final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable public Timer timer;
    public final long delayMillis;

    public ThrottledNotifier() {
        // Default period of 200 ms, used both for the first delay and between ticks.
        this(200);
    }

    public ThrottledNotifier(long millis) {
        this.delayMillis = millis;
        this.listeners = new WeakList<>();
        this.timer = null;
    }

    public void addListener(RefreshListener action) {
        synchronized (lock) {
            // Duplicate adds are ignored (checked by equals against live entries), so a listener
            // is never called twice per tick.
            if (!this.listeners.snapshot().contains(action)) {
                this.listeners.add(action);
                // A null timer means none is running: either this is the first add, or the last
                // tick cancelled it.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            List<RefreshListener> actions;
                            synchronized (lock) {
                                actions = listeners.snapshot();
                                // The timer is cancelled and nulled under the lock so that a
                                // concurrent addListener sees null and schedules a fresh timer.
                                // For example, if the only listener is collected, this tick
                                // cancels, and a later add gets its first tick delayMillis after
                                // adding.
                                if (timer != null && actions.isEmpty()) {
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                            if (!actions.isEmpty()) {
                                // Calls are posted to the main looper, so listeners never run on
                                // the Timer thread.
                                handler.post(new ListenerBatchRunnable(ThrottledNotifier.this, actions));
                            }
                        }
                    }, delayMillis, delayMillis);
                }
            }
        }
    }
}
