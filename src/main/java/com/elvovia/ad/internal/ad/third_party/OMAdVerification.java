/*
 * Immutable description of one verification entry: the URL of a JavaScript resource, an optional
 * vendor key and parameter string, and the tracking events tied to it.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class OMAdVerification {

    @NonNull
    public final String javaScriptResourceUrl;

    @Nullable
    public final String vendorKey;

    @Nullable
    public final String verificationParam;

    /**
     * Each entry pairs an event type with a URL; the list is kept as passed in, so an empty list
     * simply means no events.
     */
    @NonNull
    public final List<OMTracking> events;

    public OMAdVerification(@NonNull String javaScriptResourceUrl,
                            @Nullable String vendorKey,
                            @Nullable String verificationParam,
                            @NonNull List<OMTracking> events) {
        this.javaScriptResourceUrl = javaScriptResourceUrl;
        this.vendorKey = vendorKey;
        this.verificationParam = verificationParam;
        this.events = events;
    }

    @Override
    @NonNull
    public String toString() {
        return "OMAdVerification{" +
                "javaScriptResourceURL='" + javaScriptResourceUrl + '\'' +
                ", venderKey=" + vendorKey +
                ", verificationParam=" + verificationParam +
                ", events=" + events +
                '}';
    }
}
