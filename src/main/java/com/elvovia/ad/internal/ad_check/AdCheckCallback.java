/*
 * Callback pair for one ad check request: the success path takes a result, and the failure path
 * takes an exception.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;

/**
 * Receives the outcome of one ad check request: the server's answer, or the error that kept the
 * request from getting one.
 */
public interface AdCheckCallback {
    void onAdCheckResult(@NonNull AdCheckResult result);

    /**
     * Unlike onAdCheckResult, this parameter has no nullness annotation.
     */
    void reportError(AdException exception);
}
