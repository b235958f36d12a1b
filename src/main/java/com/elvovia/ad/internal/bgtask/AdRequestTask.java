/*
 * Background task that fetches the ad list over HTTP and passes the body to the cache repository.
 * It returns true only when both the request and the merge succeed, and returns false otherwise so
 * the scheduler can retry.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.CacheRepository;
import com.elvovia.ad.RequestState;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.context.EnvironmentInfo;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.util.Result;

/**
 * Asks the ad server for the app's ad list and hands the answer to the cache repository, which
 * merges and stores it.
 */
public class AdRequestTask extends BackgroundTask {
    @NonNull
    public final BeaconParamBuilder urlBuilder;
    @NonNull
    public final EnvironmentInfo environment;
    @NonNull
    public final HttpSender httpClient;
    @NonNull
    public final CacheRepository repository;

    public AdRequestTask(@NonNull BeaconParamBuilder urlBuilder, @NonNull EnvironmentInfo environment,
                         @NonNull HttpSender httpClient, @NonNull CacheRepository repository,
                         @NonNull RequestState state) {
        // Registers as an AdRequest task that shares the request state passed in.
        super(RequestType.AdRequest, state);
        this.urlBuilder = urlBuilder;
        this.environment = environment;
        this.httpClient = httpClient;
        this.repository = repository;
    }

    @Override
    public boolean execute() throws Exception {
        // The URL is built when the task runs: the common params read the advertising id, which
        // must not be read on the main thread. A failed request, another status than 200 or an
        // answer that does not parse is retried.
        Result<HttpResponse> ret = httpClient.get(urlBuilder.buildAdRequest(environment));
        // success is checked before ret.value is read, so the value of a failed Result is never
        // touched. A 204 or 304 response counts as a failure here, just like a 500.
        if (!ret.success || ret.value.responseCode != 200) {
            return false;
        }
        final String text = ret.value.getText();
        // A null body returns false before the repository is called. Otherwise the task's result
        // is exactly the success flag returned by applyAdList.
        return text != null && repository.applyAdList(text).success;
    }
}
