/*
 * Fixed pool of HandlerThreads, each started in the constructor, whose Loopers are handed out
 * round-robin. Handlers built from them spread posted work across the threads.
 */
package com.elvovia.ad.internal.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class HandlerThreadPool {
    public final List<HandlerThread> threads;
    /**
     * Index of the next thread to hand out. It ranges from 0 to the thread count and is set to 1
     * after wrapping to thread 0.
     */
    public int nextIndex;

    public HandlerThreadPool(final String prefix, final int numThreads) {
        this.threads = new ArrayList<>();
        for (int i = 0; i < numThreads; ++i) {
            final HandlerThread thread = new HandlerThread("com.example-ads." + prefix + "-" + i);
            thread.start();
            this.threads.add(thread);
        }
        this.nextIndex = 0;
    }

    @Nullable
    public synchronized Looper nextLooper() {
        if (this.nextIndex < this.threads.size()) {
            HandlerThread t = this.threads.get(this.nextIndex);
            ++this.nextIndex;
            return t.getLooper();
        }
        if (!this.threads.isEmpty()) {
            HandlerThread t = this.threads.get(0);
            this.nextIndex = 1;
            return t.getLooper();
        }
        // Reached only when the pool has no threads, for example when numThreads is zero or
        // negative.
        return null;
    }

    @Nullable
    public Handler createHandler() {
        final Looper looper = this.nextLooper();
        if (null != looper) {
            return new Handler(looper);
        }
        return null;
    }
}
