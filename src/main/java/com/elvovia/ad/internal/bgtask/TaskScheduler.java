/*
 * Runs background tasks on a fixed number of worker threads that share one TaskQueue. enqueue
 * wraps each task, adds it under the queue lock and pokes every worker, and whichever worker picks
 * the task first runs it. When connectivity returns, all waiting tasks become due at once.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.system.ConnectivityListener;
import com.elvovia.ad.internal.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskScheduler implements ConnectivityListener {
    @NonNull
    public final TaskQueue queue;
    @NonNull
    public final List<Worker> workers;

    /**
     * n sets the worker count. With 0 workers, tasks are queued but never run, and a negative n
     * makes the ArrayList constructor throw.
     */
    public TaskScheduler(
            final int n,
            @NonNull final AppUtil appUtil,
            @NonNull final ErrorReporter logger) {
        this.queue = new TaskQueue(logger);
        this.workers = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            this.workers.add(new Worker(i, this.queue, appUtil, logger));
        }
    }

    public void enqueue(@NonNull final BackgroundTask task) {
        final ScheduledTask scheduledTask = new ScheduledTask(task, this.queue.errorReporter);
        synchronized (this.queue.lock) {
            this.queue.tasks.add(scheduledTask);
        }
        notifyWorkers();
    }

    /**
     * Setting every scheduled time to 0 makes all queued tasks due now, including those waiting
     * out a retry delay; retry counts are not reset.
     */
    public void resetWakeUpTimes() {
        synchronized (this.queue.lock) {
            for (ScheduledTask t : this.queue.tasks) {
                t.scheduledTimeMs = 0;
            }
        }
        notifyWorkers();
    }

    // When the network comes back, failed requests are retried at once.
    @Override
    public void onConnected() {
        resetWakeUpTimes();
    }

    /**
     * Every worker is poked, because any of them may be idle while it waits for a delayed wake-up.
     */
    public final void notifyWorkers() {
        for (Worker w : this.workers) {
            w.handler.post(new WorkerPoke(w));
        }
    }
}
