/*
 * Has no methods: it holds the shared task list, its lock and the error reporter, and callers do
 * all the synchronizing.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks shared by all workers of one TaskScheduler. tasks is read and changed only under lock.
 */
public class TaskQueue {
    @NonNull
    public final Object lock = new Object();
    /**
     * An ArrayList, which does no synchronizing of its own, so every read and write must be inside
     * synchronized (lock).
     */
    @NonNull
    public final List<ScheduledTask> tasks = new ArrayList<>();
    @NonNull
    public final ErrorReporter errorReporter;

    public TaskQueue(@NonNull ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }
}
