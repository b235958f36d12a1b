package com.elvovia.ad.internal.bgtask;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttribute;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributeSet;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.UserAttributeWriteTask;
import com.elvovia.ad.internal.util.Result;

import java.util.HashMap;
import java.util.List;

public class MediaUserAttributeTask extends BackgroundTask {

    @NonNull
    public final MediaUserAttributeSet mediaUserAttributes;
    @NonNull
    public final BeaconParamBuilder paramBuilder;
    @NonNull
    public final HttpSender httpClient;
    @NonNull
    public final CacheStorage storage;

    public MediaUserAttributeTask(
            @NonNull MediaUserAttributeSet mediaUserAttributes,
            @NonNull BeaconParamBuilder paramBuilder,
            @NonNull HttpSender httpClient, @NonNull CacheStorage storage) {
        super(RequestType.MediaUserAttributeRequest);
        this.mediaUserAttributes = mediaUserAttributes;
        this.paramBuilder = paramBuilder;
        this.httpClient = httpClient;
        this.storage = storage;
    }

    @Override
    public boolean execute() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        paramBuilder.addCommonParams(params);
        // each attribute is sent as a numbered key/value pair
        List<MediaUserAttribute> attributes = mediaUserAttributes.attributes;
        // Indices follow list order and start at zero: two attributes become k0/v0 and k1/v1. An
        // empty list sends only the common params.
        for (int i = 0; i < attributes.size(); i++) {
            params.put("k" + i, attributes.get(i).key);
            params.put("v" + i, attributes.get(i).value);
        }
        String uri = paramBuilder.buildUrl(
                new Uri.Builder().scheme("https").authority("collector.example"), "mua", params);
        Result<HttpResponse> ret = httpClient.get(uri);
        // On failure nothing is cached or written, so the stored attributes keep their previous
        // values.
        if (!ret.success || ret.value.responseCode != 200) {
            return false;
        }
        // keep the sent attributes in memory and persist them in the background
        byte[] data = mediaUserAttributes.getDigest();
        // One timestamp is shared by the in-memory copy and the disk write, so both record the
        // same time.
        long currentTimeMillis = System.currentTimeMillis();
        // If getDigest returns null, the request still counts as success but nothing is cached.
        if (data != null) {
            // Data and timestamp change together under the storage lock, so a reader holding the
            // lock never sees one without the other.
            synchronized (storage.lock) {
                storage.attributeDigest = data;
                storage.muaTimestamp = currentTimeMillis;
            }
            // The disk write runs later on the storage handler thread; execute does not wait for
            // it.
            storage.handlerProvider.createHandler().post(new UserAttributeWriteTask(storage, data, currentTimeMillis));
        }
        return true;
    }
}
