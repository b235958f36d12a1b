/*
 * Carries the result of one ad-list fetch: the ads, an optional per-tag list of scores, the media
 * config and the cached-ad operations. They are bundled as final fields so the whole set can be
 * passed along as one value and read without setters.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdScore;
import com.elvovia.ad.internal.ad.CachedAdOperation;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.List;
import java.util.Map;

/**
 * Immutable holder for one fetched ad set. The references are stored as given, not copied, and
 * only adsByTag may be null.
 */
public class AdListResponse {
    @NonNull
    public final List<Ad> ads;
    @Nullable
    public final Map<String, List<AdScore>> adsByTag;
    @NonNull
    public final MediaConfig mediaConfig;
    @NonNull
    public final List<CachedAdOperation> adGroups;

    public AdListResponse(
            @NonNull List<Ad> ads,
            @Nullable Map<String, List<AdScore>> adsByTag,
            @NonNull MediaConfig mediaConfig,
            @NonNull List<CachedAdOperation> adGroups) {
        this.ads = ads;
        this.adsByTag = adsByTag;
        this.mediaConfig = mediaConfig;
        this.adGroups = adGroups;
    }
}
