/*
 * Settings the host app builds before AdSdkHolder.initialize; AdContext hands them to the ad
 * validator, the request environment and the user attribute upload.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.media_user_attribute.MediaUserAttribute;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Settings the host app gives the SDK: its app id, the ad formats it uses and its user's
 * attributes. Ads of other formats are never selected; the attributes go to the ad server at the
 * SDK start whenever they differ from the ones last sent.
 */
public class FiveAdConfig {
    @NonNull
    public final String appId;
    /**
     * Starts with every format, so nothing is filtered out until the host narrows the set.
     */
    @NonNull
    public Set<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);
    @NonNull
    public List<MediaUserAttribute> mediaUserAttributes = new ArrayList<>();

    public FiveAdConfig(@NonNull String appId) {
        this.appId = appId;
    }
}
