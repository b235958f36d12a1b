/*
 * Sends one error report built from a BeaconInfo. It collects common and context parameters, the
 * volume, the error codes, the nested cause chain, ad identifiers and timing into a query, and
 * posts the cause's detailed message to the err path. execute returns true only for an HTTP 200
 * response; a failed send or any other status returns false, which Worker treats as a failure to
 * retry.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.HashMap;

public class ErrorBeaconTask extends BackgroundTask {
    @NonNull
    public final BeaconInfo beaconInfo;
    @NonNull
    public final BeaconParamBuilder paramBuilder;
    @NonNull
    public final HttpSender httpClient;
    @NonNull
    public final ErrorReporter logger;

    public  ErrorBeaconTask(@NonNull BeaconInfo beaconInfo, @NonNull BeaconParamBuilder paramBuilder, @NonNull HttpSender httpClient, @NonNull ErrorReporter logger) {
        super(RequestType.ErrorBeaconRequest);
        this.beaconInfo = beaconInfo;
        this.paramBuilder = paramBuilder;
        this.httpClient = httpClient;
        this.logger = logger;
    }

    @Override
    public boolean execute() throws Exception {
        this.logger.d("execute: ErrorBeaconTask");

        final BeaconParamBuilder builder = this.paramBuilder;
        final BeaconInfo info = this.beaconInfo;
        final Ad ad = info.ad;
        final Long lastUsedTime = info.lastUsedTime;
        final HashMap<String, String> params = new HashMap<>();
        builder.addCommonParams(params);
        builder.putContextParams(params, info.context);
        // A known sound state of false sends a volume of 0 whatever the device volume is; true or
        // unknown sends the device's volume ratio.
        if (info.soundEnabled != null) {
            params.put("v", builder.formatDouble(info.soundEnabled ? builder.deviceInfoProvider.getVolumeRatio() : 0.0));
        } else {
            params.put("v", builder.formatDouble(builder.deviceInfoProvider.getVolumeRatio()));
        }

        final ErrorCode errorCode = info.cause.errorCode;
        params.put("c", "" + info.cause.getErrorCode().toInt());
        params.put("dc", "" + errorCode.value);

        // 原因となったエラーのコードをカンマ区切りで連結します。
        final ArrayList<Integer> causeCodes = new ArrayList<>();
        // The walk starts at the cause of the reported error, so the top-level code appears only
        // in c and dc. Nested errors with values 12 and 34 give cause=12,34, and an error with no
        // nested cause leaves the parameter out.
        for (AdException cause = info.cause.cause; cause != null; cause = cause.cause) {
            causeCodes.add(cause.errorCode.value);
        }
        if (!causeCodes.isEmpty()) {
            final StringBuffer buffer = new StringBuffer();
            buffer.append(causeCodes.get(0));
            for (int i = 1; i < causeCodes.size(); i++) {
                buffer.append(",");
                buffer.append(causeCodes.get(i));
            }
            params.put("cause", buffer.toString());
        }

        // Ad identifiers are added only when an ad is known. The it and chk parameters are added
        // only when a last used time exists or check mode is on.
        if (ad != null) {
            params.put("t", ad.adId);
            params.put("at", "" + ad.creativeType.value);
            params.put("a", "" + ad.ccId.campaignId);
            params.put("av", "" + ad.ccId.campaignVersion);
            params.put("cr", "" + ad.ccId.creativeId);
        }
        params.put("pt", "" + info.playTime);
        if (lastUsedTime != null) {
            params.put("it", "" + lastUsedTime);
        }
        if (info.context.isCheckMode) {
            params.put("chk", "1");
        }

        // パラメーターをもとにURLを整形します。
        final String uri = builder.buildUrl(new Uri.Builder().scheme("https").authority("beacon.example"), "err", params);

        // ビーコンを送ります。
        final Result<HttpResponse> httpResult = this.httpClient.send(uri, "POST", this.beaconInfo.cause.getDetailedMessage());
        if (!httpResult.success) {
            return false;
        }
        return (httpResult.value.responseCode == 200);
    }
}
