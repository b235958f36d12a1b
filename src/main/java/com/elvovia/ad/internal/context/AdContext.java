/*
 * Describes one ad request. All fields are set by the constructor and are final, except
 * isCheckMode.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdFormat;

/**
 * One ad request for a slot: which app, slot and format, and how the ad will be shown. Made by
 * AdContextFactory.createAdRequest with a fresh context id.
 */
public class AdContext {
    /**
     * Fresh for each request, unlike appId and slotId, which repeat across requests for the same
     * slot.
     */
    @NonNull
    public final String contextId;
    @NonNull
    public final String appId;
    @NonNull
    public final String slotId;
    @NonNull
    public final FiveAdFormat format;
    public final boolean nativeApi;
    public final boolean closeable;
    // set for requests made to check an ad rather than to show one
    public boolean isCheckMode;

    public AdContext(@NonNull String contextId, @NonNull String appId, @NonNull String slotId,
                     @NonNull FiveAdFormat format, boolean nativeApi, boolean closeable) {
        this.contextId = contextId;
        this.appId = appId;
        this.slotId = slotId;
        this.format = format;
        this.nativeApi = nativeApi;
        this.closeable = closeable;
    }
}
