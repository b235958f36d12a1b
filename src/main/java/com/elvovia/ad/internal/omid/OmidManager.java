/*
 * Tracks whether the OMID SDK can be used and turns it on from media config. The constructor picks
 * NO_SDK or INACTIVE depending on reflection availability. onMediaConfigChanged works on the main
 * thread: it stores the config's OMSDK feature and queues a download of the OMID JS library when
 * the URL changed and the library is not cached. When the feature is enabled, it also activates
 * the SDK and creates a partner, ending in ACTIVE or ERROR. reportError logs an error and fires
 * the verification-not-executed tracking beacons with a reason code.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.ad.third_party.OMEventType;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdVerification;
import com.elvovia.ad.internal.ad.third_party.OMTracking;
import com.elvovia.ad.internal.bgtask.OmidJsLibTask;
import com.elvovia.ad.internal.cache.CacheConfigListener;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.OmsdkFeature;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.util.Result;

/**
 * Activates the OMID SDK by reflection once a media config enables it, and keeps the created
 * partner object in partner.
 */
public class OmidManager implements CacheConfigListener, OmidSession.Listener {

    /**
     * The code is the number substituted for [REASON] in tracking URLs, so changing it changes
     * what the beacons report.
     */
    public enum ErrorReason {
        VERIFICATION_RESOURCE_REJECTED(1),
        VERIFICATION_NOT_SUPPORTED(2),
        ERROR_DURING_RESOURCE_LOAD(3);

        public final int code;

        ErrorReason(int code) {
            this.code = code;
        }
    }

    @NonNull public final BeaconSender beaconSender;
    // A lock protecting state.
    @NonNull public final Object lock = new Object();

    @NonNull public final Context context;
    @NonNull public final CacheStorage storage;
    @NonNull public final ErrorReporter errorReporter;
    @NonNull public final Handler mainHandler;

    @NonNull public OmidState state;
    @Nullable public OmsdkFeature omsdkFeature;
    @Nullable public Object partner;

    public OmidManager(
            @NonNull Context context,
            @NonNull CacheStorage storage,
            @NonNull BeaconSender beaconSender,
            @NonNull ErrorReporter errorReporter) {
        this.context = context;
        this.storage = storage;
        this.beaconSender = beaconSender;
        this.errorReporter = errorReporter;
        // mainHandler is bound to the main looper, so config changes are applied on the main
        // thread whichever thread calls the listener.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.omsdkFeature = null;
        this.partner = null;
        if (OmidReflection.isAvailable) {
            this.state = OmidState.INACTIVE;
        } else {
            this.state = OmidState.NO_SDK;
        }
    }

    @Override
    public void onMediaConfigChanged(@NonNull final MediaConfig config) {
        // Runs on the main thread. omsdkFeature and partner are written only here; state is
        // written under the lock.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A config without an OMSDK feature returns early and leaves the previous feature
                // and state unchanged.
                if (config.thirdPartyMediaFeature == null
                        || config.thirdPartyMediaFeature.omsdkFeature == null) {
                    return;
                }
                OmsdkFeature oldOmsdk = omsdkFeature;
                omsdkFeature = config.thirdPartyMediaFeature.omsdkFeature;
                // Load omid script if the url does not match
                if ((oldOmsdk == null
                        || !oldOmsdk.omidJsLibUrl.equals(omsdkFeature.omidJsLibUrl))
                        && storage.getOmidScript(omsdkFeature.omidJsLibUrl) == null) {
                    // Script file is not cached. Load it asynchronously.
                    String omidJsLibUrl = omsdkFeature.omidJsLibUrl;
                    beaconSender.taskQueue.enqueue(
                            new OmidJsLibTask(
                                    omidJsLibUrl,
                                    beaconSender.httpClient,
                                    beaconSender.storage,
                                    beaconSender.errorReporter));
                }
                if (!omsdkFeature.enableOmsdk) {
                    return;
                }
                synchronized (lock) {
                    // Activation runs only from INACTIVE, so NO_SDK, ERROR and ACTIVE skip it, and
                    // a failed activation is not retried by later configs.
                    if (OmidManager.this.state != OmidState.INACTIVE) {
                        return;
                    }
                }
                // The reflective calls run outside the lock, which guards only the reads and
                // writes of state.
                Result activateResult = OmidReflection.invokeMethod(
                        OmidReflection.activateMethod, void.class, null, context);
                // Any failure sets ERROR and reports the detailed message, and partner stays
                // unset.
                if (!activateResult.success) {
                    synchronized (lock) {
                        state = OmidState.ERROR;
                    }
                    errorReporter.reportMessage(activateResult.error.getDetailedMessage());
                    return;
                }
                Result createPartnerResult = OmidReflection.invokeMethod(
                        OmidReflection.createPartnerMethod, OmidReflection.partnerClass, null,
                        "ExampleVendor1", "2.3.20210511");
                if (!createPartnerResult.success) {
                    synchronized (lock) {
                        state = OmidState.ERROR;
                    }
                    errorReporter.reportMessage(createPartnerResult.error.getDetailedMessage());
                    return;
                }

                // partner is written before the locked write of ACTIVE, so a thread that reads
                // ACTIVE under the lock also sees the partner.
                partner = createPartnerResult.value;

                synchronized (lock) {
                    OmidManager.this.state = OmidState.ACTIVE;
                }
            }
        });
    }

    public final void reportError(
            @NonNull ErrorReason errorReason,
            @NonNull OMAdConfig adConfig,
            @NonNull AdException adException) {
        // The message is reported once, then one beacon is sent for each verificationNotExecuted
        // event across all verifications.
        errorReporter.reportMessage(adException.getDetailedMessage());
        for (OMAdVerification verification : adConfig.verifications) {
            for (OMTracking event : verification.events) {
                if (event.eventType != OMEventType.verificationNotExecuted) {
                    continue;
                }
                // For example, VERIFICATION_NOT_SUPPORTED puts 2 in place of [REASON], and a URL
                // without that macro is sent unchanged.
                String url = event.trackingUrl.replace("[REASON]",
                        Integer.toString(errorReason.code));
                beaconSender.sendUrlBeacon(url);
            }
        }
    }
}
