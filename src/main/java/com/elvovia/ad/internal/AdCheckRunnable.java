/*
 * Carries out one AdCheckRequester call and routes its Result to the callback, calling exactly one
 * of onAdCheckResult on success or reportError on failure for each run.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.context.AdLoadResult;
import com.elvovia.ad.internal.util.Result;

/**
 * Runs one ad check on its own thread and hands the answer, or the error, to the callback.
 */
public class AdCheckRunnable implements Runnable {
    @NonNull
    public final AdCheckRequester requester;
    @NonNull
    public final AdLoadResult loadResult;
    @NonNull
    public final AdCheckCallback callback;

    public AdCheckRunnable(@NonNull AdCheckRequester requester, @NonNull AdLoadResult loadResult,
                           @NonNull AdCheckCallback callback) {
        this.requester = requester;
        this.loadResult = loadResult;
        this.callback = callback;
    }

    @Override
    public void run() {
        // check runs synchronously on the thread that calls run and returns failures as an error
        // Result, so this method only has to branch on success.
        Result<AdCheckResult> result = requester.check(loadResult);
        if (result.success) {
            callback.onAdCheckResult(result.value);
        } else {
            callback.reportError(result.error);
        }
    }
}
