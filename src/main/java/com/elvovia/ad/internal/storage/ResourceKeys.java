package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.HashUtils;
import com.elvovia.ad.internal.ad.Resource;

import java.util.Random;
import java.util.regex.Pattern;

public class ResourceKeys {
    @NonNull public final Random random;

    // finds the last ".***" at the end of the string, where *** is any word-character substring
    public static final Pattern SUFFIX_PATTERN = Pattern.compile("(\\.\\w+)$");

    public ResourceKeys(Random random) {
        this.random = random;
    }

    public enum ResourceKind {
        UNKNOWN,
        SDK_VERSION,
        PERMANENT_RESOURCE,
        TEMPORARY_RESOURCE,
        SUCCESS,
        USER_SETTING,
        MEDIA_USER_ATTRIBUTE_HASH,
        OMID_JS_LIB,
    }

    /**
     * Order matters: a key ending in ".success" is classed SUCCESS even when it starts with "res5"
     * or "res6". A "res5"/"res6" key without three '='-separated parts ends as UNKNOWN.
     */
    @NonNull
    public static ResourceKind classify(@NonNull final String key) {
        if (key.equals("sdk.version")) {
            return ResourceKind.SDK_VERSION;
        }
        if (key.endsWith(".success")) {
            return ResourceKind.SUCCESS;
        }
        if (key.startsWith("res5") && !key.endsWith(".success")) {
            // permanent resource keys also carry an embedded segment
            if (getSegment(key) != null) {
                return ResourceKind.PERMANENT_RESOURCE;
            }
        }
        if (key.startsWith("res6") && !key.endsWith(".success")) {
            // temporary resource keys also carry an embedded segment
            if (getSegment(key) != null) {
                return ResourceKind.TEMPORARY_RESOURCE;
            }
        }
        if (key.startsWith("us-")) {
            return ResourceKind.USER_SETTING;
        }
        if (key.startsWith("mua-")) {
            return ResourceKind.MEDIA_USER_ATTRIBUTE_HASH;
        }
        if (key.startsWith("omidjs-")) {
            return ResourceKind.OMID_JS_LIB;
        }
        return ResourceKind.UNKNOWN;
    }

    @NonNull
    public static String toSafeKey(@NonNull Resource resource) {
        @NonNull final String safeUrlStr = resource.url;
        @Nullable final String s = HashUtils.sha256Base64(safeUrlStr);
        final String keyOrNull;
        if (s != null) {
            keyOrNull = s;
        } else {
            // notice that '-' is not matched
            keyOrNull = safeUrlStr.replaceAll("[^a-zA-Z0-9]", "_");
        }
        return keyOrNull;
    }

    // extract the middle of three '='-separated parts of a resource key, ignoring its extension
    @Nullable
    public static String getSegment(String key) {
        // strip off the suffix first
        final int i = key.lastIndexOf(".");
        if (i >= 0) {
            key = key.substring(0, i);
        }

        // split the key into its parts
        final String[] segments = key.split("=");
        // split drops trailing empty strings, so "a=b=" yields two parts and returns null.
        if (segments.length != 3) {
            return null;
        }
        return segments[1];
    }

    /**
     * The result always classifies as SUCCESS.
     */
    @NonNull
    public static String toSuccessKey(@NonNull final String key) {
        return key + ".success";
    }
}
