/*
 * Tests CachedAdSelector.selectCachedAd() on AdEntry lists built in code. ad() parses an image ad
 * from JSON with a chosen expiry. select() wraps the entries in an AdLoadResult for one slot and
 * one format, with a Random whose nextDouble() is fixed so the weighted draw is predictable. The
 * test checks which ad a draw picks, that expired ads are never picked, and that a format the ads
 * have no config for yields NO_CACHED_AD.
 */
package com.elvovia.ad.internal.adselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdListParser;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.ErrorState;
import com.elvovia.ad.internal.ReadinessLevel;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.context.ActiveSlot;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdLoadResult;
import com.elvovia.ad.internal.context.ContextPool;
import com.elvovia.ad.internal.context.SdkInfo;
import com.elvovia.ad.internal.media_config.SlotConfig;
import com.elvovia.ad.internal.omid.OmidState;
import com.elvovia.ad.internal.util.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CachedAdSelectorTest {

    static final String SLOT = "custom";

    /** An ad for SLOT as the custom layout format (position 6), expiring at the given time. */
    static Ad ad(int id, long expiresAt) throws Exception {
        // The JSON uses single quotes, which org.json's parser accepts. The value given as
        // expiresAt goes into durationMs, and the test relies on it as the ad's expiry. id becomes
        // the campaign id that the assertions read back.
        return AdListParser.parseAd(new JSONObject("{'adId': 'a" + id + "', 'campaignKey': 'c" + id + "',"
                + " 'startTimestampMs': 0, 'ccId': {'campaignId': " + id + ", 'campaignVersion': 1, 'creativeId': 1},"
                + " 'durationMs': " + expiresAt + ", 'adSize': {'width': 320, 'height': 180}, 'version': 0,"
                + " 'creativeType': 'IMAGE', 'resourceThumbnail': {'url': 'https://cdn.example/a.png'},"
                + " 'availableFormats': [{'name': '" + SLOT + "', 'id': 1}],"
                + " 'formatConfigs': [{'videoWidth': 1, 'customLayout': {'width': 320, 'height': 180, 'objects': [], 'clicks': []}}],"
                + " 'impressionBeacon': {'type': 1, 'condition': {'eventClockType': 1, 'measurementStrategy': 1}},"
                + " 'clickBeacon': {'type': 18, 'condition': {'eventClockType': 1, 'measurementStrategy': 1}}}"));
    }

    /** Selects among the entries with random numbers fixed at the given value. */
    static Result<ActiveSlot> select(FiveAdFormat format, double random, AdEntry... entries) {
        // Only nextDouble() is fixed. The other Random methods still draw from the seed.
        Random fixed = new Random() {
            @Override
            public double nextDouble() {
                return random;
            }
        };
        FiveAdConfig config = new FiveAdConfig("app1");
        CachedAdSelector selector = new CachedAdSelector(new AdValidator(config), new ContextPool(), fixed,
                new ErrorState(new ErrorReporter()));
        // The slot lists just the format asked for, so the format argument alone decides which
        // config an ad needs.
        SlotConfig slot = new SlotConfig(SLOT, false, Collections.singletonList(format), false, 0);
        List<AdEntry> list = new ArrayList<>();
        Collections.addAll(list, entries);
        // The snapshot holds an empty bundle, so the ads reach the selector only through the
        // entries list.
        CacheSnapshot snapshot = new CacheSnapshot(new AdBundle(new ArrayList<Ad>(), new HashMap<>(),
                new HashMap<String, String>(), null), null, 0);
        return selector.selectCachedAd(new AdLoadResult(new AdContext("ctx", "app1", SLOT, format, false, true),
                null, slot, snapshot, list, new SdkInfo(null, OmidState.NO_SDK, "p"), System.currentTimeMillis()));
    }

    @Test
    public void picksByWeightAndNeverAnExpiredAd() throws Exception {
        // One hour ahead, far enough that the two live ads do not expire during the test.
        long future = System.currentTimeMillis() + 3600_000;
        AdEntry light = new AdEntry(ad(1, future), 0, 1, true, ReadinessLevel.COMPLETE);
        AdEntry heavy = new AdEntry(ad(2, future), 0, 3, true, ReadinessLevel.COMPLETE);
        AdEntry expired = new AdEntry(ad(3, System.currentTimeMillis() - 1000), 0, 100, true, ReadinessLevel.COMPLETE);
        // weights 1 and 3: a draw of 0.2 falls in [0, 1), 0.5 in [1, 4); the expired ad's weight counts nowhere
        assertEquals(1, select(FiveAdFormat.CUSTOM_LAYOUT, 0.2, expired, light, heavy).value.ad.ccId.campaignId);
        assertEquals(2, select(FiveAdFormat.CUSTOM_LAYOUT, 0.5, expired, light, heavy).value.ad.ccId.campaignId);
        // With only the expired ad, low, middle and high draws all fail, so no draw can reach it.
        for (double r : new double[]{0, 0.5, 0.99}) {
            assertFalse(select(FiveAdFormat.CUSTOM_LAYOUT, r, expired).success);
        }
        // the ads carry no config for the in-feed format, so the slot asked as in-feed gets none of them
        assertEquals(com.elvovia.ad.FiveAdListener.ErrorCode.NO_CACHED_AD,
                select(FiveAdFormat.IN_FEED, 0.5, light, heavy).error.getErrorCode());
    }
}
