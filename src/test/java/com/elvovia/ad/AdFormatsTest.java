package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.elvovia.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each public format from the SDK start through its load, against the stand-in ad server: the
 * host's listener hears the load and the stand-in receives the slot's LOAD beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {
    AdServer server;
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;
    FrameLayout root;

    @Before
    public void startSdk() throws Exception {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        AdSdkHolder.initialize(activity, new FiveAdConfig("app1"));
        waitFor(() -> AdSdkHolder.getInstance().adContext.cacheState.getState().mediaConfig != null);
        // The ads' resources download after the ad list; an ad is served once they are complete.
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @After
    public void stopServer() {
        server.close();
    }

    FiveAdListener listener() {
        return (FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FiveAdListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                });
    }

    void assertLoaded(String slotId) throws Exception {
        waitFor(() -> !events.isEmpty());
        assertEquals("[onFiveAdLoad]", events.subList(0, 1).toString());
        assertNotNull(server.await("&b=7&", 5000).contains("&s=" + slotId + "&") ? "" : null);
    }

    @Test
    public void customLayoutLoads() throws Exception {
        CustomLayoutAdView ad = new CustomLayoutAdView(activity, "custom", new FiveAdInterface() {}, root, false, false);
        ad.setListener(listener());
        ad.adView.loadAd(true);
        assertLoaded("custom");
        ad.adView.closeAd(0);
    }

    @Test
    public void videoRewardLoads() throws Exception {
        VideoRewardAd ad = new VideoRewardAd(activity, "reward", new FiveAdInterface() {});
        ad.setListener(listener());
        ad.adLoader.loadAd(true);
        assertLoaded("reward");
        ad.adLoader.closeAd(0);
    }

    @Test
    public void w320h180Loads() throws Exception {
        FiveAdW320H180 ad = new FiveAdW320H180(activity, "w320h180", 640);
        ad.setListener(listener());
        ad.loadAd();
        root.addView(ad);
        assertLoaded("w320h180");
        ad.controller.close(0);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
