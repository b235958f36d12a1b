/*
 * Converts org.json trees from the ad server into the ad model, with one static reader per model
 * type that calls the readers of its nested objects. parseAdList and parseAd are the entry points,
 * and toJson goes the other way for a CcId, writing the keys that ccId reads back. The readers
 * share four helpers: str and list for optional values, requiredList for arrays that must be
 * present, and enumValue for enums given by name or number. Nothing is kept between calls. Any
 * JSONException, whether from a missing required key or an unknown enum value, aborts the whole
 * parse and leaves no partial result.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdBuilder;
import com.elvovia.ad.internal.ad.AdDuration;
import com.elvovia.ad.internal.ad.AdFormat;
import com.elvovia.ad.internal.ad.AdOption;
import com.elvovia.ad.internal.ad.AdScore;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.CachedAdOperation;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad.ClickRedirectType;
import com.elvovia.ad.internal.ad.DeliveryPeriod;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.ViewabilityType;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconClockType;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;
import com.elvovia.ad.internal.ad.beacon.BeaconTrigger;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.beacon.ExtraTrackingBeacon;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutClick;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutCondition;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutElement;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObject;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectAction;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectAnimatedImage;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectCountCircle;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectImageList;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectMovie;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectMovieCropConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectSplitImage;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectText;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectType;
import com.elvovia.ad.internal.ad.custom_layout.Gravity;
import com.elvovia.ad.internal.ad.custom_layout.ObstructionPurpose;
import com.elvovia.ad.internal.ad.custom_layout.PlaybackCondition;
import com.elvovia.ad.internal.ad.custom_layout.SoundCondition;
import com.elvovia.ad.internal.ad.custom_layout.TimeRange;
import com.elvovia.ad.internal.ad.custom_layout.TimeRangeType;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfigBeacons;
import com.elvovia.ad.internal.ad.format_config.FormatConfigLayout;
import com.elvovia.ad.internal.ad.format_config.LayoutButtonType;
import com.elvovia.ad.internal.ad.format_config.OmidMode;
import com.elvovia.ad.internal.ad.format_config.OverlayConfig;
import com.elvovia.ad.internal.ad.format_config.ReplayType;
import com.elvovia.ad.internal.ad.fullscreen.BlankSpaceClickType;
import com.elvovia.ad.internal.ad.fullscreen.ButtonColors;
import com.elvovia.ad.internal.ad.fullscreen.ButtonPlacementConfig;
import com.elvovia.ad.internal.ad.fullscreen.ControlType;
import com.elvovia.ad.internal.ad.fullscreen.ElementContent;
import com.elvovia.ad.internal.ad.fullscreen.ElementDisplayType;
import com.elvovia.ad.internal.ad.fullscreen.ElementKind;
import com.elvovia.ad.internal.ad.fullscreen.ElementPosition;
import com.elvovia.ad.internal.ad.fullscreen.ElementRect;
import com.elvovia.ad.internal.ad.fullscreen.ExitFullScreenMode;
import com.elvovia.ad.internal.ad.fullscreen.ExitTriggerType;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenAd;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenButtonType;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfigs;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenContentType;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenElement;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenObjectConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenOptions;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenSettings;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenSpec;
import com.elvovia.ad.internal.ad.fullscreen.OrientationSettings;
import com.elvovia.ad.internal.ad.fullscreen.OrientationType;
import com.elvovia.ad.internal.ad.fullscreen.PlacementConfig;
import com.elvovia.ad.internal.ad.fullscreen.PlaybackFullScreenSettings;
import com.elvovia.ad.internal.ad.fullscreen.ProgressConfig;
import com.elvovia.ad.internal.ad.fullscreen.ScreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.ToggleConfig;
import com.elvovia.ad.internal.ad.fullscreen.ToggleMode;
import com.elvovia.ad.internal.ad.fullscreen.VideoClickType;
import com.elvovia.ad.internal.ad.fullscreen.VideoControlType;
import com.elvovia.ad.internal.ad.legacy_config.ButtonDisplayConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonPosition;
import com.elvovia.ad.internal.ad.legacy_config.ClickConfig;
import com.elvovia.ad.internal.ad.legacy_config.DialogConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyAdConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyObjectConfig;
import com.elvovia.ad.internal.ad.legacy_config.PositionConfig;
import com.elvovia.ad.internal.ad.legacy_config.ShowButtonType;
import com.elvovia.ad.internal.ad.third_party.MoatAdConfig;
import com.elvovia.ad.internal.ad.third_party.MoatAdId;
import com.elvovia.ad.internal.ad.third_party.MoatTrackingStartTiming;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdVerification;
import com.elvovia.ad.internal.ad.third_party.OMEventType;
import com.elvovia.ad.internal.ad.third_party.OMImpressionType;
import com.elvovia.ad.internal.ad.third_party.OMTracking;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MoatMediaConfig;
import com.elvovia.ad.internal.media_config.OmsdkFeature;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.media_config.ThirdPartyMediaFeature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the ad server's JSON (README, "Ad list and ad check format") into the ad model. Each
 * object's keys are the names of the model's fields (or constructor parameters); an enum is given
 * by its constant name or by its number (its code where it has one, else its position). A key
 * that is left out leaves a nullable field null and a default as it is.
 */
public class AdListParser {

    /**
     * Element reader for requiredList and list. It receives the array and an index so that it can
     * choose getString, getInt, get or getJSONObject itself, which lets method references such as
     * JSONArray::getString fit it directly.
     */
    interface ItemParser<T> {
        T parse(JSONArray array, int index) throws JSONException;
    }

    /**
     * {"ads": [..], "adsByTag": {slotId: [{"ccId", "score"}]}, "mediaConfig": {..},
     * "adGroups": [{"operationType", "ccId", "nextPlayableTimestampMs"}]}
     */
    @NonNull
    public static AdListResponse parseAdList(@NonNull JSONObject o) throws JSONException {
        // adsByTag stays null when the key is absent, which differs from an empty map when the key
        // holds an empty object.
        Map<String, List<AdScore>> adsByTag = null;
        JSONObject byTag = o.optJSONObject("adsByTag");
        if (byTag != null) {
            adsByTag = new HashMap<>();
            // Each key is a slot id, and its value must be an array of {ccId, score} objects,
            // otherwise requiredList throws and the whole answer is rejected.
            for (Iterator<String> keys = byTag.keys(); keys.hasNext(); ) {
                String slotId = keys.next();
                adsByTag.put(slotId, requiredList(byTag, slotId, (a, i) -> adScore(a.getJSONObject(i))));
            }
        }
        // Unlike adsByTag, a missing ads or adGroups key becomes an empty list, so
        // nextPlayableTimes and other readers can iterate without a null check.
        List<Ad> ads = o.has("ads") ? requiredList(o, "ads", (a, i) -> parseAd(a.getJSONObject(i))) : new ArrayList<Ad>();
        List<CachedAdOperation> ops = o.has("adGroups")
                ? requiredList(o, "adGroups", (a, i) -> cachedAdOperation(a.getJSONObject(i)))
                : new ArrayList<CachedAdOperation>();
        // mediaConfig is the one required top-level key: getJSONObject throws when it is missing,
        // and no AdListResponse is built.
        return new AdListResponse(ads, adsByTag, mediaConfig(o.getJSONObject("mediaConfig")), ops);
    }

    /**
     * The next playable times that the answer's SET_NEXT_PLAYABLE_TIMESTAMP_MS operations give.
     */
    @NonNull
    public static Map<CcId, Long> nextPlayableTimes(@NonNull AdListResponse answer) {
        // Example: operations [SET(A, 5000), SET(A, 9000), SET(B, no timestamp)] give {A: 9000}. A
        // later entry for an equal CcId replaces an earlier one, and an operation of another type
        // or without a timestamp is skipped. An answer with no operations gives an empty map.
        Map<CcId, Long> times = new HashMap<>();
        for (CachedAdOperation op : answer.adGroups) {
            if (op.operationType == CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS
                    && op.nextPlayableTimestampMs != null) {
                times.put(op.ccId, op.nextPlayableTimestampMs);
            }
        }
        return times;
    }

    /**
     * One ad, through AdBuilder; an ad that lacks a field AdBuilder requires is an error.
     */
    @NonNull
    public static Ad parseAd(@NonNull JSONObject o) throws JSONException {
        // Every key is optional at this stage; which fields an ad must have is decided by build,
        // not by this method.
        AdBuilder b = new AdBuilder();
        if (o.has("adId")) b.adId = o.getString("adId");
        // Enum keys go through enumValue, so both a constant name and its number are accepted, and
        // an explicit JSON null leaves the field null.
        if (o.has("creativeType")) b.creativeType = enumValue(CreativeType.class, o.get("creativeType"));
        if (o.has("campaignKey")) b.campaignKey = o.getString("campaignKey");
        if (o.has("startTimestampMs")) b.startTimestampMs = o.getLong("startTimestampMs");
        if (o.has("ccId")) b.ccId = ccId(o.getJSONObject("ccId"));
        if (o.has("format")) b.format = enumValue(AdFormat.class, o.get("format"));
        if (o.has("viewabilityType")) b.viewabilityType = enumValue(ViewabilityType.class, o.get("viewabilityType"));
        if (o.has("durationMs")) b.expiresAtMs = o.getLong("durationMs");
        // After has() succeeds, list keys use requiredList, so a key that holds a non-array value
        // is an error rather than being ignored.
        if (o.has("campaignItems")) b.campaignItems = requiredList(o, "campaignItems", (a, i) -> deliveryPeriod(a.getJSONObject(i)));
        // optDouble falls back to 0 when the value is present but not numeric, so a malformed
        // ratio reads as 0 instead of failing. ratio and the optInt keys below behave the same
        // way.
        if (o.has("visibilityRatio")) b.visibilityRatio = o.optDouble("visibilityRatio", 0);
        if (o.has("adSize")) b.adSize = adSize(o.getJSONObject("adSize"));
        if (o.has("version")) b.movieDurationMs = o.getInt("version");
        if (o.has("playerType")) b.playerType = enumValue(PlayerType.class, o.get("playerType"));
        if (o.has("pageType")) b.partialCacheSettings = adDuration(o.getJSONObject("pageType"));
        if (o.has("redirectType")) b.redirectType = enumValue(ClickRedirectType.class, o.get("redirectType"));
        if (o.has("redirectKind")) b.redirectKind = enumValue(ClickRedirectType.class, o.get("redirectKind"));
        if (o.has("extraCampaignId")) b.extraCampaignId = o.getString("extraCampaignId");
        if (o.has("extraCustomRecipeId")) b.extraCustomRecipeId = o.getString("extraCustomRecipeId");
        // String lists are read item by item with JSONArray::getString.
        if (o.has("extraHtmls")) b.extraHtmls = requiredList(o, "extraHtmls", JSONArray::getString);
        if (o.has("extraUrls")) b.extraUrls = requiredList(o, "extraUrls", JSONArray::getString);
        if (o.has("extraUseMediaTypes")) b.extraUseMediaTypes = o.optInt("extraUseMediaTypes");
        // Each resource slot is read independently; a resource object without url fails the whole
        // ad.
        if (o.has("resourceThumbnail")) b.resourceThumbnail = resource(o.getJSONObject("resourceThumbnail"));
        if (o.has("resource1")) b.resource1 = resource(o.getJSONObject("resource1"));
        if (o.has("resource2")) b.resource2 = resource(o.getJSONObject("resource2"));
        if (o.has("resource3")) b.resource3 = resource(o.getJSONObject("resource3"));
        if (o.has("resource4")) b.resource4 = resource(o.getJSONObject("resource4"));
        if (o.has("resource5")) b.resource5 = resource(o.getJSONObject("resource5"));
        if (o.has("extraLabel")) b.extraLabel = o.getString("extraLabel");
        // extraJsonResult keeps the raw JSON value of whatever kind it is: object, array, string,
        // number, boolean or JSONObject.NULL.
        if (o.has("extraJsonResult")) b.extraJsonResult = o.opt("extraJsonResult");
        if (o.has("headlineText")) b.headlineText = o.getString("headlineText");
        if (o.has("descriptionText")) b.descriptionText = o.getString("descriptionText");
        if (o.has("callToActionText")) b.callToActionText = o.getString("callToActionText");
        if (o.has("promotedByText")) b.promotedByText = o.getString("promotedByText");
        if (o.has("availableFormats")) b.availableFormats = requiredList(o, "availableFormats", (a, i) -> adOption(a.getJSONObject(i)));
        if (o.has("formatConfigs")) b.formatConfigs = requiredList(o, "formatConfigs", (a, i) -> formatConfig(a.getJSONObject(i)));
        if (o.has("beaconEntries")) b.beaconEntries = requiredList(o, "beaconEntries", (a, i) -> extraTrackingBeacon(a.getJSONObject(i)));
        if (o.has("ratio")) b.ratio = o.optDouble("ratio", 0);
        if (o.has("impressionBeacon")) b.impressionBeacon = beacon(o.getJSONObject("impressionBeacon"));
        if (o.has("clickBeacon")) b.viewableImpressionBeacon = beacon(o.getJSONObject("clickBeacon"));
        if (o.has("beacons")) b.beacons = requiredList(o, "beacons", (a, i) -> beacon(a.getJSONObject(i)));
        if (o.has("thirdParty")) b.thirdParty = thirdPartyAdFeature(o.getJSONObject("thirdParty"));
        if (o.has("clickUrl")) b.appUrl = o.getString("clickUrl");
        if (o.has("flags")) b.maxActiveSlots = o.optInt("flags");
        if (o.has("excludedSlotIds")) b.excludedSlotIds = requiredList(o, "excludedSlotIds", JSONArray::getString);
        if (o.has("allowedSlotIds")) b.allowedSlotIds = requiredList(o, "allowedSlotIds", JSONArray::getString);
        // build returns null when a field it requires is missing; that case is turned into a
        // JSONException so callers see a single failure type.
        Ad ad = b.build();
        if (ad == null) {
            // optString renders the ccId object as JSON text, so the message names the ad that
            // failed.
            throw new JSONException("ad lacks a required field: " + o.optString("ccId"));
        }
        return ad;
    }

    @NonNull
    public static JSONObject toJson(@NonNull CcId ccId) throws JSONException {
        // Writes exactly the three keys that ccId() reads, so toJson followed by ccId gives back
        // the same three numbers.
        return new JSONObject().put("campaignId", ccId.campaignId).put("campaignVersion", ccId.campaignVersion)
                .put("creativeId", ccId.creativeId);
    }

    @NonNull
    static MediaConfig mediaConfig(JSONObject o) throws JSONException {
        // The full JSON text of the config is kept as the first argument alongside the parsed
        // fields. deliverableSlots is required, and a missing webViewMediaIds gives a null list.
        // soundEnabled defaults to true, the other booleans to false and slotCount to 0.
        // durationMillis defaults to 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
        MediaConfig r = new MediaConfig(o.toString(),
                requiredList(o, "deliverableSlots", (a, i) -> slotConfig(a.getJSONObject(i))),
                o.optBoolean("soundEnabled", true),
                list(o, "webViewMediaIds", JSONArray::getInt),
                o.has("thirdPartyMediaFeature") ? thirdPartyMediaFeature(o.getJSONObject("thirdPartyMediaFeature")) : null,
                o.optBoolean("fullscreenEnabled"),
                o.optInt("slotCount"),
                o.optLong("durationMillis", 30 * 60 * 1000),
                o.optBoolean("debugEnabled"));
        // useAreaRatio has no constructor parameter, so it is set after construction and is false
        // when absent.
        r.useAreaRatio = o.optBoolean("useAreaRatio");
        return r;
    }

    @NonNull
    static CachedAdOperation cachedAdOperation(JSONObject o) throws JSONException {
        // operationType and ccId are required, and an absent timestamp gives null rather than 0,
        // which nextPlayableTimes relies on to skip the entry.
        return new CachedAdOperation(enumValue(CachedAdOperation.OperationType.class, o.get("operationType")),
                ccId(o.getJSONObject("ccId")),
                o.has("nextPlayableTimestampMs") ? (Long) o.getLong("nextPlayableTimestampMs") : null);
    }

    @NonNull
    static AdDuration adDuration(JSONObject o) throws JSONException {
        // Both values fall back to 0 when missing.
        return new AdDuration(o.optLong("milliseconds"),
                o.optInt("requiredCacheSize"));
    }

    @NonNull
    static AdOption adOption(JSONObject o) throws JSONException {
        // name and id are both required.
        return new AdOption(o.getString("name"),
                o.getInt("id"));
    }

    @NonNull
    static AdScore adScore(JSONObject o) throws JSONException {
        // ccId is required, and a missing score counts as 0.
        return new AdScore(ccId(o.getJSONObject("ccId")),
                o.optInt("score"));
    }

    @NonNull
    static AdSize adSize(JSONObject o) throws JSONException {
        // Missing dimensions become 0.
        return new AdSize(o.optInt("width"),
                o.optInt("height"));
    }

    @NonNull
    static Beacon beacon(JSONObject o) throws JSONException {
        // type and condition are both required, because get and getJSONObject throw on a missing
        // key.
        return new Beacon(enumValue(BeaconType.class, o.get("type")),
                beaconCondition(o.getJSONObject("condition")));
    }

    @NonNull
    static BeaconCondition beaconCondition(JSONObject o) throws JSONException {
        // Both enum keys are required, and both thresholds fall back to 0 when missing or not
        // numeric.
        return new BeaconCondition(enumValue(BeaconClockType.class, o.get("eventClockType")),
                enumValue(BeaconMode.class, o.get("measurementStrategy")),
                o.optLong("eventThresholdMs"),
                o.optDouble("eventThresholdAreaRatio", 0));
    }

    @NonNull
    static ButtonColors buttonColors(JSONObject o) throws JSONException {
        // Field-by-field reader: it starts from the class's defaults and overwrites a field only
        // for a key that is present, so an empty object is accepted and keeps every default. The
        // readers below that start with new X() follow the same pattern.
        ButtonColors r = new ButtonColors();
        if (o.has("textColor")) r.textColor = o.getString("textColor");
        if (o.has("backgroundColor")) r.backgroundColor = o.getString("backgroundColor");
        if (o.has("borderColor")) r.borderColor = o.getString("borderColor");
        return r;
    }

    @NonNull
    static ButtonDisplayConfig buttonDisplayConfig(JSONObject o) throws JSONException {
        ButtonDisplayConfig r = new ButtonDisplayConfig();
        // The three button keys share the ShowButtonType enum.
        if (o.has("closeButtonType")) r.closeButtonType = enumValue(ShowButtonType.class, o.get("closeButtonType"));
        if (o.has("replayButtonType")) r.replayButtonType = enumValue(ShowButtonType.class, o.get("replayButtonType"));
        if (o.has("ctaButtonType")) r.ctaButtonType = enumValue(ShowButtonType.class, o.get("ctaButtonType"));
        // Margins use getDouble, so a margin that is present but not numeric fails the parse
        // instead of falling back.
        if (o.has("topMargin")) r.topMargin = o.getDouble("topMargin");
        if (o.has("sideMargin")) r.sideMargin = o.getDouble("sideMargin");
        if (o.has("bottomMargin")) r.bottomMargin = o.getDouble("bottomMargin");
        return r;
    }

    @NonNull
    static ButtonPlacementConfig buttonPlacementConfig(JSONObject o) throws JSONException {
        ButtonPlacementConfig r = new ButtonPlacementConfig();
        if (o.has("position")) r.position = enumValue(ElementPosition.class, o.get("position"));
        // rect and clickType are nested objects read by their own field-by-field readers.
        if (o.has("rect")) r.rect = elementRect(o.getJSONObject("rect"));
        if (o.has("displayType")) r.displayType = enumValue(ElementDisplayType.class, o.get("displayType"));
        if (o.has("clickType")) r.clickType = elementContent(o.getJSONObject("clickType"));
        return r;
    }

    @NonNull
    static CcId ccId(JSONObject o) throws JSONException {
        // Each missing id becomes 0 rather than failing.
        return new CcId(o.optInt("campaignId"),
                o.optInt("campaignVersion"),
                o.optInt("creativeId"));
    }

    @NonNull
    static ClickConfig clickConfig(JSONObject o) throws JSONException {
        // delayMs defaults to 0, and action is required.
        return new ClickConfig(o.optInt("delayMs"),
                enumValue(CustomLayoutObjectAction.class, o.get("action")));
    }

    @NonNull
    static CustomLayoutClick customLayoutClick(JSONObject o) throws JSONException {
        // The action type is required, and position and size default to 0. condition is null when
        // absent, and url is null when absent or JSON null.
        return new CustomLayoutClick(enumValue(CustomLayoutObjectAction.class, o.get("type")),
                o.optInt("x"),
                o.optInt("y"),
                o.optInt("zIndex"),
                o.optInt("width"),
                o.optInt("height"),
                o.has("condition") ? customLayoutCondition(o.getJSONObject("condition")) : null,
                str(o, "url"));
    }

    @NonNull
    static CustomLayoutCondition customLayoutCondition(JSONObject o) throws JSONException {
        // opt returns null for a missing key and enumValue maps that to null, so all three parts
        // of a condition are optional.
        return new CustomLayoutCondition(o.has("timeRange") ? timeRange(o.getJSONObject("timeRange")) : null,
                enumValue(SoundCondition.class, o.opt("soundCondition")),
                enumValue(PlaybackCondition.class, o.opt("playbackCondition")));
    }

    @NonNull
    static CustomLayoutConfig customLayoutConfig(JSONObject o) throws JSONException {
        // objects and clicks must both be present as arrays, even when empty; the sizes default to
        // 0.
        return new CustomLayoutConfig(o.optInt("width"),
                o.optInt("height"),
                requiredList(o, "objects", (a, i) -> customLayoutElement(a.getJSONObject(i))),
                requiredList(o, "clicks", (a, i) -> customLayoutClick(a.getJSONObject(i))));
    }

    @NonNull
    static CustomLayoutElement customLayoutElement(JSONObject o) throws JSONException {
        // The object is required, and obstructionPurpose is optional because it is read through
        // opt.
        return new CustomLayoutElement(customLayoutObject(o.getJSONObject("object")),
                o.optInt("x"),
                o.optInt("y"),
                o.optInt("zIndex"),
                o.optInt("width"),
                o.optInt("height"),
                o.has("condition") ? customLayoutCondition(o.getJSONObject("condition")) : null,
                enumValue(ObstructionPurpose.class, o.opt("obstructionPurpose")));
    }

    @NonNull
    static CustomLayoutObject customLayoutObject(JSONObject o) throws JSONException {
        // type is required and fixed at construction. Each optional sub-object is then read if its
        // key is present, whatever the type says, so several may be filled at once.
        CustomLayoutObject r = new CustomLayoutObject(enumValue(CustomLayoutObjectType.class, o.get("type")));
        if (o.has("image")) r.image = resource(o.getJSONObject("image"));
        if (o.has("text")) r.text = customLayoutObjectText(o.getJSONObject("text"));
        if (o.has("countCircle")) r.countCircle = customLayoutObjectCountCircle(o.getJSONObject("countCircle"));
        if (o.has("animatedImage")) r.animatedImage = customLayoutObjectAnimatedImage(o.getJSONObject("animatedImage"));
        if (o.has("splitImage")) r.splitImage = customLayoutObjectSplitImage(o.getJSONObject("splitImage"));
        // html is read with formatConfigBeacons, the same reader that formatConfigLayout uses for
        // its beacons key.
        if (o.has("html")) r.html = formatConfigBeacons(o.getJSONObject("html"));
        if (o.has("imageList")) r.imageList = customLayoutObjectImageList(o.getJSONObject("imageList"));
        if (o.has("movie")) r.movie = customLayoutObjectMovie(o.getJSONObject("movie"));
        return r;
    }

    @NonNull
    static CustomLayoutObjectAnimatedImage customLayoutObjectAnimatedImage(JSONObject o) throws JSONException {
        // images must be present; repeated and periodMs default to false and 0.
        return new CustomLayoutObjectAnimatedImage(o.optBoolean("repeated"),
                requiredList(o, "images", (a, i) -> resource(a.getJSONObject(i))),
                o.optInt("periodMs"));
    }

    @NonNull
    static CustomLayoutObjectCountCircle customLayoutObjectCountCircle(JSONObject o) throws JSONException {
        // All four colours are required strings and are kept as given, without parsing.
        return new CustomLayoutObjectCountCircle(o.getString("circleRemainingColorArgb"),
                o.getString("circleBackgroundColorArgb"),
                o.getString("circleProgressColorArgb"),
                o.getString("countTextColorArgb"));
    }

    @NonNull
    static CustomLayoutObjectImageList customLayoutObjectImageList(JSONObject o) throws JSONException {
        // backgroundColor may be absent or JSON null, and images is required.
        return new CustomLayoutObjectImageList(str(o, "backgroundColor"),
                requiredList(o, "images", (a, i) -> resource(a.getJSONObject(i))));
    }

    @NonNull
    static CustomLayoutObjectMovie customLayoutObjectMovie(JSONObject o) throws JSONException {
        // An absent cropConfig gives a movie object with a null crop.
        return new CustomLayoutObjectMovie(o.has("cropConfig") ? customLayoutObjectMovieCropConfig(o.getJSONObject("cropConfig")) : null);
    }

    @NonNull
    static CustomLayoutObjectMovieCropConfig customLayoutObjectMovieCropConfig(JSONObject o) throws JSONException {
        return new CustomLayoutObjectMovieCropConfig(o.optInt("x"),
                o.optInt("y"),
                o.optInt("width"),
                o.optInt("height"));
    }

    @NonNull
    static CustomLayoutObjectSplitImage customLayoutObjectSplitImage(JSONObject o) throws JSONException {
        // Both images are required.
        return new CustomLayoutObjectSplitImage(resource(o.getJSONObject("baseImage")),
                resource(o.getJSONObject("progressImage")));
    }

    @NonNull
    static CustomLayoutObjectText customLayoutObjectText(JSONObject o) throws JSONException {
        // text and both colours are required. Each style value is boxed, so an absent key gives
        // null and stays distinct from false or 0.
        return new CustomLayoutObjectText(o.getString("text"),
                o.getString("textColorArgb"),
                o.getString("backgroundColorArgb"),
                enumValue(Gravity.class, o.opt("gravity")),
                o.has("isRenderFrame") ? (Boolean) o.getBoolean("isRenderFrame") : null,
                o.has("isBold") ? (Boolean) o.getBoolean("isBold") : null,
                o.has("fontSize") ? (Integer) o.getInt("fontSize") : null,
                o.has("tvsHackHorizontalSpace") ? (Integer) o.getInt("tvsHackHorizontalSpace") : null);
    }

    @NonNull
    static DeliveryPeriod deliveryPeriod(JSONObject o) throws JSONException {
        // start and end default to 0.
        return new DeliveryPeriod(o.optLong("start"),
                o.optLong("end"));
    }

    @NonNull
    static DialogConfig dialogConfig(JSONObject o) throws JSONException {
        DialogConfig r = new DialogConfig();
        if (o.has("title")) r.title = o.getString("title");
        if (o.has("message")) r.message = o.getString("message");
        if (o.has("positiveLabel")) r.positiveLabel = o.getString("positiveLabel");
        if (o.has("negativeLabel")) r.negativeLabel = o.getString("negativeLabel");
        return r;
    }

    @NonNull
    static ElementContent elementContent(JSONObject o) throws JSONException {
        // style and resource are nested objects; kind is read through enumValue.
        ElementContent r = new ElementContent();
        if (o.has("kind")) r.kind = enumValue(ElementKind.class, o.get("kind"));
        if (o.has("text")) r.text = o.getString("text");
        if (o.has("style")) r.style = buttonColors(o.getJSONObject("style"));
        if (o.has("resource")) r.resource = resource(o.getJSONObject("resource"));
        return r;
    }

    @NonNull
    static ElementRect elementRect(JSONObject o) throws JSONException {
        // Missing edges keep the defaults of ElementRect.
        ElementRect r = new ElementRect();
        if (o.has("left")) r.left = o.getDouble("left");
        if (o.has("top")) r.top = o.getDouble("top");
        if (o.has("width")) r.width = o.getDouble("width");
        if (o.has("height")) r.height = o.getDouble("height");
        return r;
    }

    @NonNull
    static ExtraTrackingBeacon extraTrackingBeacon(JSONObject o) throws JSONException {
        // The event type and url are required, and beaconCondition is optional.
        return new ExtraTrackingBeacon(enumValue(BeaconTrigger.class, o.get("extraTrackingEventType")),
                o.getString("url"),
                o.has("beaconCondition") ? beaconCondition(o.getJSONObject("beaconCondition")) : null);
    }

    @NonNull
    static FormatConfig formatConfig(JSONObject o) throws JSONException {
        // Each nested config is read only when its key exists, so one FormatConfig may carry
        // several layout kinds at once.
        FormatConfig r = new FormatConfig();
        if (o.has("videoWidth")) r.formatId = o.getInt("videoWidth");
        if (o.has("legacyVideo")) r.legacyVideo = positionConfig(o.getJSONObject("legacyVideo"));
        if (o.has("layoutA")) r.playbackEnd = formatConfigLayout(o.getJSONObject("layoutA"));
        if (o.has("legacyCondition")) r.legacyCondition = legacyAdConfig(o.getJSONObject("legacyCondition"));
        if (o.has("legacyObject")) r.legacyObject = legacyObjectConfig(o.getJSONObject("legacyObject"));
        if (o.has("customLayout")) r.customLayout = customLayoutConfig(o.getJSONObject("customLayout"));
        if (o.has("fullScreen")) r.fullScreen = fullScreenConfig(o.getJSONObject("fullScreen"));
        if (o.has("omidMode")) r.omidMode = enumValue(OmidMode.class, o.get("omidMode"));
        return r;
    }

    @NonNull
    static FormatConfigBeacons formatConfigBeacons(JSONObject o) throws JSONException {
        // template is required, while resources uses list, so a missing key gives null rather than
        // an empty list.
        return new FormatConfigBeacons(o.optInt("width"),
                o.optInt("height"),
                o.getString("template"),
                list(o, "resources", (a, i) -> resource(a.getJSONObject(i))));
    }

    @NonNull
    static FormatConfigLayout formatConfigLayout(JSONObject o) throws JSONException {
        FormatConfigLayout r = new FormatConfigLayout();
        // Both enums accept a name or a number, like every enum key here.
        if (o.has("replayType")) r.replayType = enumValue(ReplayType.class, o.get("replayType"));
        if (o.has("buttonType")) r.buttonType = enumValue(LayoutButtonType.class, o.get("buttonType"));
        if (o.has("dialogConfig")) r.dialogConfig = dialogConfig(o.getJSONObject("dialogConfig"));
        if (o.has("beacons")) r.html = formatConfigBeacons(o.getJSONObject("beacons"));
        if (o.has("overlayConfig")) r.overlayConfig = overlayConfig(o.getJSONObject("overlayConfig"));
        return r;
    }

    @NonNull
    static FullScreenAd fullScreenAd(JSONObject o) throws JSONException {
        FullScreenAd r = new FullScreenAd();
        if (o.has("layoutType")) r.layoutType = enumValue(ElementDisplayType.class, o.get("layoutType"));
        // Each array item goes through enumValue, so items may mix names and numbers, and a JSON
        // null item becomes a null element.
        if (o.has("actions")) r.actions = requiredList(o, "actions", (a, i) -> enumValue(VideoControlType.class, a.get(i)));
        if (o.has("buttons")) r.buttons = requiredList(o, "buttons", (a, i) -> enumValue(ControlType.class, a.get(i)));
        if (o.has("isSkippable")) r.isSkippable = o.getBoolean("isSkippable");
        if (o.has("adId")) r.backgroundColorArgb = o.getString("adId");
        if (o.has("isEnabled")) r.isEnabled = o.getBoolean("isEnabled");
        return r;
    }

    @NonNull
    static FullScreenConfig fullScreenConfig(JSONObject o) throws JSONException {
        FullScreenConfig r = new FullScreenConfig();
        // The spec, options, toggle and screen settings are each optional and read by their own
        // readers.
        if (o.has("orientationSpec")) r.orientationSpec = fullScreenSpec(o.getJSONObject("orientationSpec"));
        if (o.has("customLayoutConfig")) r.customLayoutConfig = fullScreenOptions(o.getJSONObject("customLayoutConfig"));
        if (o.has("blankSpaceConfig")) r.blankSpaceConfig = toggleConfig(o.getJSONObject("blankSpaceConfig"));
        if (o.has("backgroundColorArgb")) r.backgroundColorArgb = o.getString("backgroundColorArgb");
        if (o.has("buttonPlacementConfig")) r.buttonPlacementConfig = screenConfig(o.getJSONObject("buttonPlacementConfig"));
        return r;
    }

    @NonNull
    static FullScreenConfigs fullScreenConfigs(JSONObject o) throws JSONException {
        FullScreenConfigs r = new FullScreenConfigs();
        // The exit button is placed by a rect, while call-to-action and replay are single enum
        // values.
        if (o.has("exitButtonConfig")) r.exitButtonConfig = elementRect(o.getJSONObject("exitButtonConfig"));
        if (o.has("callToActionConfig")) r.callToActionConfig = enumValue(ElementPosition.class, o.get("callToActionConfig"));
        if (o.has("replayConfig")) r.replayConfig = enumValue(ElementDisplayType.class, o.get("replayConfig"));
        if (o.has("customLayoutConfig")) r.customLayoutConfig = elementContent(o.getJSONObject("customLayoutConfig"));
        return r;
    }

    @NonNull
    static FullScreenElement fullScreenElement(JSONObject o) throws JSONException {
        FullScreenElement r = new FullScreenElement();
        // All three parts of an element are optional.
        if (o.has("elementType")) r.elementType = enumValue(ExitTriggerType.class, o.get("elementType"));
        if (o.has("elementContent")) r.elementContent = elementContent(o.getJSONObject("elementContent"));
        if (o.has("elementPlacement")) r.elementPlacement = elementRect(o.getJSONObject("elementPlacement"));
        return r;
    }

    @NonNull
    static FullScreenObjectConfig fullScreenObjectConfig(JSONObject o) throws JSONException {
        FullScreenObjectConfig r = new FullScreenObjectConfig();
        // The first five keys (orientation, enabled, forceFullScreen, videoClickType,
        // blankSpaceClickType) are read the same way here as in fullScreenSettings,
        // orientationSettings and playbackFullScreenSettings.
        if (o.has("orientation")) r.orientation = enumValue(OrientationType.class, o.get("orientation"));
        if (o.has("enabled")) r.enabled = o.getBoolean("enabled");
        if (o.has("forceFullScreen")) r.forceFullScreen = o.getBoolean("forceFullScreen");
        if (o.has("videoClickType")) r.videoClickType = enumValue(VideoClickType.class, o.get("videoClickType"));
        if (o.has("blankSpaceClickType")) r.blankSpaceClickType = enumValue(BlankSpaceClickType.class, o.get("blankSpaceClickType"));
        if (o.has("progressConfig")) r.progressConfig = progressConfig(o.getJSONObject("progressConfig"));
        if (o.has("buttonPlacement")) r.buttonPlacement = buttonPlacementConfig(o.getJSONObject("buttonPlacement"));
        if (o.has("movie")) r.movie = fullScreenConfigs(o.getJSONObject("movie"));
        if (o.has("placementConfig")) r.placementConfig = placementConfig(o.getJSONObject("placementConfig"));
        if (o.has("objectConfig")) r.objectConfig = fullScreenAd(o.getJSONObject("objectConfig"));
        if (o.has("image")) r.image = resource(o.getJSONObject("image"));
        if (o.has("customLayout")) r.customLayout = customLayoutConfig(o.getJSONObject("customLayout"));
        if (o.has("textImage")) r.textImage = resource(o.getJSONObject("textImage"));
        if (o.has("textCustomLayout")) r.textCustomLayout = customLayoutConfig(o.getJSONObject("textCustomLayout"));
        return r;
    }

    @NonNull
    static FullScreenOptions fullScreenOptions(JSONObject o) throws JSONException {
        FullScreenOptions r = new FullScreenOptions();
        // Options hold a content type plus optional playback and object settings, each read by its
        // own reader.
        if (o.has("contentType")) r.contentType = enumValue(FullScreenContentType.class, o.get("contentType"));
        if (o.has("playback")) r.playback = playbackFullScreenSettings(o.getJSONObject("playback"));
        if (o.has("objectConfig")) r.objectConfig = fullScreenObjectConfig(o.getJSONObject("objectConfig"));
        return r;
    }

    @NonNull
    static FullScreenSettings fullScreenSettings(JSONObject o) throws JSONException {
        FullScreenSettings r = new FullScreenSettings();
        if (o.has("orientation")) r.orientation = enumValue(OrientationType.class, o.get("orientation"));
        if (o.has("enabled")) r.enabled = o.getBoolean("enabled");
        if (o.has("forceFullScreen")) r.forceFullScreen = o.getBoolean("forceFullScreen");
        if (o.has("videoClickType")) r.videoClickType = enumValue(VideoClickType.class, o.get("videoClickType"));
        if (o.has("blankSpaceClickType")) r.blankSpaceClickType = enumValue(BlankSpaceClickType.class, o.get("blankSpaceClickType"));
        // elements must be an array once the key is present, and each item is read by
        // fullScreenElement.
        if (o.has("elements")) r.elements = requiredList(o, "elements", (a, i) -> fullScreenElement(a.getJSONObject(i)));
        if (o.has("progressConfig")) r.progressConfig = progressConfig(o.getJSONObject("progressConfig"));
        if (o.has("image")) r.image = resource(o.getJSONObject("image"));
        if (o.has("text")) r.text = buttonPlacementConfig(o.getJSONObject("text"));
        if (o.has("movie")) r.movie = fullScreenConfigs(o.getJSONObject("movie"));
        if (o.has("objectConfig")) r.objectConfig = fullScreenAd(o.getJSONObject("objectConfig"));
        return r;
    }

    @NonNull
    static FullScreenSpec fullScreenSpec(JSONObject o) throws JSONException {
        FullScreenSpec r = new FullScreenSpec();
        // A spec combines a button type with optional settings and orientation blocks.
        if (o.has("buttonType")) r.buttonType = enumValue(FullScreenButtonType.class, o.get("buttonType"));
        if (o.has("settings")) r.settings = fullScreenSettings(o.getJSONObject("settings"));
        if (o.has("orientation")) r.orientation = orientationSettings(o.getJSONObject("orientation"));
        return r;
    }

    @NonNull
    static LegacyAdConfig legacyAdConfig(JSONObject o) throws JSONException {
        LegacyAdConfig r = new LegacyAdConfig();
        if (o.has("adType")) r.htmlTemplate = o.getString("adType");
        if (o.has("durationSeconds")) r.movieX = o.getInt("durationSeconds");
        if (o.has("skipAfterSeconds")) r.movieY = o.getInt("skipAfterSeconds");
        if (o.has("videoUrl")) r.descriptionText = o.getString("videoUrl");
        if (o.has("thumbnailUrl")) r.buttonText = o.getString("thumbnailUrl");
        // Each tracker is read as a resource, so every item needs a url.
        if (o.has("trackers")) r.trackers = requiredList(o, "trackers", (a, i) -> resource(a.getJSONObject(i)));
        if (o.has("layoutConfig")) r.clickConfig = clickConfig(o.getJSONObject("layoutConfig"));
        if (o.has("buttonConfig")) r.buttonConfig = buttonDisplayConfig(o.getJSONObject("buttonConfig"));
        // Width and height use getInt, so values that are present but not numeric fail the parse.
        if (o.has("width")) r.width = o.getInt("width");
        if (o.has("height")) r.height = o.getInt("height");
        return r;
    }

    @NonNull
    static LegacyObjectConfig legacyObjectConfig(JSONObject o) throws JSONException {
        LegacyObjectConfig r = new LegacyObjectConfig();
        // Both parts are optional and reuse the readers that legacyAdConfig uses.
        if (o.has("clickConfig")) r.clickConfig = clickConfig(o.getJSONObject("clickConfig"));
        if (o.has("buttonConfig")) r.buttonConfig = buttonDisplayConfig(o.getJSONObject("buttonConfig"));
        return r;
    }

    @NonNull
    static MoatAdConfig moatAdConfig(JSONObject o) throws JSONException {
        // partnerCode, moatAdIds and moatTrackingStartTiming are all required.
        return new MoatAdConfig(o.getString("partnerCode"),
                requiredList(o, "moatAdIds", (a, i) -> moatAdId(a.getJSONObject(i))),
                enumValue(MoatTrackingStartTiming.class, o.get("moatTrackingStartTiming")));
    }

    @NonNull
    static MoatAdId moatAdId(JSONObject o) throws JSONException {
        // Both key and value are required strings.
        return new MoatAdId(o.getString("key"),
                o.getString("value"));
    }

    @NonNull
    static MoatMediaConfig moatMediaConfig(JSONObject o) throws JSONException {
        // enabled is false when missing.
        return new MoatMediaConfig(o.optBoolean("enabled"));
    }

    @NonNull
    static OMAdConfig oMAdConfig(JSONObject o) throws JSONException {
        // verifications must be an array and impressionType is required, while contentUrl may be
        // absent or JSON null.
        return new OMAdConfig(requiredList(o, "verifications", (a, i) -> oMAdVerification(a.getJSONObject(i))),
                enumValue(OMImpressionType.class, o.get("impressionType")),
                str(o, "contentUrl"));
    }

    @NonNull
    static OMAdVerification oMAdVerification(JSONObject o) throws JSONException {
        // The script URL is required, vendorKey and verificationParam are nullable, and events
        // must be an array.
        return new OMAdVerification(o.getString("javaScriptResourceUrl"),
                str(o, "vendorKey"),
                str(o, "verificationParam"),
                requiredList(o, "events", (a, i) -> oMTracking(a.getJSONObject(i))));
    }

    @NonNull
    static OMTracking oMTracking(JSONObject o) throws JSONException {
        // Both the event type and the tracking URL are required.
        return new OMTracking(enumValue(OMEventType.class, o.get("eventType")),
                o.getString("trackingUrl"));
    }

    @NonNull
    static OmsdkFeature omsdkFeature(JSONObject o) throws JSONException {
        // enableOmsdk is false when missing, and omidJsLibUrl is required even when enableOmsdk is
        // false.
        return new OmsdkFeature(o.optBoolean("enableOmsdk"),
                o.getString("omidJsLibUrl"));
    }

    @NonNull
    static OrientationSettings orientationSettings(JSONObject o) throws JSONException {
        OrientationSettings r = new OrientationSettings();
        // The same field-by-field pattern, here across the largest set of optional keys.
        if (o.has("orientation")) r.orientation = enumValue(OrientationType.class, o.get("orientation"));
        if (o.has("enabled")) r.enabled = o.getBoolean("enabled");
        if (o.has("forceFullScreen")) r.forceFullScreen = o.getBoolean("forceFullScreen");
        if (o.has("videoClickType")) r.videoClickType = enumValue(VideoClickType.class, o.get("videoClickType"));
        if (o.has("blankSpaceClickType")) r.blankSpaceClickType = enumValue(BlankSpaceClickType.class, o.get("blankSpaceClickType"));
        if (o.has("progressConfig")) r.progressConfig = progressConfig(o.getJSONObject("progressConfig"));
        if (o.has("image")) r.image = resource(o.getJSONObject("image"));
        if (o.has("placementConfig")) r.placementConfig = buttonPlacementConfig(o.getJSONObject("placementConfig"));
        if (o.has("movie")) r.movie = fullScreenConfigs(o.getJSONObject("movie"));
        if (o.has("objectConfig")) r.objectConfig = fullScreenAd(o.getJSONObject("objectConfig"));
        if (o.has("textImage")) r.textImage = resource(o.getJSONObject("textImage"));
        if (o.has("customLayout")) r.customLayout = customLayoutConfig(o.getJSONObject("customLayout"));
        if (o.has("textCustomLayout")) r.textCustomLayout = resource(o.getJSONObject("textCustomLayout"));
        if (o.has("objectCustomLayout")) r.objectCustomLayout = customLayoutConfig(o.getJSONObject("objectCustomLayout"));
        return r;
    }

    @NonNull
    static OverlayConfig overlayConfig(JSONObject o) throws JSONException {
        // imageArea is optional and clickArea required; both use the crop reader, whose x, y,
        // width and height default to 0.
        return new OverlayConfig(o.has("imageArea") ? customLayoutObjectMovieCropConfig(o.getJSONObject("imageArea")) : null,
                customLayoutObjectMovieCropConfig(o.getJSONObject("clickArea")));
    }

    @NonNull
    static PlacementConfig placementConfig(JSONObject o) throws JSONException {
        // Reads the same keys as buttonPlacementConfig plus exitClickType.
        PlacementConfig r = new PlacementConfig();
        if (o.has("position")) r.position = enumValue(ElementPosition.class, o.get("position"));
        if (o.has("rect")) r.rect = elementRect(o.getJSONObject("rect"));
        if (o.has("displayType")) r.displayType = enumValue(ElementDisplayType.class, o.get("displayType"));
        if (o.has("clickType")) r.clickType = elementContent(o.getJSONObject("clickType"));
        if (o.has("exitClickType")) r.exitClickType = elementContent(o.getJSONObject("exitClickType"));
        return r;
    }

    @NonNull
    static PlaybackFullScreenSettings playbackFullScreenSettings(JSONObject o) throws JSONException {
        // Only the keys present are read; the rest keep PlaybackFullScreenSettings' defaults.
        PlaybackFullScreenSettings r = new PlaybackFullScreenSettings();
        if (o.has("orientation")) r.orientation = enumValue(OrientationType.class, o.get("orientation"));
        if (o.has("enabled")) r.enabled = o.getBoolean("enabled");
        if (o.has("forceFullScreen")) r.forceFullScreen = o.getBoolean("forceFullScreen");
        if (o.has("videoClickType")) r.videoClickType = enumValue(VideoClickType.class, o.get("videoClickType"));
        if (o.has("blankSpaceClickType")) r.blankSpaceClickType = enumValue(BlankSpaceClickType.class, o.get("blankSpaceClickType"));
        if (o.has("progressConfig")) r.progressConfig = progressConfig(o.getJSONObject("progressConfig"));
        if (o.has("buttonPlacement")) r.buttonPlacement = buttonPlacementConfig(o.getJSONObject("buttonPlacement"));
        if (o.has("movie")) r.movie = fullScreenConfigs(o.getJSONObject("movie"));
        if (o.has("placementConfig")) r.placementConfig = placementConfig(o.getJSONObject("placementConfig"));
        if (o.has("objectConfig")) r.objectConfig = fullScreenAd(o.getJSONObject("objectConfig"));
        return r;
    }

    @NonNull
    static PositionConfig positionConfig(JSONObject o) throws JSONException {
        PositionConfig r = new PositionConfig();
        // Each button position is optional and accepts a name or a number.
        if (o.has("closeButtonPosition")) r.closeButtonPosition = enumValue(ButtonPosition.class, o.get("closeButtonPosition"));
        if (o.has("replayButtonPosition")) r.replayButtonPosition = enumValue(ButtonPosition.class, o.get("replayButtonPosition"));
        return r;
    }

    @NonNull
    static ProgressConfig progressConfig(JSONObject o) throws JSONException {
        ProgressConfig r = new ProgressConfig();
        // startMs and endMs use getInt, so they fail on non-numeric values.
        if (o.has("enabled")) r.enabled = o.getBoolean("enabled");
        if (o.has("startMs")) r.startMs = o.getInt("startMs");
        if (o.has("endMs")) r.endMs = o.getInt("endMs");
        return r;
    }

    @NonNull
    static Resource resource(JSONObject o) throws JSONException {
        // url is required and localPath is nullable, while width and height fall back to 0.
        // Images, trackers and layout pictures throughout the model are read here.
        return new Resource(o.getString("url"),
                str(o, "localPath"),
                o.optInt("width"),
                o.optInt("height"));
    }

    @NonNull
    static ScreenConfig screenConfig(JSONObject o) throws JSONException {
        ScreenConfig r = new ScreenConfig();
        // mode is the only key read.
        if (o.has("mode")) r.mode = enumValue(ExitFullScreenMode.class, o.get("mode"));
        return r;
    }

    @NonNull
    static SlotConfig slotConfig(JSONObject o) throws JSONException {
        // slotId and formats are required, and each format goes through enumValue. suppressionRate
        // defaults to 0 and both booleans to false.
        return new SlotConfig(o.getString("slotId"),
                o.optBoolean("useAdCheck"),
                requiredList(o, "formats", (a, i) -> enumValue(FiveAdFormat.class, a.get(i))),
                o.optBoolean("nativeApiAllowed"),
                o.optDouble("suppressionRate", 0));
    }

    @NonNull
    static ThirdPartyAdFeature thirdPartyAdFeature(JSONObject o) throws JSONException {
        // Each third-party part is optional and null when its key is absent.
        return new ThirdPartyAdFeature(o.has("moatAdConfig") ? moatAdConfig(o.getJSONObject("moatAdConfig")) : null,
                o.has("omAdConfig") ? oMAdConfig(o.getJSONObject("omAdConfig")) : null);
    }

    @NonNull
    static ThirdPartyMediaFeature thirdPartyMediaFeature(JSONObject o) throws JSONException {
        // As above, each media-side part is optional.
        return new ThirdPartyMediaFeature(o.has("moatMediaConfig") ? moatMediaConfig(o.getJSONObject("moatMediaConfig")) : null,
                o.has("omsdkFeature") ? omsdkFeature(o.getJSONObject("omsdkFeature")) : null);
    }

    @NonNull
    static TimeRange timeRange(JSONObject o) throws JSONException {
        // The range type is required, while start and end are boxed and null when absent.
        return new TimeRange(enumValue(TimeRangeType.class, o.get("timeRangeType")),
                o.has("startPlayTimeMs") ? (Integer) o.getInt("startPlayTimeMs") : null,
                o.has("endPlayTimeMs") ? (Integer) o.getInt("endPlayTimeMs") : null);
    }

    @NonNull
    static ToggleConfig toggleConfig(JSONObject o) throws JSONException {
        ToggleConfig r = new ToggleConfig();
        // Both toggle keys are optional.
        if (o.has("enabled")) r.enabled = o.getBoolean("enabled");
        if (o.has("mode")) r.mode = enumValue(ToggleMode.class, o.get("mode"));
        return r;
    }

    @Nullable
    static String str(JSONObject o, String key) throws JSONException {
        // Returns null both for a missing key and for an explicit JSON null, so neither case
        // reaches getString.
        return o.has(key) && !o.isNull(key) ? o.getString(key) : null;
    }

    @Nullable
    static <T> List<T> list(JSONObject o, String key, ItemParser<T> item) throws JSONException {
        // Returns null when the key is absent; when present, the value must be an array, as in
        // requiredList.
        return o.has(key) ? requiredList(o, key, item) : null;
    }

    @NonNull
    static <T> List<T> requiredList(JSONObject o, String key, ItemParser<T> item) throws JSONException {
        // getJSONArray throws when the key is missing or holds a non-array, and an empty array
        // gives an empty list.
        JSONArray array = o.getJSONArray(key);
        List<T> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Items are read in array order, and an error in any item aborts the whole list.
            result.add(item.parse(array, i));
        }
        return result;
    }

    /**
     * A constant name, or a number: the enum's int code where it declares one, else the position.
     */
    @Nullable
    static <E extends Enum<E>> E enumValue(Class<E> type, @Nullable Object value) throws JSONException {
        // A value that opt found missing, or an explicit JSON null, means no constant.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String) {
            try {
                // A name must match a constant exactly, case included. valueOf throws
                // IllegalArgumentException otherwise, and that is rethrown as a JSONException so
                // callers handle one exception type.
                return Enum.valueOf(type, (String) value);
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown " + type.getSimpleName() + " " + value);
            }
        }
        if (value instanceof Number) {
            Field code = null;
            // Looks for an instance int field on the enum to use as its code; constants are static
            // fields, so they are never taken.
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers())) {
                    code = f;
                    break;
                }
            }
            for (E e : type.getEnumConstants()) {
                try {
                    // With a code field, constants A(3) and B(7) map the number 7 to B; without
                    // one, the number 1 maps to the second constant by ordinal.
                    int c = code != null ? setAccessible(code).getInt(e) : e.ordinal();
                    // intValue truncates, so a JSON number of 2.9 matches code 2.
                    if (c == ((Number) value).intValue()) {
                        return e;
                    }
                } catch (IllegalAccessException ex) {
                    throw new JSONException(ex.toString());
                }
            }
        }
        // Reached for a number that no constant matches and for any other kind of value, such as a
        // boolean or an object.
        throw new JSONException("unknown " + type.getSimpleName() + " " + value);
    }

    /**
     * Lets the code field be read even when it is private; the change applies to this Field
     * object.
     */
    private static Field setAccessible(Field f) {
        f.setAccessible(true);
        return f;
    }
}
