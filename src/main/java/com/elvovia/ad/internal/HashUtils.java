/*
 * Hashes a string with SHA-256 and returns the digest as URL-safe Base64, or null when the digest
 * cannot be made.
 */
package com.elvovia.ad.internal;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    @Nullable
    public static String sha256Base64(String message) {
        byte[] digest;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            // getBytes with no argument uses the platform default charset.
            digester.update(message.getBytes());
            digest = digester.digest();
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            // something happens in the cryptography library
            digest = null;
        }
        if (digest == null) {
            return null;
        }
        // Uses the URL-safe alphabet with no padding and no line breaks, so the 32-byte digest
        // always becomes 43 characters.
        return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
