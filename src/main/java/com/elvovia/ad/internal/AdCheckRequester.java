/*
 * Builds a JSON POST that describes one slot request, sends it through the shared HttpSender, and
 * turns the reply into an AdCheckResult or an AdException. check gathers the request body from an
 * AdLoadResult, sends it, and checks the HTTP status. It then hands the decoded body to the static
 * parse, which uses AdListParser for ads, CcIds and enum numbers. Every failure, from building the
 * body to an answer that lacks its data, comes back as an error Result rather than a thrown
 * exception, so callers only need to test success.
 */
package com.elvovia.ad.internal;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.ad_check.ShowInformation;
import com.elvovia.ad.internal.context.AdLoadResult;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.util.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the ad check server which ad a slot should show. The request names the app, the slot, its
 * format, the cached ads that could be shown and the SDK's measurement support.
 */
public class AdCheckRequester {
    /**
     * The only state the class holds; check reads it on every call but never replaces it.
     */
    @NonNull
    public final HttpSender httpClient;

    public AdCheckRequester(@NonNull HttpSender httpClient) {
        this.httpClient = httpClient;
    }

    @NonNull
    public Result<AdCheckResult> check(@NonNull AdLoadResult loadResult) {
        // The endpoint is fixed and is rebuilt from scheme, authority and path on each call.
        String url = new Uri.Builder().scheme("https").authority("ads.example").path("check").build().toString();
        Result<HttpResponse> response;
        try {
            // Only entries marked canShow are offered to the server; when none qualify, the
            // request still goes out with an empty cached array.
            JSONArray cached = new JSONArray();
            for (AdEntry entry : loadResult.cachedAds) {
                if (entry.canShow) {
                    cached.put(AdListParser.toJson(entry.ad.ccId));
                }
            }
            // omidState is sent by constant name, not by number.
            JSONObject sdk = new JSONObject().put("omidState", loadResult.sdkInfo.omidState.name())
                    .put("partner", loadResult.sdkInfo.partnerName);
            // When omidVersion is null the key is left out entirely rather than sent as a JSON
            // null.
            if (loadResult.sdkInfo.omidVersion != null) {
                sdk.put("omidVersion", loadResult.sdkInfo.omidVersion);
            }
            // Body shape: {app, slot, format, cached: [{campaignId, campaignVersion,
            // creativeId}..], sdk: {omidState, partner, omidVersion?}}.
            JSONObject body = new JSONObject().put("app", loadResult.adContext.appId)
                    .put("slot", loadResult.adContext.slotId).put("format", loadResult.adContext.format.value)
                    .put("cached", cached).put("sdk", sdk);
            // The send sits inside the try, so an exception it throws is reported the same way as
            // a body that could not be built.
            response = httpClient.send(url, "POST", body.toString());
        } catch (Exception e) {
            // Every failure up to this point, whether in JSON building or in sending, maps to
            // AD_CHECK_ERROR_INVALID_RESPONSE with the cause attached.
            return Result.ofError(new AdException(ErrorCode.AD_CHECK_ERROR_INVALID_RESPONSE, e));
        }
        // A transport failure that the sender itself reports is passed on unchanged.
        if (!response.success) {
            return Result.ofError(response.error);
        }
        // Only a 200 reply with a body is parsed; a 204 reply, for example, yields an error whose
        // message is "status 204".
        if (response.value.responseCode != 200 || response.value.getText() == null) {
            return Result.ofError(new AdException(ErrorCode.AD_CHECK_ERROR_INVALID_RESPONSE,
                    "status " + response.value.responseCode));
        }
        try {
            // Malformed JSON and answers that parse rejects both end here as
            // AD_CHECK_ERROR_INVALID_RESPONSE.
            return Result.ofValue(parse(new JSONObject(response.value.getText())));
        } catch (Exception e) {
            return Result.ofError(new AdException(ErrorCode.AD_CHECK_ERROR_INVALID_RESPONSE, e));
        }
    }

    /**
     * {"type": 0-4, "ad": {..}, "ccId": {..}, "showInformations": [{"type": 0-1, "ad"/"ccId"}]}
     */
    @NonNull
    public static AdCheckResult parse(@NonNull JSONObject json) throws Exception {
        // type must be a number here, because getInt rejects a constant name. enumValue throws for
        // a number that no constant matches, so type is never null past this line.
        AdCheckResult.Type type = AdListParser.enumValue(AdCheckResult.Type.class, json.getInt("type"));
        // ad and ccId are optional at this point; the check below decides whether the answer's
        // type needed them.
        Ad ad = json.has("ad") ? AdListParser.parseAd(json.getJSONObject("ad")) : null;
        CcId ccId = json.has("ccId") ? AdListParser.ccId(json.getJSONObject("ccId")) : null;
        List<ShowInformation> infos = null;
        // A missing list leaves infos null, while an empty array gives an empty list; the check
        // below tells these two cases apart.
        JSONArray list = json.optJSONArray("showInformations");
        if (list != null) {
            infos = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject info = list.getJSONObject(i);
                // Each entry also needs a numeric type, while its ad and ccId are each optional.
                ShowInformation.Type infoType = AdListParser.enumValue(ShowInformation.Type.class, info.getInt("type"));
                infos.add(new ShowInformation(infoType,
                        info.has("ad") ? AdListParser.parseAd(info.getJSONObject("ad")) : null,
                        info.has("ccId") ? AdListParser.ccId(info.getJSONObject("ccId")) : null));
            }
        }
        // Each answer type that carries data must have it: FRESH_AD needs ad, CACHED_AD needs
        // ccId, and CANDIDATES needs showInformations (an empty list passes). Other types pass
        // with whatever was given.
        if ((type == AdCheckResult.Type.FRESH_AD && ad == null) || (type == AdCheckResult.Type.CACHED_AD && ccId == null)
                || (type == AdCheckResult.Type.CANDIDATES && infos == null)) {
            throw new IllegalArgumentException("ad check answer of type " + type + " lacks its data");
        }
        return new AdCheckResult(type, ad, ccId, infos);
    }
}
