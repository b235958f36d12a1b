/*
 * Holds the objects of one OMID ad session, typed as Object and used through reflection, together
 * with its ad config, error reporter and listener. fireImpression calls the impression method on
 * the ad session object through OmidReflection.
 */
package com.elvovia.ad.internal.omid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.util.Result;

/**
 * An OMID session.
 */
public class OmidSession {

    @NonNull public final Object omidSdk;
    @NonNull public final Object adSession;
    @Nullable public final Object customData;

    @NonNull public final OMAdConfig adConfig;
    @NonNull public final ErrorReporter logger;

    @NonNull public final Listener listener;

    public OmidSession(
            @NonNull Object omidSdk,
            @NonNull Object adSession,
            @Nullable Object customData,
            @NonNull OMAdConfig adConfig,
            @NonNull ErrorReporter logger,
            @NonNull Listener listener) {
        this.omidSdk = omidSdk;
        this.adSession = adSession;
        this.customData = customData;
        this.adConfig = adConfig;
        this.logger = logger;
        this.listener = listener;
    }

    public interface Listener {}

    public final void fireImpression() {
        Result methodResult =
                OmidReflection.invokeMethod(
                        OmidReflection.impressionOccurredMethod, void.class, adSession);
        // A failed reflective call is reported through the logger and not thrown, so the caller
        // cannot tell whether the impression was recorded.
        if (!methodResult.success) {
            logger.reportMessage(methodResult.error.getDetailedMessage());
        }
    }
}
