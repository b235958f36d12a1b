package com.elvovia.ad.internal.moat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdListParser;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.third_party.MoatAdConfig;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MoatMediaConfig;
import com.elvovia.ad.internal.media_config.ThirdPartyMediaFeature;
import com.moat.analytics.mobile.fiv.ReactiveVideoTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MoatSdkTest {
    private final AdValidator validator = new AdValidator(null);
    private MoatState statusBefore;

    // The status is process-wide: an SDK started by another test keeps its own.
    @Before
    public void setUp() {
        statusBefore = MoatSdk.status;
        MoatSdk.status = MoatState.UNSPECIFIED;
    }

    @After
    public void tearDown() {
        MoatSdk.status = statusBefore;
    }

    /** The first ad of the stand-in's ad list, with a Moat config added. */
    static Ad moatAd() throws Exception {
        JSONObject ad = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/ads.json"))))
                .getJSONObject("apps").getJSONObject("app1").getJSONArray("ads").getJSONObject(0);
        ad.put("thirdParty", new JSONObject().put("moatAdConfig", new JSONObject()
                .put("partnerCode", "partner1").put("moatTrackingStartTiming", "Impression")
                .put("moatAdIds", new org.json.JSONArray().put(new JSONObject().put("key", "level1").put("value", "101")))));
        return AdListParser.parseAd(ad);
    }

    static MediaConfig mediaConfig(boolean moatEnabled) {
        return new MediaConfig("{}", Collections.emptyList(), true, null,
                new ThirdPartyMediaFeature(new MoatMediaConfig(moatEnabled), null), false, 0, 0, false);
    }

    @Test
    public void startedMoatAcceptsMoatAdAndItsTrackerGetsEvents() throws Exception {
        Ad ad = moatAd();
        assertFalse(validator.isFormatAvailable(ad, "custom", FiveAdFormat.CUSTOM_LAYOUT));

        MoatSdk.initialize(RuntimeEnvironment.getApplication(), mediaConfig(true));
        assertEquals(MoatState.EXISTS_AND_ENABLED, MoatSdk.status);
        assertTrue(validator.isFormatAvailable(ad, "custom", FiveAdFormat.CUSTOM_LAYOUT));

        MoatAdConfig config = ad.thirdPartyConfig.moatAdConfig;
        MoatSdk.MoatTracker tracker = new MoatSdk.MoatFactoryWrapper()
                .createCustomTracker(new MoatSdk.ReactiveVideoTracker(config.partnerCode));
        Map<String, String> ids = new HashMap<>();
        ids.put(config.moatAdIds.get(0).key, config.moatAdIds.get(0).value);
        assertTrue(tracker.trackVideoAd(ids, ad.version, new View(RuntimeEnvironment.getApplication())));
        tracker.dispatchEvent(new MoatSdk.AdEvent(MoatSdk.AdEventType.AD_EVT_START, null, null));
        tracker.dispatchEvent(new MoatSdk.AdEvent(MoatSdk.AdEventType.AD_EVT_MID_POINT, 1000, null));
        tracker.setPlayerVolume(MoatSdk.AdEvent.ZERO_VOLUME);
        tracker.stopTracking();

        ReactiveVideoTracker recorded = (ReactiveVideoTracker) tracker.tracker;
        assertEquals("partner1", recorded.partnerCode);
        assertEquals(Arrays.asList("trackVideoAd duration=2000 ids={level1=101}", "AD_EVT_START",
                "AD_EVT_MID_POINT at 1000 ms", "volume 0.0", "stopTracking"), recorded.events);
    }

    @Test
    public void moatOffInMediaConfigKeepsMoatAdsOut() throws Exception {
        MoatSdk.initialize(RuntimeEnvironment.getApplication(), mediaConfig(false));
        assertEquals(MoatState.EXISTS_BUT_DISABLED, MoatSdk.status);
        assertFalse(validator.isFormatAvailable(moatAd(), "custom", FiveAdFormat.CUSTOM_LAYOUT));
    }
}
