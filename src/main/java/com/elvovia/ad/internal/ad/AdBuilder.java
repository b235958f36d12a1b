/*
 * Collects an ad's values in mutable public fields and turns them into an Ad through build.
 * Callers assign fields directly, in any order, and then call build. Fields with a default need no
 * assignment, while ten reference fields must be set or build returns null. build also walks every
 * format configuration, gathering each referenced resource into one flat list that becomes
 * Ad.resources. The builder's own list and collection fields are handed to the Ad unchanged, so
 * the builder and every Ad built from it share those objects.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.ExtraTrackingBeacon;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutElement;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenElement;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdBuilder {
    @Nullable
    public String adId;
    /**
     * Defaults to MOVIE; Ad.hasPartialCache also needs playerType set to PARTIAL_CACHE_PLAYER and
     * partialCacheSettings set, and neither is set by default.
     */
    @NonNull
    public CreativeType creativeType = CreativeType.MOVIE;
    @Nullable
    public String campaignKey;
    @Nullable
    public Long startTimestampMs;
    @Nullable
    public CcId ccId;

    @Nullable
    public AdFormat format;

    @NonNull
    public ViewabilityType viewabilityType = ViewabilityType.INSTRUCTURED_BY_SERVER;
    @Nullable
    public Long expiresAtMs;
    /**
     * Passed to Ad.deliveryPeriods; it has no default, so it stays null unless assigned.
     */
    @Nullable
    public List<DeliveryPeriod> campaignItems;

    /**
     * Becomes Ad.visibilityThreshold; build does not check its range.
     */
    public double visibilityRatio = 0.90;
    @Nullable
    public AdSize adSize;

    @Nullable
    public Integer movieDurationMs;
    public PlayerType playerType = PlayerType.FULL_CACHE_PLAYER;
    @Nullable
    public AdDuration partialCacheSettings;

    /**
     * redirectType becomes Ad.redirectType; redirectKind is handed to the Ad constructor as its
     * shouldRedirectInWebView argument.
     */
    @NonNull public ClickRedirectType redirectType = ClickRedirectType.REDIRECT_IN_BROWSER;
    @NonNull public ClickRedirectType redirectKind = ClickRedirectType.REDIRECT_IN_BROWSER;
    @Nullable
    public String extraCampaignId;
    @Nullable
    public String extraCustomRecipeId;
    @Nullable
    public List<String> extraHtmls;
    @Nullable
    public List<String> extraUrls;
    public int extraUseMediaTypes = 1;

    /**
     * Required: build returns null without it, and when set it is always the first entry of
     * Ad.resources.
     */
    @Nullable
    public Resource resourceThumbnail;
    /**
     * resource1 to resource5 are optional; build adds each non-null one to Ad.resources in numeric
     * order, and resource1 and resource3 land in Ad.primaryResource and Ad.tertiaryResource.
     */
    @Nullable
    public Resource resource1;
    @Nullable
    public Resource resource2;
    @Nullable
    public Resource resource3;
    @Nullable
    public Resource resource4;
    @Nullable
    public Resource resource5;
    @Nullable
    public String extraLabel;
    @Nullable
    public Object extraJsonResult;
    @Nullable
    public String headlineText;
    @Nullable
    public String descriptionText;
    @Nullable
    public String callToActionText;
    @Nullable
    public String promotedByText;
    /**
     * Starts as an empty list, as do formatConfigs and beaconEntries; build iterates formatConfigs
     * directly, so that field must not be set to null.
     */
    @NonNull
    public List<AdOption> availableFormats = new ArrayList<>();
    @NonNull
    public List<FormatConfig> formatConfigs = new ArrayList<>();
    @Nullable
    public List<ExtraTrackingBeacon> beaconEntries = new ArrayList<>();
    public double ratio = 0.5;
    /**
     * Required, as is viewableImpressionBeacon; build returns null if either is missing.
     */
    @Nullable
    public Beacon impressionBeacon;
    @Nullable
    public Beacon viewableImpressionBeacon;
    @Nullable
    public List<Beacon> beacons;
    @Nullable
    public ThirdPartyAdFeature thirdParty;
    @Nullable
    public String appUrl;
    /**
     * Passed through unchanged; 1 unless assigned.
     */
    public int maxActiveSlots = 1;
    @Nullable
    public Collection<String> excludedSlotIds;
    @Nullable
    public Collection<String> allowedSlotIds;

    /**
     * Builds the ad together with a flat list of every resource it references. That list is
     * rebuilt from the current fields on each call. Returns null when a required field is missing.
     */
    @Nullable
    public Ad build() {
        // The ten fields tested here are exactly those that the Ad constructor marks non-null and
        // that have no builder default. Any one missing gives null rather than an exception, so
        // callers must test the result before use.
        boolean validated = this.adId != null &&
                this.campaignKey != null &&
                this.startTimestampMs != null &&
                this.ccId != null &&
                this.expiresAtMs != null &&
                this.adSize != null &&
                this.movieDurationMs != null &&
                this.resourceThumbnail != null &&
                this.impressionBeacon != null &&
                this.viewableImpressionBeacon != null;
        if (!validated) {
            return null;
        }

        // A fresh list is made on each call, so each Ad gets its own resources list while its
        // other lists are shared; a thumbnail T plus resource2 R2 with no format configurations
        // gives [T, R2].
        List<Resource> resources = new ArrayList<>();
        resources.add(this.resourceThumbnail);
        if (this.resource1 != null) {
            resources.add(this.resource1);
        }
        if (this.resource2 != null) {
            resources.add(this.resource2);
        }
        if (this.resource3 != null) {
            resources.add(this.resource3);
        }
        if (this.resource4 != null) {
            resources.add(this.resource4);
        }
        if (this.resource5 != null) {
            resources.add(this.resource5);
        }
        // For each config, collection runs in this order: playback-end HTML, legacy trackers, full
        // screen pieces, and last the objects of every custom layout gathered along the way.
        for (FormatConfig formatConfig : this.formatConfigs) {
            /*
               collect the resources in the playback-end HTML
             */
            if (formatConfig.playbackEnd != null && formatConfig.playbackEnd.html != null &&
                    formatConfig.playbackEnd.html.resources != null) {
                resources.addAll(formatConfig.playbackEnd.html.resources);
            }
            /*
               collect the resources in the legacy condition
             */
            if (formatConfig.legacyCondition != null && formatConfig.legacyCondition.trackers != null) {
                resources.addAll(formatConfig.legacyCondition.trackers);
            }
            /*
               collect the resources in the custom layout
             */
            List<CustomLayoutConfig> customLayoutConfigs = new ArrayList<>();
            // customLayoutConfigs is created per configuration, so a configuration's layout
            // objects are appended after its own pieces and before the next configuration's;
            // configs A and B give A's pieces, A's layout objects, B's pieces, B's layout objects.
            if (formatConfig.customLayout != null) {
                customLayoutConfigs.add(formatConfig.customLayout);
            }
            /*
               collect the resources in the full screen custom layout
             */
            if (formatConfig.fullScreen != null) {
                // From here, fullScreen's customLayoutConfig and orientationSpec are dereferenced
                // with no null test, so a full screen configuration must carry both. Every
                // buttonPlacement, placementConfig and text reached must have a clickType, and
                // every movie reached must have its customLayoutConfig.
                FullScreenConfig fullScreen = formatConfig.fullScreen;
                // Each check tests its parent for null before the resource, and it adds the
                // resource only when that is non-null, so an absent branch is simply skipped.
                if (fullScreen.customLayoutConfig.playback != null &&
                        fullScreen.customLayoutConfig.playback.buttonPlacement != null &&
                        fullScreen.customLayoutConfig.playback.buttonPlacement.clickType.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.playback.buttonPlacement.clickType.resource);
                }
                if (fullScreen.customLayoutConfig.playback != null &&
                        fullScreen.customLayoutConfig.playback.movie != null &&
                        fullScreen.customLayoutConfig.playback.movie.customLayoutConfig.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.playback.movie.customLayoutConfig.resource);
                }
                if (fullScreen.customLayoutConfig.playback != null &&
                        fullScreen.customLayoutConfig.playback.placementConfig != null &&
                        fullScreen.customLayoutConfig.playback.placementConfig.clickType.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.playback.placementConfig.clickType.resource);
                }
                if (fullScreen.customLayoutConfig.playback != null &&
                        fullScreen.customLayoutConfig.playback.placementConfig != null &&
                        fullScreen.customLayoutConfig.playback.placementConfig.exitClickType.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.playback.placementConfig.exitClickType.resource);
                }
                if (fullScreen.customLayoutConfig.objectConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.buttonPlacement != null &&
                        fullScreen.customLayoutConfig.objectConfig.buttonPlacement.clickType.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.objectConfig.buttonPlacement.clickType.resource);
                }
                if (fullScreen.customLayoutConfig.objectConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.movie != null &&
                        fullScreen.customLayoutConfig.objectConfig.movie.customLayoutConfig.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.objectConfig.movie.customLayoutConfig.resource);
                }
                if (fullScreen.customLayoutConfig.objectConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.placementConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.placementConfig.clickType.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.objectConfig.placementConfig.clickType.resource);
                }
                if (fullScreen.customLayoutConfig.objectConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.placementConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.placementConfig.exitClickType.resource != null) {
                    resources.add(fullScreen.customLayoutConfig.objectConfig.placementConfig.exitClickType.resource);
                }
                if (fullScreen.customLayoutConfig.objectConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.image != null) {
                    resources.add(fullScreen.customLayoutConfig.objectConfig.image);
                }
                if (fullScreen.customLayoutConfig.objectConfig != null &&
                        fullScreen.customLayoutConfig.objectConfig.textImage != null) {
                    resources.add(fullScreen.customLayoutConfig.objectConfig.textImage);
                }
                // objectConfig.customLayout is queued without a null test and its objects list is
                // iterated below, so it must be non-null whenever objectConfig is set;
                // textCustomLayout is optional.
                if (fullScreen.customLayoutConfig.objectConfig != null) {
                    customLayoutConfigs.add(fullScreen.customLayoutConfig.objectConfig.customLayout);
                    if (fullScreen.customLayoutConfig.objectConfig.textCustomLayout != null) {
                        customLayoutConfigs.add(fullScreen.customLayoutConfig.objectConfig.textCustomLayout);
                    }
                }
                if (fullScreen.orientationSpec.settings != null &&
                        fullScreen.orientationSpec.settings.text != null &&
                        fullScreen.orientationSpec.settings.text.clickType.resource != null) {
                    resources.add(fullScreen.orientationSpec.settings.text.clickType.resource);
                }
                if (fullScreen.orientationSpec.settings != null &&
                        fullScreen.orientationSpec.settings.movie != null &&
                        fullScreen.orientationSpec.settings.movie.customLayoutConfig.resource != null) {
                    resources.add(fullScreen.orientationSpec.settings.movie.customLayoutConfig.resource);
                }
                if (fullScreen.orientationSpec.settings != null &&
                        fullScreen.orientationSpec.settings.image != null) {
                    resources.add(fullScreen.orientationSpec.settings.image);
                }
                if (fullScreen.orientationSpec.settings != null &&
                        fullScreen.orientationSpec.settings.elements != null) {
                    // Every element contributes exactly one entry, its content's resource, so
                    // elementContent must be non-null for each element.
                    for (FullScreenElement elem : fullScreen.orientationSpec.settings.elements) {
                        resources.add(elem.elementContent.resource);
                    }
                }
                if (fullScreen.orientationSpec.orientation != null &&
                        fullScreen.orientationSpec.orientation.placementConfig != null &&
                        fullScreen.orientationSpec.orientation.placementConfig.clickType.resource != null) {
                    resources.add(fullScreen.orientationSpec.orientation.placementConfig.clickType.resource);
                }
                if (fullScreen.orientationSpec.orientation != null &&
                        fullScreen.orientationSpec.orientation.movie != null &&
                        fullScreen.orientationSpec.orientation.movie.customLayoutConfig.resource != null) {
                    resources.add(fullScreen.orientationSpec.orientation.movie.customLayoutConfig.resource);
                }
                if (fullScreen.orientationSpec.orientation != null &&
                        fullScreen.orientationSpec.orientation.image != null) {
                    resources.add(fullScreen.orientationSpec.orientation.image);
                }
                if (fullScreen.orientationSpec.orientation != null &&
                        fullScreen.orientationSpec.orientation.textImage != null) {
                    resources.add(fullScreen.orientationSpec.orientation.textImage);
                }
                if (fullScreen.orientationSpec.orientation != null &&
                        fullScreen.orientationSpec.orientation.textCustomLayout != null) {
                    resources.add(fullScreen.orientationSpec.orientation.textCustomLayout);
                }
                // orientation.customLayout is likewise queued unconditionally and must be non-null
                // whenever orientation is set; objectCustomLayout is queued only when present.
                if (fullScreen.orientationSpec.orientation != null) {
                    customLayoutConfigs.add(fullScreen.orientationSpec.orientation.customLayout);
                    if (fullScreen.orientationSpec.orientation.objectCustomLayout != null) {
                        customLayoutConfigs.add(fullScreen.orientationSpec.orientation.objectCustomLayout);
                    }
                }
            }
            // Each gathered layout must have a non-null objects list. One object can contribute
            // several resources: its image, all animated frames, HTML resources, both split
            // images, and the images of an image list.
            for (CustomLayoutConfig customLayoutConfig : customLayoutConfigs) {
                // The objects of each layout are visited in list order, and within one object the
                // image, animated frames, HTML resources, split images and image list follow in
                // that order.
                for (CustomLayoutElement object : customLayoutConfig.objects) {
                    if (object.object.image != null) {
                        resources.add(object.object.image);
                    }
                    if (object.object.animatedImage != null) {
                        // animatedImage.images must be non-null; all its frames are appended in
                        // order.
                        resources.addAll(object.object.animatedImage.images);
                    }
                    if (object.object.html != null &&
                            object.object.html.resources != null) {
                        resources.addAll(object.object.html.resources);
                    }
                    if (object.object.splitImage != null) {
                        // A split image always adds two entries, base then progress, so its
                        // baseImage and progressImage are expected to be set.
                        resources.add(object.object.splitImage.baseImage);
                        resources.add(object.object.splitImage.progressImage);
                    }
                    if (object.object.imageList != null) {
                        // imageList.images must be non-null; every image in it is appended.
                        resources.addAll(object.object.imageList.images);
                    }
                }
            }
        }
        // Arguments follow the constructor's positional order. visibilityRatio sits just before
        // adSize, and redirectKind fills the shouldRedirectInWebView slot right after
        // redirectType. The fresh resources list comes just before maxActiveSlots. Swapping two
        // neighbours of the same type here would still compile but would fill the wrong fields.
        return new Ad(
                this.adId,
                this.creativeType,
                this.campaignKey,
                this.startTimestampMs,
                this.ccId,
                this.format,
                this.viewabilityType,
                this.expiresAtMs,
                this.campaignItems,
                this.visibilityRatio,
                this.adSize,
                this.movieDurationMs,
                this.playerType,
                this.partialCacheSettings,
                this.redirectType,
                this.redirectKind,
                this.extraCampaignId,
                this.extraCustomRecipeId,
                this.extraHtmls,
                this.extraUrls,
                this.extraUseMediaTypes,
                this.resourceThumbnail,
                this.resource1,
                this.resource2,
                this.resource3,
                this.resource4,
                this.resource5,
                this.extraLabel,
                this.extraJsonResult,
                this.headlineText,
                this.descriptionText,
                this.callToActionText,
                this.promotedByText,
                this.availableFormats,
                this.formatConfigs,
                this.beaconEntries,
                this.ratio,
                this.impressionBeacon,
                this.viewableImpressionBeacon,
                this.beacons,
                this.thirdParty,
                this.appUrl,
                resources,
                this.maxActiveSlots,
                this.excludedSlotIds,
                this.allowedSlotIds);
    }
}
