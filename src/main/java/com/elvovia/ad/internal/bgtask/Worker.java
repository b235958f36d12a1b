/*
 * Runs queued tasks on its own HandlerThread, which the constructor starts. processTasks keeps
 * taking the highest-priority due task from the shared queue and running it; when only future
 * tasks remain, it posts one delayed wake-up for the earliest. runTask applies the retry policy:
 * an exception gives up at once, a false result re-queues the task with a doubling delay, and
 * after MAX_NUM_RETRY retries the task is cancelled.
 */
package com.elvovia.ad.internal.bgtask;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.RemoteLogger;
import com.elvovia.ad.RequestState;
import com.elvovia.ad.internal.util.AppUtil;

public class Worker {
    @NonNull
    public final String threadName;
    @NonNull
    public final TaskQueue queue;
    @NonNull
    public final AppUtil clock;
    @NonNull
    public final ErrorReporter logger;

    @NonNull
    public final HandlerThread thread;
    @NonNull
    public Handler handler;
    @Nullable
    public Long nextWakeUpMs;

    public Worker(final int num,
                  @NonNull final TaskQueue queue,
                  @NonNull final AppUtil clock,
                  @NonNull final ErrorReporter logger) {
        this.threadName = Worker.class.getName() + ":" + num;
        this.queue = queue;
        this.clock = clock;
        this.logger = logger;

        this.thread = new HandlerThread(this.threadName);
        this.thread.start();

        this.handler = new Handler(this.thread.getLooper());
        this.nextWakeUpMs = null;
    }

    /**
     * forceProcess forgets any registered wake-up, so a new one is posted for the current earliest
     * task even if it is later than the old one.
     */
    public static void processTasks(final Worker w, boolean forceProcess) {
        if (forceProcess) {
            w.nextWakeUpMs = null;
        }

        long now;
        TaskRunner task;
        // 実行可能なタスクがなくなるまで処理を続けます。
        while (true) {
            now = w.clock.currentTimeMillis();
            task = Worker.pickNextTaskAtomic(w, now);
            // A null runner means the queue is empty, so no wake-up is scheduled; a later enqueue
            // pokes the worker again.
            if (task == null) {
                w.logger.d(w.thread.getId() + ": No pending task wait.");
                return;
            }

            if (task.task == null) {
                break;
            }
            Worker.runTask(w, task.task, now);
        }

        // 実行可能タスクがないときは次の実行可能タスクの予定時刻を算出します。
        long nextMs = task.wakeUpMs;
        w.logger.d(w.thread.getId() + ": Scheduled wake up at " + nextMs + " might be registered.");

        if (w.nextWakeUpMs != null && w.nextWakeUpMs <= nextMs) {
            // すでに同じか早い時刻で起動予約済みなので、なにもする必要ありません。
            w.logger.d(w.thread.getId() + ": Scheduled wake up at " + w.nextWakeUpMs + " is already registered. Do nothing.");
        } else {
            // 実行可能時刻が来たら次の処理に進めるようにします。
            w.logger.d(w.thread.getId() + ": Scheduled wake up at " + nextMs + " is registered.");
            w.nextWakeUpMs = nextMs;
            // With now at 1000 and the earliest task at 61000, the wake-up is posted 60000 ms
            // later; the delay is never negative.
            w.handler.postDelayed(new WakeUpRunnable(w), Math.max(w.nextWakeUpMs - now, 0));
        }
    }

    private static TaskRunner pickNextTaskAtomic(final Worker w, final long now) {
        // 実行可能かつ、優先度が高いタスクがあれば取得します。
        synchronized (w.queue.lock) {
            // Choosing and removing a task happen under one lock, so two workers never take the
            // same task.
            if (w.queue.tasks.isEmpty()) {
                return null;
            }

            ScheduledTask t = null;
            for (ScheduledTask task : w.queue.tasks) {
                if (task.scheduledTimeMs <= now) {
                    // A strictly smaller requestType code wins, so among equal codes the first due
                    // task in queue order runs; with due codes 2 and 1, code 1 is chosen.
                    if (t == null || task.task.requestType.code < t.task.requestType.code) {
                        t = task;
                    }
                }
            }
            if (t != null) {
                w.queue.tasks.remove(t);
            }

            if (t != null) {
                // 実行可能タスクがあります。
                return new TaskRunner(t, 0);
            }

            // 実行できるタスクはありません。
            long minTaskScheduledTimeMs = w.queue.tasks.get(0).scheduledTimeMs;
            // No task is due, so the earliest scheduled time is returned for the wake-up.
            for (ScheduledTask task : w.queue.tasks) {
                minTaskScheduledTimeMs = Math.min(minTaskScheduledTimeMs, task.scheduledTimeMs);
            }
            return new TaskRunner(null, minTaskScheduledTimeMs);
        }
    }

    private static void runTask(final Worker w, final ScheduledTask task, final long now) {
        long threadId = w.thread.getId();
        task.errorReporter.d("Worker Thread Id: " + threadId + ", task: " + task.task.toString() + " start process.");
        ScheduledTask.TaskResult result = null;
        try {
            // A false return leaves result null and falls through to the retry decision below.
            final boolean success = task.task.execute();
            if (success) {
                task.errorReporter.d("Worker Thread Id: " + threadId + ", task: " + task.task.toString() + " success.");

                // タスク成功したので保留状態を解除します。
                final RequestState s = task.task.state;
                // This method clears the pending flag only after a successful run.
                if (s != null) {
                    synchronized (s.lock) {
                        s.isPending = false;
                    }
                }
                result = ScheduledTask.TaskResult.SUCCESS;
            }
        } catch (Exception ex) {
            // 例外が発生したタスクは即時に放棄します。
            task.errorReporter.d("Worker Thread Id: " + threadId + ", task: " + task.task.toString() + " failed with Exception immediately give up.");
            RemoteLogger.logThrowable(ex);
            task.task.cancel();
            result = ScheduledTask.TaskResult.GIVE_UP;
        }
        if (result == null) {
            if (task.retryCount < MAX_NUM_RETRY) {
                task.errorReporter.d("Worker Thread Id: " + threadId + ", task: " + task.task.toString() + " failed and try again, num retry: " + task.retryCount);
                result = ScheduledTask.TaskResult.TRY_AGAIN;
            } else {
                task.errorReporter.d("Worker Thread Id: " + threadId + ", task: " + task.task.toString() + " failed and exceeded num max retry give up.");
                task.task.cancel();
                result = ScheduledTask.TaskResult.GIVE_UP;
            }
        }
        if (result.equals(ScheduledTask.TaskResult.TRY_AGAIN)) {
            // リトライ回数に応じて待ち時間を倍にします。
            int retryCount = task.retryCount;
            // The delay doubles with each retry: 60000, 120000 and 240000 ms for retry counts 0, 1
            // and 2.
            task.scheduledTimeMs = now + (60000L << retryCount);
            task.retryCount = retryCount + 1;
            synchronized (w.queue.lock) {
                // The task goes back without poking any worker. The calling processTasks loop sees
                // it on its next pick and counts it when it chooses the wake-up time.
                w.queue.tasks.add(task);
            }
        }
    }

    /**
     * With 3, a task that keeps returning false runs four times in all before it is cancelled.
     */
    private static final int MAX_NUM_RETRY = 3;
}
