/*
 * Builds the objects that carry an ad request through loading. createAdRequest gives a request a
 * random id. loadAdContext then reads one cache snapshot, rates every cached ad for the request's
 * slot, and checks the media config for a matching deliverable slot. The rating covers start time,
 * slot score, readiness of the ad's cached files and the validator's verdict. createAdContext
 * takes a chosen ActiveSlot and that load result, tries to set up an OMID measurement session
 * through reflection, and pins the ad's resource files in a new cache entry. OMID failures leave
 * the session null without failing the result.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ReadinessLevel;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdScore;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdVerification;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;
import com.elvovia.ad.internal.cache.CacheCleaner;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.OmsdkFeature;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.omid.OmidManager;
import com.elvovia.ad.internal.omid.OmidManager.ErrorReason;
import com.elvovia.ad.internal.omid.OmidReflection;
import com.elvovia.ad.internal.omid.OmidSession;
import com.elvovia.ad.internal.omid.OmidState;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.util.AppUtil;
import com.elvovia.ad.internal.util.Result;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps no per-request state of its own, so calls share only the injected collaborators;
 * createAdContext needs an AdLoadResult produced by loadAdContext.
 */
public class AdContextFactory {
    @NonNull
    public final FiveAdConfig adConfig;
    @NonNull
    public final StateHolder cacheManager;
    @NonNull
    public final CacheStorage storage;
    @NonNull
    public final OmidManager omidManager;
    @NonNull
    public final CacheCleaner contextCache;
    @NonNull
    public final AppUtil utils;

    public AdContextFactory(@NonNull FiveAdConfig adConfig, @NonNull StateHolder cacheManager,
                            @NonNull CacheStorage storage,
                            @NonNull OmidManager omidManager, @NonNull CacheCleaner contextCache,
                            @NonNull AppUtil utils) {
        this.adConfig = adConfig;
        this.cacheManager = cacheManager;
        this.storage = storage;
        this.omidManager = omidManager;
        this.contextCache = contextCache;
        this.utils = utils;
    }

    @NonNull
    public AdContext createAdRequest(@NonNull String slotId, @NonNull FiveAdFormat format,
                                     boolean nativeApi, boolean closeable) {
        // A fresh random UUID gives every request its own context id, even when slot id and format
        // repeat.
        String contextId = UUID.randomUUID().toString();
        return new AdContext(contextId, adConfig.appId, slotId, format, nativeApi, closeable);
    }

    /**
     * The ad list is built before any configuration check, so every ad in the bundle is rated even
     * when the result ends as an error. Errors come only from a null media config, no matching
     * deliverable slot, or a native API request on a slot that does not allow it.
     */
    @NonNull
    public Result<AdLoadResult> loadAdContext(@NonNull AdContext request, @NonNull AdValidator validator) {
        // Taken once so every validator call and the returned AdLoadResult see the same current
        // time.
        long furthestTime = System.currentTimeMillis();
        // Both the bundle and the media config are read from this one snapshot object rather than
        // fetched again later.
        CacheSnapshot cacheSnapshot = cacheManager.getState();
        AdBundle adBundle = cacheSnapshot.bundle;

        ArrayList<AdEntry> ads = new ArrayList<>();
        for (Ad ad : adBundle.ads) {
            // An ad with no recorded time gets start time 0.
            long startTime = 0;
            Long adTimestamp = adBundle.nextPlayableTimes.get(ad.ccId);
            if (adTimestamp != null) {
                startTime = adTimestamp;
            }

            // determine this ad's score
            int slotScore = 1;
            // slotScore stays 1 when the bundle has no score list for this slot. Once a list
            // exists it drops to 0 and is replaced only by a matching ccId entry. For example, a
            // list holding only other ccIds gives 0, and an entry for this ad with score 7 gives
            // 7.
            Map<String, List<AdScore>> scoresBySlot = adBundle.scoresBySlot;
            if (scoresBySlot != null && scoresBySlot.get(request.slotId) != null) {
                slotScore = 0;
                for (AdScore adScore : adBundle.scoresBySlot.get(request.slotId)) {
                    if (adScore.ccId.equals(ad.ccId)) {
                        slotScore = adScore.score;
                        // The first entry with a matching ccId decides; later duplicates are
                        // ignored.
                        break;
                    }
                }
            }

            // The primary resource is looked up on its own because its readiness rules differ from
            // the other resources.
            LocalCacheFile primaryResource = storage.getCacheEntry(ad.primaryResource);
            ArrayList<LocalCacheFile> other = new ArrayList<>();
            for (Resource resource : ad.resources) {
                // Compared by reference, so only the exact primary Resource object is skipped and
                // an equal but distinct one is still checked.
                if (ad.primaryResource == resource) {
                    continue;
                }
                other.add(storage.getCacheEntry(resource));
            }

            // Readiness starts at COMPLETE. Any unreadable secondary resource makes it NEVER, and
            // only when all of them are readable does the primary file decide between COMPLETE,
            // ENOUGH and INSUFFICIENT.
            ReadinessLevel readiness = ReadinessLevel.COMPLETE;
            for (LocalCacheFile otherResource : other) {
                if (!otherResource.isReadable()) {
                    readiness = ReadinessLevel.NEVER;
                    break;
                }
            }
            if (readiness == ReadinessLevel.COMPLETE) {
                if (!primaryResource.isReadable()) {
                    // check if we can play based on partial cache
                    if (ad.creativeType == CreativeType.MOVIE && ad.playerType == PlayerType.PARTIAL_CACHE_PLAYER &&
                            ad.partialCacheSettings != null) {
                        // For example, with requiredCacheSize of 500000 and 600000 bytes
                        // downloaded, the result is ENOUGH. A failed size read counts as
                        // INSUFFICIENT.
                        Result<Integer> downloadedBytesResult = primaryResource.getDownloadedFileSize();
                        if (
                                downloadedBytesResult.success && downloadedBytesResult.value >= ad.partialCacheSettings.requiredCacheSize) {
                            readiness = ReadinessLevel.ENOUGH;
                        } else {
                            readiness = ReadinessLevel.INSUFFICIENT;
                        }
                    } else {
                        // Any unreadable primary that is not a partial-cache movie with settings
                        // cannot play at all.
                        readiness = ReadinessLevel.INSUFFICIENT;
                    }
                } // else : COMPLETE
            } // else : NEVER

            // canShow is stored, not used as a filter, so ads the validator rejects still appear
            // in the list.
            boolean canShow = validator.canShow(ad, request.slotId, request.format, readiness,
                    furthestTime);
            ads.add(new AdEntry(ad, startTime, slotScore, canShow, readiness));
        }

        MediaConfig mediaConfig = cacheSnapshot.mediaConfig;
        // Checked only after the loop, so a missing config still costs a full pass over the
        // bundle.
        if (mediaConfig == null) {
            return Result.ofError(
                    new AdException(ErrorCode.EMPTY_MEDIA_CONFIG, "media config is empty"));
        }
        // the last slot config matching both format and slot id wins
        SlotConfig deliverableSlot = null;
        for (SlotConfig slotConfig : mediaConfig.deliverableSlots) {
            if (slotConfig.formats.contains(request.format) && slotConfig.slotId.equals(request.slotId)) {
                deliverableSlot = slotConfig;
            }
        }
        // No slot config with both the requested format and slot id.
        if (deliverableSlot == null) {
            return Result.ofError(new AdException(ErrorCode.BAD_SLOT_ID,
                    "config for slot id " + request.slotId + " is not found"));
        }
        // A native API request fails here only when the matched slot forbids it; non-native
        // requests skip this check.
        if (request.nativeApi && !deliverableSlot.nativeApiAllowed) {
            return Result.ofError(new AdException(ErrorCode.LOAD_AD_ERROR_NATIVE_API_IS_NOT_ALLOWED));
        }
        // getSdkInfo is called on every load, so the OMID version and state reflect the moment of
        // loading.
        return Result.ofValue(new AdLoadResult(request, cacheSnapshot.mediaConfig,
                deliverableSlot, cacheSnapshot, ads, getSdkInfo(), furthestTime));
    }

    /**
     * The OMID part runs in a labeled block. A missing OM config or a disabled OMSDK exits
     * silently; every later failure is reported through omidManager before breaking out, with
     * omidSession still null. The load goes on either way. Only a missing format config turns the
     * result into an error.
     */
    @NonNull
    public Result<LoadedAd> createAdContext(@NonNull ActiveSlot context,
                                            @NonNull AdLoadResult adLoadResult, boolean preload) {
        Ad ad = context.ad;
        OmidSession omidSession = null;
        omidSetup:
        {
            ThirdPartyAdFeature thirdPartyFeature = ad.thirdPartyConfig;
            if (thirdPartyFeature == null || thirdPartyFeature.omAdConfig == null) {
                break omidSetup;
            }
            OMAdConfig omAdConfig = thirdPartyFeature.omAdConfig;
            OmsdkFeature omsdkFeature = omidManager.omsdkFeature;
            if (omsdkFeature == null || !omsdkFeature.enableOmsdk) {
                break omidSetup;
            }
            // Without the OMID classes there is nothing to call through reflection, so the session
            // is given up at once.
            if (!OmidReflection.isAvailable) {
                omidManager.reportError(ErrorReason.VERIFICATION_NOT_SUPPORTED, omAdConfig,
                        new AdException(ErrorCode.OMID_SDK_NOT_FOUND));
                break omidSetup;
            }
            OmidState omidState;
            // The state is read under lock, matching the read in getSdkInfo.
            synchronized (omidManager.lock) {
                omidState = omidManager.state;
            }
            if (omidState != OmidState.ACTIVE) {
                omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig,
                        new AdException(ErrorCode.OMID_SDK_IS_NOT_ACTIVE));
                break omidSetup;
            }
            // The script is looked up by the feature's library URL; null means no stored copy
            // exists.
            String omidJs = omidManager.storage.getOmidScript(omidManager.omsdkFeature.omidJsLibUrl);
            if (omidJs == null) {
                omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig,
                        new AdException(ErrorCode.OMID_JS_LIB_NOT_FOUND));
                break omidSetup;
            }
            Object partner = omidManager.partner;
            if (partner == null) {
                omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig,
                        new AdException(ErrorCode.OMID_PARTNER_OBJECT_NOT_FOUND));
                break omidSetup;
            }

            // Each verification becomes one script resource. A single malformed URL or failed
            // creation abandons the whole session rather than skipping that verification.
            ArrayList<Object> scriptResources = new ArrayList<>();
            for (OMAdVerification verification : omAdConfig.verifications) {
                URL url;
                try {
                    url = new URL(verification.javaScriptResourceUrl);
                } catch (MalformedURLException e) {
                    omidManager.reportError(ErrorReason.VERIFICATION_RESOURCE_REJECTED, omAdConfig,
                            new AdException(ErrorCode.OMID_VERIFICATION_URL_IS_MALFORMED, e));
                    break omidSetup;
                }
                Result<?> resourceResult;
                // The parameterized resource is created only when both vendorKey and
                // verificationParam are non-null; otherwise only the URL is passed.
                if (verification.vendorKey != null && verification.verificationParam != null) {
                    resourceResult = OmidReflection.invokeMethod(OmidReflection.createVerificationScriptResourceWithParametersMethod,
                            OmidReflection.verificationScriptResourceClass, null,
                            new Object[]{verification.vendorKey, url, verification.verificationParam});
                } else {
                    resourceResult = OmidReflection.invokeMethod(OmidReflection.createVerificationScriptResourceWithoutParametersMethod,
                            OmidReflection.verificationScriptResourceClass, null, new Object[]{url});
                }
                if (!resourceResult.success) {
                    omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig, resourceResult.error);
                    break omidSetup;
                }
                scriptResources.add(resourceResult.value);
            }

            // The session context combines the partner, the script text, all collected script
            // resources and the ad's content URL.
            Result<?> sessionContextResult = OmidReflection.invokeMethod(OmidReflection.createNativeAdSessionContextMethod,
                    OmidReflection.adSessionContextClass, null,
                    new Object[]{partner, omidJs, scriptResources, omAdConfig.contentUrl, null});
            if (!sessionContextResult.success) {
                omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig, sessionContextResult.error);
                break omidSetup;
            }
            Object adSessionContext = sessionContextResult.value;

            Object impressionType;
            // Matching on ordinal ties this mapping to the declaration order of the impression
            // type enum. Only ordinals 4, 5 and 7 are mapped; any other value reports
            // VERIFICATION_NOT_SUPPORTED and ends setup.
            switch (omAdConfig.impressionType.ordinal()) {
                case 4:
                    impressionType = OmidReflection.onePixelImpressionType;
                    break;
                case 5:
                    impressionType = OmidReflection.viewableImpressionType;
                    break;
                case 7:
                    impressionType = OmidReflection.otherImpressionType;
                    break;
                default:
                    omidManager.reportError(ErrorReason.VERIFICATION_NOT_SUPPORTED, omAdConfig,
                            new AdException(ErrorCode.OMID_UNSUPPORTED_IMPRESSION_TYPE));
                    break omidSetup;
            }

            Result<?> configurationResult;
            // Also keyed on ordinal. Ordinal 1 gets the video creative type with native owners for
            // both roles; ordinal 2 gets the native display type with the second owner set to
            // none. Any other value ends setup.
            switch (ad.creativeType.ordinal()) {
                case 1:
                    configurationResult = OmidReflection.createAdSessionConfiguration(
                            OmidReflection.videoCreativeType, impressionType,
                            OmidReflection.nativeOwner, OmidReflection.nativeOwner, false);
                    break;
                case 2:
                    configurationResult = OmidReflection.createAdSessionConfiguration(
                            OmidReflection.nativeDisplayCreativeType, impressionType,
                            OmidReflection.nativeOwner, OmidReflection.noneOwner, false);
                    break;
                default:
                    omidManager.reportError(ErrorReason.VERIFICATION_NOT_SUPPORTED, omAdConfig,
                            new AdException(ErrorCode.OMID_UNSUPPORTED_CREATIVE_TYPE));
                    break omidSetup;
            }
            if (!configurationResult.success) {
                omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig, configurationResult.error);
                break omidSetup;
            }

            Result<?> adSessionResult = OmidReflection.invokeMethod(OmidReflection.createAdSessionMethod,
                    OmidReflection.adSessionClass, null,
                    new Object[]{configurationResult.value, adSessionContext});
            if (!adSessionResult.success) {
                omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig, adSessionResult.error);
                break omidSetup;
            }
            Object adSession = adSessionResult.value;

            Result<?> adEventsResult = OmidReflection.invokeMethod(OmidReflection.createAdEventsMethod,
                    OmidReflection.adEventsClass, null, new Object[]{adSession});
            if (!adEventsResult.success) {
                omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig, adEventsResult.error);
                break omidSetup;
            }
            Object adEvents = adEventsResult.value;

            // Media events are created only for MOVIE creatives; other creatives keep mediaEvents
            // null.
            Object mediaEvents = null;
            if (ad.creativeType == CreativeType.MOVIE) {
                Result<?> mediaEventsResult = OmidReflection.invokeMethod(OmidReflection.createMediaEventsMethod,
                        OmidReflection.mediaEventsClass, null, new Object[]{adSession});
                if (!mediaEventsResult.success) {
                    omidManager.reportError(ErrorReason.ERROR_DURING_RESOURCE_LOAD, omAdConfig,
                            mediaEventsResult.error);
                    break omidSetup;
                }
                mediaEvents = mediaEventsResult.value;
            }
            // Reached only when every step above succeeded.
            omidSession = new OmidSession(adSession, adEvents, mediaEvents, omAdConfig,
                    omidManager.errorReporter, omidManager);
        }

        // Looked up with the request's slot id. Its absence fails the whole result even when an
        // OMID session was already built.
        FormatConfig baseConfig = Ad.findFormatConfig(context.ad, adLoadResult.adContext.slotId);
        if (baseConfig == null) {
            return Result.ofError(
                    new AdException(ErrorCode.LOAD_AD_ERROR_FAIL_TO_GET_CONFIG_FROM_AD_TOKEN));
        }
        List<Resource> resources = context.ad.resources;
        CacheEntry idleContextCache;
        // contextCache's monitor is held while the storage's lock is taken inside it.
        synchronized (contextCache) {
            CacheStorage cacheStorage = contextCache.storage;
            HashMap<Resource, LocalCacheFile> resourceFiles;
            synchronized (cacheStorage.lock) {
                resourceFiles = new HashMap<>();
                for (Resource resource : resources) {
                    // Unlike loadAdContext, this includes the primary resource and creates missing
                    // entries instead of only reading them.
                    resourceFiles.put(resource, cacheStorage.getOrCreateCacheEntry(resource));
                }
            }
            idleContextCache = new CacheEntry(resourceFiles);
            // A weak reference lets the cleaner track this entry without keeping it alive once the
            // LoadedAd is gone.
            contextCache.entries.references.add(new WeakReference<>(idleContextCache));
        }
        return Result.ofValue(
                new LoadedAd(context, adLoadResult.mediaConfig, adLoadResult.slotConfig, baseConfig,
                        adLoadResult.adContext, idleContextCache, omidSession, preload));
    }

    /**
     * The version is null when the reflective call fails. The state is read under the manager's
     * lock like the other reads of it.
     */
    public final SdkInfo getSdkInfo() {
        Result<?> result = OmidReflection.invokeMethod(OmidReflection.getVersionMethod, String.class, null,
                new Object[0]);
        String omidVersion = null;
        if (result.success) {
            omidVersion = (String) result.value;
        }
        OmidState omidState;
        synchronized (this.omidManager.lock) {
            omidState = this.omidManager.state;
        }
        return new SdkInfo(
                omidVersion,
                omidState,
                "ExamplePartner1");
    }
}
