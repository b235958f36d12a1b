/*
 * An immutable pick result. When task is null, wakeUpMs tells the worker when to look at the queue
 * again.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.Nullable;

/**
 * The result of picking a task: the task to run now, or none and the earliest time one is due.
 */
public class TaskRunner {
    @Nullable
    public final ScheduledTask task;
    public final long wakeUpMs;

    public TaskRunner(@Nullable ScheduledTask task, long wakeUpMs) {
        this.task = task;
        this.wakeUpMs = wakeUpMs;
    }
}
