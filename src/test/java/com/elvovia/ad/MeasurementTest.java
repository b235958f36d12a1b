/*
 * Runs the whole SDK as AdFormatsTest does, reusing its waitFor and giveSurfaces. It first waits
 * for OMID to be active with its script stored and for Moat to report enabled. It records the
 * counts of OMID sessions and Moat trackers, plays the custom-layout ad through view-through and
 * close, then reads the one new session and the one new tracker and checks the order of their
 * first and last events.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdFormatsTest.giveSurfaces;
import static com.elvovia.ad.AdFormatsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.moat.MoatSdk;
import com.elvovia.ad.internal.moat.MoatState;
import com.elvovia.ad.internal.omid.OmidState;
import com.elvovia.stubs.AdServer;
import com.iab.omid.library.linecorp1.Omid;
import com.iab.omid.library.linecorp1.adsession.AdSession;
import com.moat.analytics.mobile.fiv.MoatAnalytics;
import com.moat.analytics.mobile.fiv.ReactiveVideoTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in's "measured" slot serves a movie ad with an OMID verification, a friendly
 * obstruction and a Moat config, and its media config enables both. From the SDK start through
 * play and close, against the OMID and Moat stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    /**
     * A CopyOnWriteArrayList, since listener calls may append off the test thread while waitFor
     * reads the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void playedAdGetsOmidSessionAndMoatTrackerWithItsEvents() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (AdServer server = AdServer.start()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout root = new FrameLayout(activity);
            activity.setContentView(root);
            activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            AdSdkHolder.initialize(activity, new FiveAdConfig("app1"));
            AdContext sdk = AdSdkHolder.getInstance().adContext;
            // Waits until OMID is active and the script at the verification URL is in storage.
            waitFor(() -> sdk.omidManager.state == OmidState.ACTIVE
                    && sdk.storage.getOmidScript("https://cdn.example/omid.js") != null);
            assertEquals(MoatState.EXISTS_AND_ENABLED, MoatSdk.status);
            // The ads' resources download after the ad list; an ad is served once they are complete.
            long until = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > until);

            // Sessions and trackers sit in shared lists, so counting them first lets the test pick
            // out the ones made here by index.
            int sessions = Omid.SESSIONS.size();
            int trackers = MoatAnalytics.getInstance().trackers.size();
            // false for sound, which the OMID media start below reports as volume=0.0.
            CustomLayoutAdView ad = new CustomLayoutAdView(activity, "measured", new FiveAdInterface() {}, root, false, true);
            ad.setListener((FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{FiveAdListener.class}, (proxy, method, args) -> events.add(method.getName())));
            ad.adView.loadAd(true);
            waitFor(() -> !events.isEmpty());
            ad.updateLayout(320, 180);
            // giveSurfaces runs on every poll, so the movie's TextureView gets a surface and
            // playback can reach view-through.
            waitFor(() -> giveSurfaces(root) && events.contains("onFiveAdViewThrough"));
            ad.adView.closeAd(0);
            waitFor(() -> events.contains("onFiveAdClose"));

            assertEquals(sessions + 1, Omid.SESSIONS.size());
            List<String> omid = Omid.SESSIONS.get(sessions).events;
            // The obstruction is added and the view registered before start, so together they are
            // the session's first three events.
            assertEquals(Arrays.asList("addFriendlyObstruction OTHER", "registerAdView MovieAdView", "start"),
                    omid.subList(0, 3));
            // OMID reports the 2000 ms movie as 2.0 seconds.
            assertTrue(omid.toString(), omid.contains("media start duration=2.0 volume=0.0")
                    && omid.contains("impressionOccurred"));
            // The session must end with media complete and then finish.
            assertEquals(Arrays.asList("media complete", "finish"), omid.subList(omid.size() - 2, omid.size()));

            assertEquals(trackers + 1, MoatAnalytics.getInstance().trackers.size());
            ReactiveVideoTracker moat = MoatAnalytics.getInstance().trackers.get(trackers);
            assertEquals("partner1", moat.partnerCode);
            // Moat gets the duration in milliseconds, 2000, unlike OMID's seconds.
            assertEquals(Arrays.asList("trackVideoAd duration=2000 ids={level1=103}", "AD_EVT_START"),
                    moat.events.subList(0, 2));
            assertTrue(moat.events.toString(), moat.events.contains("AD_EVT_COMPLETE"));
            // The tracker's last event must be stopTracking, after the close.
            assertEquals("stopTracking", moat.events.get(moat.events.size() - 1));
        }
    }
}
