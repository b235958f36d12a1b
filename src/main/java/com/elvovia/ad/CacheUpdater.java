/*
 * Queues ad list requests with at most one in flight. update returns early while the current
 * RequestState is pending and active; otherwise it swaps in a fresh state and queues an
 * AdRequestTask that receives that same state object, whose flags update reads under the state's
 * lock.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.bgtask.AdRequestTask;
import com.elvovia.ad.internal.bgtask.TaskScheduler;
import com.elvovia.ad.internal.context.EnvironmentInfo;
import com.elvovia.ad.internal.http.HttpSender;

// 広告リストの取得を依頼する
public class CacheUpdater {
    @NonNull
    public final CacheRepository repository;
    @NonNull
    public final TaskScheduler scheduler;
    @NonNull
    public final HttpSender httpClient;
    @NonNull
    public final BeaconParamBuilder urlBuilder;
    @NonNull
    public final EnvironmentInfo environment;
    // the state of the last request; a new one is queued only once it has ended
    @NonNull
    public RequestState state = new RequestState();

    public CacheUpdater(@NonNull CacheRepository repository, @NonNull TaskScheduler scheduler,
                        @NonNull HttpSender httpClient, @NonNull BeaconParamBuilder urlBuilder,
                        @NonNull EnvironmentInfo environment) {
        this.repository = repository;
        this.scheduler = scheduler;
        this.httpClient = httpClient;
        this.urlBuilder = urlBuilder;
        this.environment = environment;
        // The initial state is marked not pending, so the first update always queues a request.
        synchronized (state.lock) {
            state.isPending = false;
        }
    }

    /**
     * Queues an ad list request on the background workers, unless one is still waiting or retrying.
     */
    public void update() {
        // The monitor on this keeps two concurrent updates from both replacing the state; the
        // inner lock is the one the state's flags are read under.
        synchronized (this) {
            synchronized (state.lock) {
                if (state.isPending && state.isActive) {
                    return;
                }
            }
            state = new RequestState();
        }
        // The task is queued after both locks are released.
        scheduler.enqueue(new AdRequestTask(urlBuilder, environment, httpClient, repository, state));
    }
}
