/*
 * Queues outgoing beacons on taskQueue instead of sending them on the caller's thread. Each method
 * wraps its input in a task that carries the HTTP sender, and the queue's workers run and retry
 * these tasks. The caller returns at once and gets no result or error back.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.bgtask.ErrorBeaconTask;
import com.elvovia.ad.internal.bgtask.TaskScheduler;
import com.elvovia.ad.internal.bgtask.VastBeaconTask;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.storage.CacheStorage;

/**
 * Sends beacons and other background requests through the workers of taskQueue, which retry them
 * on failure.
 */
public class BeaconSender {
    @NonNull
    public final TaskScheduler taskQueue;
    @NonNull
    public final HttpSender httpClient;
    @NonNull
    public final BeaconParamBuilder urlBuilder;
    @NonNull
    public final CacheStorage storage;
    @NonNull
    public final ErrorReporter errorReporter;

    public BeaconSender(@NonNull TaskScheduler taskQueue, @NonNull HttpSender httpClient,
                        @NonNull BeaconParamBuilder urlBuilder, @NonNull CacheStorage storage,
                        @NonNull ErrorReporter errorReporter) {
        this.taskQueue = taskQueue;
        this.httpClient = httpClient;
        this.urlBuilder = urlBuilder;
        this.storage = storage;
        this.errorReporter = errorReporter;
    }

    // Sends the URL as given, e.g. a tracking URL of the ad.
    public void sendUrlBeacon(@NonNull String url) {
        // The task gets only the URL and the sender, so no common params are added to it.
        taskQueue.enqueue(new VastBeaconTask(url, httpClient));
    }

    public void sendErrorBeacon(@NonNull BeaconInfo info) {
        // Unlike sendUrlBeacon, the task here also receives urlBuilder and errorReporter along
        // with info.
        taskQueue.enqueue(new ErrorBeaconTask(info, urlBuilder, httpClient, errorReporter));
    }
}
