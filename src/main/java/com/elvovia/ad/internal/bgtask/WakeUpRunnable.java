/*
 * Runnable that makes its worker process the queue for a timed wake-up.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

/**
 * Posted for the earliest due time; it clears the registered wake-up, so the next one is posted.
 */
public class WakeUpRunnable implements Runnable {
    @NonNull
    public final Worker worker;

    public WakeUpRunnable(@NonNull Worker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // Passing true marks the call as a wake-up. WorkerPoke calls the same method with false.
        Worker.processTasks(this.worker, true);
    }
}
