/*
 * Turns device, user, context and beacon data into string maps, then into URLs or form bodies.
 * Each builder starts a fresh HashMap, fills it through addCommonParams, adds its own keys, and
 * hands it to buildUrl, which sorts the keys and drops null values. Keys put later overwrite
 * earlier ones, so beacon.params and the body params can replace any common or fixed key.
 */
package com.elvovia.ad.internal;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.beacon.BeaconLog;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.EnvironmentInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the query params and URLs of the requests the SDK sends to its servers: the params every
 * request carries (device, app, user), the params of an ad request's context, and the URL of an ad
 * beacon. Must not run on the main thread, because the advertising id is read.
 */
public class BeaconParamBuilder {
    @NonNull
    public final DeviceInfoProvider deviceInfoProvider;
    @NonNull
    public final DeviceInfo deviceInfo;

    public BeaconParamBuilder(@NonNull DeviceInfoProvider deviceInfoProvider, @NonNull DeviceInfo deviceInfo) {
        this.deviceInfoProvider = deviceInfoProvider;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Calls getAdvertisingId on every use, so each request reads the ids anew rather than from a
     * value kept here; any null device field put here is dropped later by buildUrl.
     */
    public void addCommonParams(@NonNull Map<String, String> params) {
        params.put("os", "android");
        params.put("osv", deviceInfo.osVersion);
        params.put("dm", deviceInfo.model);
        params.put("dmf", deviceInfo.manufacturer);
        params.put("cn", deviceInfo.carrierName);
        params.put("pn", deviceInfo.packageName);
        params.put("pv", deviceInfo.appVersion);
        final AdvertisingIdResult ids = deviceInfoProvider.getAdvertisingId();
        params.put("uid", ids.userId);
        if (ids.advertisingId != null) {
            params.put("aid", ids.advertisingId);
        }
        // Sent as "1" or "0", never as true or false.
        params.put("lat", ids.limitAdTrackingEnabled ? "1" : "0");
    }

    public void putContextParams(@NonNull Map<String, String> params, @NonNull AdContext context) {
        params.put("app", context.appId);
        params.put("s", context.slotId);
        // Concatenating with the empty string turns the numeric format value into its decimal
        // text, e.g. 3 becomes "3".
        params.put("f", "" + context.format.value);
        params.put("ctx", context.contextId);
    }

    @NonNull
    public String formatDouble(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so 0.5
        // becomes "0.500" and 2.0/3 becomes "0.667".
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * base with path appended and params as its query, in key order. Params without a value are
     * left out.
     */
    @NonNull
    public String buildUrl(@NonNull Uri.Builder base, @NonNull String path, @NonNull Map<String, String> params) {
        // The path is appended as given, without encoding, so it must already be URL-safe.
        base.appendEncodedPath(path);
        // Copying into a TreeMap orders the query by key, so equal params always give the same
        // URL; a TreeMap built this way rejects a null key, so params must not hold one.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getValue() != null) {
                base.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return base.build().toString();
    }

    /**
     * The URL of the ad list for the app: the common params and the app id.
     */
    @NonNull
    public String buildAdRequest(@NonNull EnvironmentInfo environment) {
        final HashMap<String, String> params = new HashMap<>();
        addCommonParams(params);
        // Put after the common params, so the app id from the environment wins over any app key
        // set before.
        params.put("app", environment.appInfo.appId);
        return buildUrl(new Uri.Builder().scheme("https").authority("ads.example"), "ads", params);
    }

    /**
     * The URL of an ad beacon: the common and context params, the ad, the beacon's state and the
     * condition that fired it.
     */
    @NonNull
    public String buildBeaconUrl(@NonNull BeaconParams beacon) {
        final HashMap<String, String> params = new HashMap<>();
        addCommonParams(params);
        putContextParams(params, beacon.context);
        params.put("b", "" + beacon.type.code);
        params.put("t", beacon.ad.adId);
        params.put("a", "" + beacon.ad.ccId.campaignId);
        params.put("av", "" + beacon.ad.ccId.campaignVersion);
        params.put("cr", "" + beacon.ad.ccId.creativeId);
        // Only BeaconLog.FULL_SCREEN gives "1"; every other display mode gives "0".
        params.put("fs", beacon.displayMode == BeaconLog.FULL_SCREEN ? "1" : "0");
        params.put("se", beacon.soundEnabled ? "1" : "0");
        params.put("pl", beacon.preload ? "1" : "0");
        params.put("pt", "" + beacon.playbackPositionMs);
        params.put("it", "" + beacon.lastUsedTimeMs);
        params.put("r", formatDouble(beacon.visibleRatio));
        params.put("ck", beacon.isStarted ? "1" : "0");
        params.put("fin", beacon.isFinished ? "1" : "0");
        final BeaconCondition spec = beacon.spec;
        // Without a condition, the ct, cm, cth and car keys are absent from the URL.
        if (spec != null) {
            params.put("ct", "" + spec.eventClockType.code);
            params.put("cm", "" + spec.measurementStrategy.code);
            params.put("cth", "" + spec.eventThresholdMs);
            params.put("car", formatDouble(spec.eventThresholdAreaRatio));
        }
        // Added last so these extra params override any key set above, common or fixed.
        if (beacon.params != null) {
            params.putAll(beacon.params);
        }
        return buildUrl(new Uri.Builder().scheme("https").authority("beacon.example"), "beacon", params);
    }

    /**
     * The body of a log post: the common params and the given ones, as form-encoded text.
     */
    @NonNull
    public String buildBody(@NonNull Map<String, String> newParams) {
        final HashMap<String, String> params = new HashMap<>();
        addCommonParams(params);
        params.putAll(newParams);
        final String url = buildUrl(new Uri.Builder(), "", params);
        // addCommonParams always puts os, so the built string always holds a '?', and the text
        // after the first one is the encoded, key-sorted query alone.
        return url.substring(url.indexOf('?') + 1);
    }
}
