/*
 * Checks that AdValidator offers an ad carrying a Moat config for the CUSTOM_LAYOUT format only
 * while MoatSdk.status is EXISTS_AND_ENABLED. The status is moved through MoatSdk.initialize with
 * media configs that differ only in the Moat flag. The ad is the first one with a thirdParty key
 * in the app1 list of stubs/data/ads.json.
 */
package com.elvovia.ad.internal.moat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdListParser;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MoatMediaConfig;
import com.elvovia.ad.internal.media_config.ThirdPartyMediaFeature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MoatSdkTest {
    private final AdValidator validator = new AdValidator(null);
    /**
     * Saved in setUp and put back in tearDown so this test's status changes stay out of other
     * tests.
     */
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

    /** The stand-in's ad with a Moat config (slot "measured"). */
    static Ad moatAd() throws Exception {
        JSONArray ads = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/ads.json"))))
                .getJSONObject("apps").getJSONObject("app1").getJSONArray("ads");
        // The loop has no bound: the search stops at the first match, and getJSONObject throws
        // once i passes the end of the array.
        for (int i = 0; ; i++) {
            if (ads.getJSONObject(i).has("thirdParty")) {
                return AdListParser.parseAd(ads.getJSONObject(i));
            }
        }
    }

    static MediaConfig mediaConfig(boolean moatEnabled) {
        return new MediaConfig("{}", Collections.emptyList(), true, null,
                new ThirdPartyMediaFeature(new MoatMediaConfig(moatEnabled), null), false, 0, 0, false);
    }

    @Test
    public void moatAdIsShownOnlyWhileTheMediaConfigEnablesMoat() throws Exception {
        Ad ad = moatAd();
        // The status was reset to UNSPECIFIED in setUp, so the ad is refused before any
        // initialization.
        assertFalse(validator.isFormatAvailable(ad, "measured", FiveAdFormat.CUSTOM_LAYOUT));

        MoatSdk.initialize(RuntimeEnvironment.getApplication(), mediaConfig(true));
        assertEquals(MoatState.EXISTS_AND_ENABLED, MoatSdk.status);
        assertTrue(validator.isFormatAvailable(ad, "measured", FiveAdFormat.CUSTOM_LAYOUT));

        // A second initialize with the flag off moves the status back down, so availability
        // follows the latest media config.
        MoatSdk.initialize(RuntimeEnvironment.getApplication(), mediaConfig(false));
        assertEquals(MoatState.EXISTS_BUT_DISABLED, MoatSdk.status);
        assertFalse(validator.isFormatAvailable(ad, "measured", FiveAdFormat.CUSTOM_LAYOUT));
    }
}
