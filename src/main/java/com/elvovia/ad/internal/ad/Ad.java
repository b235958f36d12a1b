/*
 * Holds one ad as public final fields and offers lookups over its format configurations and
 * tracking beacons. AdBuilder.build creates instances after checking its required fields, and it
 * hands over a precomputed resources list. The constructor itself only assigns; it does not copy
 * or validate anything. findFormatConfig resolves a format name in two steps: name to option id
 * through availableFormats, then option id to configuration through formatConfigs. The three
 * beacon methods read the beacons and beaconEntries lists, either of which may be null, and
 * hasPartialCache combines creative type, player type and partial cache settings.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.ExtraTrackingBeacon;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Ad {
    @NonNull
    public final String adId;
    @NonNull
    public final CreativeType creativeType;
    @NonNull
    public final String campaignKey;
    @NonNull
    public final Long startTimestampMs;
    @NonNull
    public final CcId ccId;

    @Nullable
    public final AdFormat format;
    @NonNull
    public final ViewabilityType viewabilityType;
    @NonNull
    public final Long expiresAtMs;
    /**
     * Filled from the constructor's campaignItems argument; AdBuilder gives its campaignItems
     * field no default, so this is null unless the caller set it.
     */
    @Nullable
    public final List<DeliveryPeriod> deliveryPeriods;

    @NonNull
    public final AdSize adSize;

    @NonNull
    public final Integer movieDurationMs;

    @NonNull
    public final PlayerType playerType;

    @Nullable
    public final AdDuration partialCacheSettings;

    @NonNull
    public final ClickRedirectType redirectType;
    @Nullable
    public final String extraCampaignId;
    @Nullable
    public final String extraCustomRecipeId;
    @Nullable
    public final List<String> extraHtmls;
    @Nullable
    public final List<String> extraUrls;
    public final int extraUseMediaTypes;
    @NonNull
    public final Resource resourceThumbnail;
    /**
     * Receives the constructor's resource1 argument, and tertiaryResource receives resource3,
     * while resource2, resource4 and resource5 keep their names; when non-null, each of the five
     * also appears in resources after the thumbnail.
     */
    @Nullable
    public final Resource primaryResource;
    @Nullable
    public final Resource resource2;
    @Nullable
    public final Resource tertiaryResource;
    @Nullable
    public final Resource resource4;
    @Nullable
    public final Resource resource5;
    @Nullable
    public final String extraLabel;
    @Nullable
    public final Object extraJsonResult;
    @Nullable
    public final String headlineText;
    @Nullable
    public final String descriptionText;
    @Nullable
    public final String callToActionText;
    @Nullable
    public final String promotedByText;
    /**
     * Set from the formatRefs argument; findFormatConfig scans it to turn a format name into the
     * option id used to pick a FormatConfig.
     */
    @NonNull
    public final List<AdOption> availableFormats;
    @NonNull
    public final List<FormatConfig> formatConfigs;
    /**
     * getBeaconEntries filters this list by condition, and getBeaconTypes merges its non-null
     * conditions with those of beacons.
     */
    @Nullable
    public final List<ExtraTrackingBeacon> beaconEntries;
    /**
     * AdBuilder defaults this to 0.5 and visibilityThreshold to 0.90; the two are set from
     * separate constructor arguments.
     */
    public final double ratio;
    // The share of the ad view that must be visible for the movie to play.
    public final double visibilityThreshold;
    @NonNull
    public final Beacon impressionBeacon;
    @NonNull
    public final Beacon viewableImpressionBeacon;
    /**
     * findBeacon searches this in list order, so when two beacons share a condition only the first
     * can be found.
     */
    @Nullable
    public final List<Beacon> beacons;
    @Nullable
    public final ThirdPartyAdFeature thirdPartyConfig;
    @Nullable
    public final String appUrl;
    /**
     * As built by AdBuilder.build: the thumbnail first, then resource1 to resource5 when set, then
     * everything each format configuration references, in configuration order; entries are not
     * deduplicated.
     */
    @NonNull
    public final List<Resource> resources;
    /**
     * How many slots may show ads of the same campaign at the same time.
     */
    public final int maxActiveSlots;
    /**
     * Slots the ad must not be delivered to, and (when not null) the only slots it may be
     * delivered to.
     */
    @Nullable
    public final Collection<String> excludedSlotIds;
    @Nullable
    public final Collection<String> allowedSlotIds;

    /**
     * Every argument is assigned by reference, so lists and collections stay shared with the
     * caller; a list later changed through the builder that made this ad changes here too.
     */
    public Ad(
            @NonNull String adId,
            @NonNull CreativeType creativeType,
            @NonNull String campaignKey,
            @NonNull Long startTimestampMs,
            @NonNull CcId ccId,
            @Nullable AdFormat format,
            @NonNull ViewabilityType viewabilityType,
            @NonNull Long expiresAtMs,
            @Nullable List<DeliveryPeriod> campaignItems,
            double visibilityRatio,
            @NonNull AdSize adSize,
            @NonNull Integer movieDurationMs,
            @NonNull PlayerType playerType,
            @Nullable AdDuration partialCacheSettings,
            @NonNull ClickRedirectType redirectType,
            @NonNull ClickRedirectType shouldRedirectInWebView,
            @Nullable String extraCampaignId,
            @Nullable String extraCustomRecipeId,
            @Nullable List<String> extraHtmls,
            @Nullable List<String> extraUrls,
            int extraUseMediaTypes,
            @NonNull Resource resourceThumbnail,
            @Nullable Resource resource1,
            @Nullable Resource resource2,
            @Nullable Resource resource3,
            @Nullable Resource resource4,
            @Nullable Resource resource5,
            @Nullable String extraLabel,
            @Nullable Object extraJsonResult,
            @Nullable String headlineText,
            @Nullable String descriptionText,
            @Nullable String callToActionText,
            @Nullable String promotedByText,
            @NonNull List<AdOption> formatRefs,
            @NonNull List<FormatConfig> formatConfigs,
            @Nullable List<ExtraTrackingBeacon> beaconEntries,
            double ratio,
            @NonNull Beacon impressionBeacon,
            @NonNull Beacon viewableImpressionBeacon,
            @Nullable List<Beacon> beacons,
            @Nullable ThirdPartyAdFeature thirdParty,
            @Nullable String appUrl,
            @NonNull List<Resource> resources,
            int maxActiveSlots,
            @Nullable Collection<String> excludedSlotIds,
            @Nullable Collection<String> allowedSlotIds) {
        this.adId = adId;
        this.creativeType = creativeType;
        this.campaignKey = campaignKey;
        this.startTimestampMs = startTimestampMs;
        this.ccId = ccId;
        this.format = format;
        this.viewabilityType = viewabilityType;
        this.expiresAtMs = expiresAtMs;
        this.deliveryPeriods = campaignItems;
        this.adSize = adSize;
        // The visibilityRatio argument goes into visibilityThreshold, not into ratio, which is
        // assigned from its own argument further down.
        this.visibilityThreshold = visibilityRatio;
        this.movieDurationMs = movieDurationMs;
        this.playerType = playerType;
        this.partialCacheSettings = partialCacheSettings;

        this.redirectType = redirectType;
        this.extraCampaignId = extraCampaignId;
        this.extraCustomRecipeId = extraCustomRecipeId;
        this.extraHtmls = extraHtmls;
        this.extraUrls = extraUrls;
        this.extraUseMediaTypes = extraUseMediaTypes;
        this.resourceThumbnail = resourceThumbnail;
        this.primaryResource = resource1;
        this.resource2 = resource2;
        this.tertiaryResource = resource3;
        this.resource4 = resource4;
        this.resource5 = resource5;
        this.extraLabel = extraLabel;
        this.extraJsonResult = extraJsonResult;

        this.headlineText = headlineText;
        this.descriptionText = descriptionText;
        this.callToActionText = callToActionText;
        this.promotedByText = promotedByText;
        this.availableFormats = formatRefs;
        this.formatConfigs = formatConfigs;
        this.beaconEntries = beaconEntries;
        this.ratio = ratio;
        this.impressionBeacon = impressionBeacon;
        this.viewableImpressionBeacon = viewableImpressionBeacon;
        this.beacons = beacons;
        this.thirdPartyConfig = thirdParty;
        this.appUrl = appUrl;
        this.resources = resources;
        this.maxActiveSlots = maxActiveSlots;
        this.excludedSlotIds = excludedSlotIds;
        this.allowedSlotIds = allowedSlotIds;
    }

    /*
       To find the formatConfig specified in the ad option with the given name.
     */
    @Nullable
    public static FormatConfig findFormatConfig(
            @Nullable Ad ad, @Nullable String formatName) {
        // A null ad or name yields null instead of throwing, so the result of a failed
        // AdBuilder.build can be passed straight in.
        if (ad == null || formatName == null) {
            return null;
        }
        // The loop does not stop at a match, so when several options share the name the last one's
        // id wins; options ("a", 1) then ("a", 2) give id 2.
        Integer formatId = null;
        for (AdOption adFormat : ad.availableFormats) {
            if (formatName.equals(adFormat.name)) {
                formatId = adFormat.id;
            }
        }
        // With no option of that name there is no configuration, even when formatConfigs is not
        // empty.
        if (formatId == null) {
            return null;
        }
        // The option id is compared with each config's formatId field; the first matching config
        // in list order is returned.
        for (FormatConfig formatConfig : ad.formatConfigs) {
            if (formatId.equals(formatConfig.formatId)) {
                return formatConfig;
            }
        }
        return null;
    }

    /**
     * Returns the first beacon whose condition equals the argument, or null when beacons is null
     * or nothing matches; equals is called on the non-null argument, so a beacon with a null
     * condition never matches.
     */
    @Nullable
    public Beacon findBeacon(@NonNull BeaconCondition condition) {
        if (this.beacons == null) {
            return null;
        }
        for (Beacon beacon : this.beacons) {
            if (condition.equals(beacon.condition)) {
                return beacon;
            }
        }
        return null;
    }

    /**
     * Returns a new set built from the non-null conditions of both beacons and beaconEntries;
     * because it is a HashSet, a condition found in both lists appears once, and an empty set
     * comes back when both lists are null or empty.
     */
    @NonNull
    public Set<BeaconCondition> getBeaconTypes() {
        Set<BeaconCondition> types = new HashSet<>();
        List<Beacon> beacons = this.beacons;
        if (beacons != null) {
            for (Beacon beacon : beacons) {
                if (beacon.condition != null) {
                    types.add(beacon.condition);
                }
            }
        }
        List<ExtraTrackingBeacon> beaconEntries = this.beaconEntries;
        if (beaconEntries != null) {
            for (ExtraTrackingBeacon beaconEntry : beaconEntries) {
                if (beaconEntry.beaconCondition != null) {
                    types.add(beaconEntry.beaconCondition);
                }
            }
        }
        return types;
    }

    /**
     * Matching entries are copied into a fresh list in their original order. When beaconEntries is
     * null, the result is Collections.emptyList(), which cannot be modified, so callers must not
     * add to the returned list.
     */
    @NonNull
    public List<ExtraTrackingBeacon> getBeaconEntries(@NonNull BeaconCondition condition) {
        if (this.beaconEntries == null) {
            return Collections.emptyList();
        }
        List<ExtraTrackingBeacon> entries = new ArrayList<>();
        for (ExtraTrackingBeacon beaconEntry : this.beaconEntries) {
            if (condition.equals(beaconEntry.beaconCondition)) {
                entries.add(beaconEntry);
            }
        }
        return entries;
    }

    /**
     * True only for a movie creative on the partial cache player with its settings set; missing
     * settings alone make this false.
     */
    public boolean hasPartialCache() {
        // With AdBuilder's default FULL_CACHE_PLAYER this stays false until playerType is changed,
        // whatever partialCacheSettings holds.
        return this.creativeType == CreativeType.MOVIE &&
            this.playerType == PlayerType.PARTIAL_CACHE_PLAYER &&
            this.partialCacheSettings != null;
    }
}
