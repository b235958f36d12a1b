/*
 * Receives the outcome of one ranged request. One status callback comes first, then any body
 * bytes, then the end callbacks.
 */
package com.elvovia.ad.internal.http.client;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;

/**
 * Callbacks of one HttpClient request, all on the client's thread. Every request ends with exactly
 * one onStop (the body was read to its end) or onAbort (cancelled, or failed after onClientError).
 */
public interface HttpClientListener {
    // 206: the body holds the bytes first..last of a resource of total bytes.
    void onRangeResponse(int first, int last, int total);
    // 200: the body is the whole resource from byte 0.
    void onRestart();
    // 416: the resource has total bytes; no body follows.
    void onSizeMismatch(int total);
    // body bytes, in a new array for each call.
    void onData(@NonNull byte[] buf, int length);
    /**
     * The body ended normally and the client was not cancelled.
     */
    void onStop();
    void onAbort();
    void onClientError(@NonNull AdException e);
}
