/*
 * Sends one ad beacon: execute turns the BeaconParams into a URL through BeaconParamBuilder,
 * issues a GET through HttpSender and reports whether it worked. The task is built without a
 * RequestState, so cancel() has nothing to mark inactive.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.util.Result;

public class AdBeaconTask extends BackgroundTask {

    @NonNull
    public final BeaconParams beacon;
    @NonNull
    public final BeaconParamBuilder paramBuilder;
    @NonNull
    public final HttpSender httpClient;

    public AdBeaconTask(
            @NonNull BeaconParams beacon,
            @NonNull BeaconParamBuilder beaconParamBuilder,
            @NonNull HttpSender httpClient) {
        super(RequestType.AdBeaconRequest);
        this.beacon = beacon;
        this.paramBuilder = beaconParamBuilder;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        String uri = paramBuilder.buildBeaconUrl(beacon);
        Result<HttpResponse> ret = httpClient.get(uri);
        // Success needs a successful result and exactly HTTP 200, so a 204 or 302 counts as
        // failure; the && keeps ret.value from being read when success is false.
        return ret.success && ret.value.responseCode == 200;
    }
}
