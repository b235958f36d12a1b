/*
 * Computes a SHA-256 fingerprint of a list of attributes that does not depend on their order. Each
 * key and value is hashed with HashUtils.sha256Base64 and joined as "key-value". The pairs are
 * sorted, each is prefixed with "/", and the joined text is hashed again. After the first
 * successful call, the result is kept in cachedDigest.
 */
package com.elvovia.ad.internal.media_user_attribute;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.HashUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaUserAttributeSet {
    @NonNull
    public final List<MediaUserAttribute> attributes;

    @Nullable
    public byte[] cachedDigest = null;

    public MediaUserAttributeSet(@NonNull final List<MediaUserAttribute> attributes) {
        this.attributes = attributes;
    }

    @Nullable
    public byte[] getDigest() {
        // Once set, the cached bytes are returned on every later call, even if the attributes list
        // has changed since.
        if (this.cachedDigest != null) {
            return this.cachedDigest;
        }

        List<String> pairs = new ArrayList<>();
        for (MediaUserAttribute attribute : attributes) {
            pairs.add(HashUtils.sha256Base64(attribute.key) + "-" + HashUtils.sha256Base64(attribute.value));
        }
        // Sorting makes the result independent of list order: lists [B, A] and [A, B] build the
        // same message.
        Collections.sort(pairs);

        StringBuilder sb = new StringBuilder();
        for (String pair : pairs) {
            sb.append("/").append(pair);
        }
        String messageToHash = sb.toString();

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(messageToHash.getBytes());
            this.cachedDigest = digest.digest();
            return this.cachedDigest;
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            // A failure stores and returns null, so the next call computes the digest again.
            this.cachedDigest = null;
            return null;
        }
    }
}
