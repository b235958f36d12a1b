package com.elvovia.ad;

import static com.elvovia.ad.AdFormatsTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.moat.MoatSdk;
import com.elvovia.ad.internal.moat.MoatState;
import com.elvovia.ad.internal.omid.OmidState;
import com.elvovia.stubs.AdServer;
import com.iab.omid.library.linecorp1.Omid;
import com.iab.omid.library.linecorp1.adsession.AdSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in's "measured" slot serves an ad with an OMID verification and a Moat config; the
 * media config enables both. Runs from the SDK start against the OMID and Moat stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void measuredAdGetsAnOmidSessionStartedOnItsView() throws Exception {
        try (AdServer server = AdServer.start()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout root = new FrameLayout(activity);
            activity.setContentView(root);
            AdSdkHolder.initialize(activity, new FiveAdConfig("app1"));
            AdContext sdk = AdSdkHolder.getInstance().adContext;
            waitFor(() -> sdk.omidManager.state == OmidState.ACTIVE
                    && sdk.storage.getOmidScript("https://cdn.example/omid.js") != null);
            assertEquals(MoatState.EXISTS_AND_ENABLED, MoatSdk.status);
            // The ads' resources download after the ad list; an ad is served once they are complete.
            long until = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > until);

            int sessionsBefore = Omid.SESSIONS.size();
            CustomLayoutAdView ad = new CustomLayoutAdView(activity, "measured", new FiveAdInterface() {}, root, false, false);
            ad.setListener((FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{FiveAdListener.class}, (proxy, method, args) -> events.add(method.getName())));
            ad.adView.loadAd(true);
            waitFor(() -> !events.isEmpty());
            ad.updateLayout(320, 180);
            assertEquals("[onFiveAdLoad]", events.toString());

            assertEquals(sessionsBefore + 1, Omid.SESSIONS.size());
            AdSession session = Omid.SESSIONS.get(sessionsBefore);
            assertEquals(Arrays.asList("addFriendlyObstruction OTHER", "registerAdView MovieAdView", "start"),
                    session.events);
            ad.adView.closeAd(0);
        }
    }
}
