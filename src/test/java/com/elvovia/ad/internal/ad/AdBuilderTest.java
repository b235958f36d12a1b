/*
 * Tests AdBuilder.build(). completeBuilder() fills the fields the tests rely on, and each test
 * changes one thing from there. One adds resources to check the order of Ad.resources. The other
 * removes one field to check that build() returns null instead of throwing.
 */
package com.elvovia.ad.internal.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconClockType;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutElement;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObject;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectType;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfigBeacons;
import com.elvovia.ad.internal.ad.format_config.FormatConfigLayout;
import com.elvovia.ad.internal.ad.legacy_config.LegacyAdConfig;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AdBuilderTest {
    /**
     * Each call makes a new Resource. The list assertion compares them with equals, so two calls
     * with the same name must compare equal for the test to pass.
     */
    private static Resource res(String name) {
        return Resource.fromUrl("https://cdn.test/" + name);
    }

    /**
     * Only the thumbnail resource is set here, so every expected resource list starts with it.
     */
    private static AdBuilder completeBuilder() {
        AdBuilder b = new AdBuilder();
        b.adId = "{\"id\":1}";
        b.campaignKey = "campaign";
        b.startTimestampMs = 0L;
        b.ccId = new CcId(1, 1, 1);
        b.expiresAtMs = Long.MAX_VALUE;
        b.adSize = new AdSize(320, 180);
        b.movieDurationMs = 15000;
        BeaconCondition c = new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 0, 0.5);
        b.impressionBeacon = new Beacon(BeaconType.IMPRESSION, c);
        b.viewableImpressionBeacon = new Beacon(BeaconType.VIMP, c);
        b.resourceThumbnail = res("thumb");
        return b;
    }

    @Test
    public void buildListsResourcesInStatedOrder() {
        AdBuilder b = completeBuilder();
        // resource2 stays unset, and the expected list holds no entry for it.
        b.resource1 = res("r1");
        b.resource3 = res("r3");
        FormatConfig fc = new FormatConfig();
        fc.formatId = 1;
        fc.playbackEnd = new FormatConfigLayout();
        fc.playbackEnd.html = new FormatConfigBeacons(320, 180, "<p/>", Collections.singletonList(res("html")));
        fc.legacyCondition = new LegacyAdConfig();
        fc.legacyCondition.trackers.add(res("tracker"));
        CustomLayoutObject image = new CustomLayoutObject(CustomLayoutObjectType.IMAGE);
        image.image = res("layout");
        fc.customLayout = new CustomLayoutConfig(320, 180,
                Collections.singletonList(new CustomLayoutElement(image, 0, 0, 1, 320, 180, null, null)),
                new ArrayList<>());
        b.formatConfigs.add(fc);

        Ad ad = b.build();

        // Expected order: thumbnail, the numbered resources, then from the format config the
        // end-of-playback HTML resources, the legacy trackers and the custom layout image.
        assertEquals(Arrays.asList(res("thumb"), res("r1"), res("r3"), res("html"), res("tracker"), res("layout")),
                ad.resources);
    }

    @Test
    public void buildReturnsNullWhenACheckedFieldIsMissing() {
        AdBuilder b = completeBuilder();
        // Only the thumbnail is removed, so the null result comes from that field alone.
        b.resourceThumbnail = null;
        assertNull(b.build());
    }
}
