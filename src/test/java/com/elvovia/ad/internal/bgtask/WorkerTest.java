/*
 * Drives a one-worker TaskScheduler on Robolectric's fake clock to pin down the retry schedule. A
 * failing task is run again 60 s later, then 120 s after that, and once it succeeds it leaves the
 * queue for good.
 */
package com.elvovia.ad.internal.bgtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    private TaskScheduler scheduler;

    /**
     * Moves the fake clock, then queues a marker on worker 0's handler and waits for it. Messages
     * already due run first, so the returned count includes every run the advance made due.
     */
    private int runsAfter(long advanceMs, AtomicInteger runs) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs));
        final CountDownLatch latch = new CountDownLatch(1);
        scheduler.workers.get(0).handler.post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        return runs.get();
    }

    @Test
    public void failingTaskIsRetriedAfter60Then120SecondsAndNotRunAgainAfterSuccess() throws Exception {
        // The worker's clock is the one its handler's delays run on.
        scheduler = new TaskScheduler(1, new AppUtil() {
            @Override
            public long currentTimeMillis() {
                return SystemClock.uptimeMillis();
            }
        }, new ErrorReporter());
        final AtomicInteger runs = new AtomicInteger();
        scheduler.enqueue(new BackgroundTask(BackgroundTask.RequestType.AdBeaconRequest) {
            @Override
            public boolean execute() {
                // Returns false on runs 1 and 2 and true on run 3.
                return runs.incrementAndGet() == 3;
            }
        });

        assertEquals(1, runsAfter(0, runs));
        // Trace: run 1 at 0 ms, run 2 at 60,000, run 3 at 180,000 (60,000 + 120,000); each check
        // one millisecond short of a boundary sees no new run.
        assertEquals(1, runsAfter(59_999, runs));
        assertEquals(2, runsAfter(1, runs));
        assertEquals(2, runsAfter(119_999, runs));
        assertEquals(3, runsAfter(1, runs));
        assertEquals(3, runsAfter(3_600_000, runs));
        assertTrue(scheduler.queue.tasks.isEmpty());
    }
}
