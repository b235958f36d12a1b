/*
 * Records the latest AdException under a lock, so any thread can store an error or test for one.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;

public class ErrorState {

    @NonNull
    public final ErrorReporter core;
    @NonNull
    public final Object lock = new Object();
    @Nullable
    public AdException error;

    public ErrorState(@NonNull ErrorReporter core) {
        this.core = core;
        this.error = null;
    }

    /**
     * Each call replaces any earlier error.
     */
    public void setError(String tag, AdException error) {
        // 詳細メッセージを組み立てる (結果は使わない)
        error.getDetailedMessage();
        synchronized (lock) {
            this.error = error;
        }
    }

    public boolean hasNoError() {
        synchronized (lock) {
            return this.error == null;
        }
    }
}
