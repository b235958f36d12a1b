/*
 * Builds one impression beacon URL from a hand-made Ad and AdContext and checks the query
 * parameters that carry values from each. App and slot ids come from the context. The format
 * value, ad id and creative id come from the ad. The beacon type code and play time come from
 * BeaconParams, and the OS name is checked too. BeaconParamBuilder takes its device data from a
 * DeviceInfoProvider and a DeviceInfo made from the Robolectric application.
 */
package com.elvovia.ad.internal.beacon;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.DeviceInfo;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdBuilder;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconClockType;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.context.AdContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BeaconParamBuilderTest {
    @Test
    public void beaconUrlHoldsTheParamsOfItsContextAndAd() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final BeaconParamBuilder builder =
                new BeaconParamBuilder(new DeviceInfoProvider(context), DeviceInfo.fromContext(context));
        // The ad gets the same fields as AdBuilderTest's complete builder. ccId's third value, 33,
        // is the one expected back as cr.
        final AdBuilder adBuilder = new AdBuilder();
        adBuilder.adId = "ad-7";
        adBuilder.campaignKey = "campaign";
        adBuilder.startTimestampMs = 0L;
        adBuilder.ccId = new CcId(11, 2, 33);
        adBuilder.expiresAtMs = Long.MAX_VALUE;
        adBuilder.adSize = new AdSize(320, 180);
        adBuilder.movieDurationMs = 15000;
        adBuilder.resourceThumbnail = Resource.fromUrl("https://cdn.example/thumb.png");
        final BeaconCondition shown = new BeaconCondition(BeaconClockType.REAL, BeaconMode.SUCCESSION, 0, 0.5);
        adBuilder.impressionBeacon = new Beacon(BeaconType.IMPRESSION, shown);
        adBuilder.viewableImpressionBeacon = new Beacon(BeaconType.VIMP, shown);
        final Ad ad = adBuilder.build();
        final AdContext request = new AdContext("ctx-1", "app-5", "slot-9", FiveAdFormat.CUSTOM_LAYOUT, false, true);
        // 1500 is the value expected back as pt. The other arguments are not checked.
        final BeaconParams beacon = new BeaconParams(ad, request, BeaconType.IMPRESSION, BeaconLog.NORMAL,
                true, false, 1500, 0, 0.5);

        // The advertising id is read, which is not allowed on the main thread.
        final Uri url = Uri.parse(Executors.newSingleThreadExecutor().submit(() -> builder.buildBeaconUrl(beacon)).get());

        // Each assertion reads one query parameter by name, so the order of parameters in the URL
        // does not matter.
        assertEquals("beacon.example", url.getAuthority());
        assertEquals("app-5", url.getQueryParameter("app"));
        assertEquals("slot-9", url.getQueryParameter("s"));
        // Format and beacon type are compared as text against their numeric value and code.
        assertEquals("" + FiveAdFormat.CUSTOM_LAYOUT.value, url.getQueryParameter("f"));
        assertEquals("ad-7", url.getQueryParameter("t"));
        assertEquals("33", url.getQueryParameter("cr"));
        assertEquals("" + BeaconType.IMPRESSION.code, url.getQueryParameter("b"));
        assertEquals("1500", url.getQueryParameter("pt"));
        assertEquals("android", url.getQueryParameter("os"));
    }
}
