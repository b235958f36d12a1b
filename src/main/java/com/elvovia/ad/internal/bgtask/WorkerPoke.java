/*
 * Runnable that makes its worker process the queue at once.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

/**
 * Posted to every worker when tasks are added or made ready.
 */
public class WorkerPoke implements Runnable {
    @NonNull
    public final Worker worker;

    public WorkerPoke(@NonNull Worker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        // Passing false means this is not the timed wake-up, so the registered wake-up is left in
        // place.
        Worker.processTasks(this.worker, false);
    }
}
