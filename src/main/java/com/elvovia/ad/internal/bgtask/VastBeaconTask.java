/*
 * Fires a VAST beacon by sending a GET to an already built URL, with no parameter building, and
 * counts only an HTTP 200 reply as success.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.util.Result;

public class VastBeaconTask extends BackgroundTask {

    @NonNull
    public final String url;
    @NonNull
    public final HttpSender httpClient;

    public VastBeaconTask(@NonNull String url, @NonNull HttpSender httpClient) {
        // No RequestState is passed, so cancel() has no effect on this task.
        super(RequestType.VastBeaconRequest);
        this.url = url;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        Result<HttpResponse> ret = httpClient.get(url);
        return ret.success && ret.value.responseCode == 200;
    }
}
