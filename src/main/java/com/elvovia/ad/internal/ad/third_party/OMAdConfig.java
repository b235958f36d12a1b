/*
 * Immutable OM setup: a list of verifications, an impression type and an optional content URL,
 * assigned once in the constructor.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class OMAdConfig {
    @NonNull
    public final List<OMAdVerification> verifications;
    @NonNull
    public final OMImpressionType impressionType;
    /**
     * The only nullable field; when it is absent, string concatenation in toString prints the text
     * null.
     */
    @Nullable
    public final String contentUrl;

    public OMAdConfig(@NonNull List<OMAdVerification> verifications,
                      @NonNull OMImpressionType impressionType,
                      @Nullable String contentUrl) {
        this.verifications = verifications;
        this.impressionType = impressionType;
        this.contentUrl = contentUrl;
    }

    @Override
    @NonNull
    public String toString() {
        return "OMAdConfig{" +
                "verifications='" + verifications + '\'' +
                ", impressionType=" + impressionType +
                ", contentURL=" + contentUrl +
                '}';
    }
}
