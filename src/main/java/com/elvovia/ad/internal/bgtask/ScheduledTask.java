/*
 * Wraps a background task with the reporter for its errors and the mutable retry fields that a
 * scheduler updates between runs.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;

/**
 * A queued task with its retry state. A new one is ready at once (scheduledTimeMs 0) and has not
 * been retried.
 */
public class ScheduledTask {

    /**
     * The three possible outcomes of one run: finished, run again later, or drop the task.
     */
    public enum TaskResult {
        SUCCESS,
        TRY_AGAIN,
        GIVE_UP
    }

    @NonNull
    public final BackgroundTask task;
    @NonNull
    public final ErrorReporter errorReporter;
    public long scheduledTimeMs;
    /**
     * Starts at 0 and counts only retries, so a task that succeeds on its first run ends with 0.
     */
    public int retryCount;

    public ScheduledTask(@NonNull BackgroundTask task, @NonNull ErrorReporter errorReporter) {
        this.task = task;
        this.errorReporter = errorReporter;
        this.scheduledTimeMs = 0;
        this.retryCount = 0;
    }
}
