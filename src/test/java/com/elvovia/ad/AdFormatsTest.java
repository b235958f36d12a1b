/*
 * Drives each format end to end against AdServer. startSdk starts the server, builds a visible
 * activity with an empty FrameLayout root, gives MediaPlayer 2000 ms media info and initializes
 * the SDK, then waits until a media config has been cached. Each test builds an ad with a proxy
 * listener that appends to events, loads it and checks the load beacon, then lets it play and
 * checks the impression beacon. waitFor advances both real time, for background threads, and the
 * main looper. Events are compared as whole lists, so an extra or reordered callback fails the
 * test.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.fullscreen.FullScreenAd;
import com.elvovia.ad.internal.ad.fullscreen.VideoControlType;
import com.elvovia.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each public format from the SDK start through its load and show against the stand-in ad
 * server: the host's listener hears the load and the start, and the stand-in receives the slot's
 * LOAD and IMPRESSION beacons. A slot with no ad for it ends in NO_CACHED_AD.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {
    AdServer server;
    /**
     * A CopyOnWriteArrayList, because listener calls can append from SDK threads while waitFor
     * reads the list on the test thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;
    FrameLayout root;
    /**
     * Set by assertStarted so a test can inspect the impression beacon's parameters afterwards.
     */
    String impression;

    @Before
    public void startSdk() throws Exception {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Tells the window's view root that the app is visible, so views placed under root count
        // as shown.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // The host registers the movie's media info with Robolectric's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // AdSdkHolder is static and outlives a single test, so only the first test that
        // initializes it pays the resource-download wait below.
        boolean started = AdSdkHolder.isInitialized();
        AdSdkHolder.initialize(activity, new FiveAdConfig("app1"));
        // Blocks until the ad list answer has filled cacheState with a media config; on timeout
        // waitFor returns quietly and later assertions report the failure.
        waitFor(() -> AdSdkHolder.getInstance().adContext.cacheState.getState().mediaConfig != null);
        if (!started) {
            // The ads' resources download after the ad list; an ad is served once they are complete.
            long until = System.currentTimeMillis() + 3000;
            // A time-only condition: the loop keeps idling the main looper for three real seconds
            // while the background downloads finish.
            waitFor(() -> System.currentTimeMillis() > until);
        }
    }

    @After
    public void stopServer() {
        server.close();
    }

    FiveAdListener listener() {
        // Records every FiveAdListener call as its name, plus the second argument when the call
        // has more than one, so an error with NO_CACHED_AD becomes "onFiveAdError NO_CACHED_AD";
        // every call returns null.
        return (FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FiveAdListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                });
    }

    void assertLoaded(String slotId) throws Exception {
        // Waits for the first event, then requires the list to hold exactly the load callback.
        waitFor(() -> !events.isEmpty());
        assertEquals("[onFiveAdLoad]", events.toString());
        // The slot id is matched between & signs, so one slot name cannot match as the prefix of
        // another.
        String load = server.await("&b=7&", 5000);
        assertTrue(load, load.contains("&s=" + slotId + "&"));
    }

    /** Robolectric never makes a TextureView's surface: the host hands each movie one. */
    void assertStarted(View window, String slotId) throws Exception {
        // giveSurfaces always returns true, so it runs on every poll and also reaches TextureViews
        // added after playback set-up began.
        waitFor(() -> giveSurfaces(window) && events.contains("onFiveAdStart"));
        assertEquals("[onFiveAdLoad, onFiveAdStart]", events.toString());
        impression = server.await("&b=1&", 5000);
        assertTrue(impression, impression.contains("&s=" + slotId + "&"));
    }

    static boolean giveSurfaces(View view) {
        // Skips views that already have a surface, so repeated polls do not replace one the player
        // is already using.
        if (view instanceof TextureView && !((TextureView) view).isAvailable()) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
        }
        // The instanceof test in the loop condition makes non-group views end the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
        return true;
    }

    /** A custom-layout ad made with the host's starting sound plays with it, whatever the media config says. */
    void customLayoutStartsWithSound(boolean soundEnabledDefault) throws Exception {
        CustomLayoutAdView ad = new CustomLayoutAdView(activity, "custom", new FiveAdInterface() {}, root, soundEnabledDefault, true);
        ad.setListener(listener());
        ad.adView.loadAd(true);
        assertLoaded("custom");
        ad.updateLayout(320, 180);
        assertStarted(root, "custom");
        // The impression beacon reports the starting sound as se=1 or se=0, so passing true here
        // must produce &se=1&.
        assertTrue(impression, impression.contains(soundEnabledDefault ? "&se=1&" : "&se=0&"));
        ad.adView.closeAd(0);
    }

    @Test
    public void customLayoutStarts() throws Exception {
        customLayoutStartsWithSound(false);
    }

    @Test
    public void customLayoutMadeWithSoundOnPlaysWithSound() throws Exception {
        customLayoutStartsWithSound(true);
    }

    VideoRewardAd showReward() throws Exception {
        VideoRewardAd ad = new VideoRewardAd(activity, "reward", new FiveAdInterface() {});
        ad.setListener(listener());
        ad.adLoader.loadAd(true);
        assertLoaded("reward");
        assertTrue(ad.show(activity));
        // The fullscreen dialog only appears once waitFor has idled the main looper.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has its own window, which must be marked visible just as the activity's
        // window is in startSdk.
        dialog.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        assertStarted(dialog.getWindow().getDecorView(), "reward");
        return ad;
    }

    @Test
    public void videoRewardStartsFullscreen() throws Exception {
        showReward().adLoader.closeAd(0);
    }

    @Test
    public void fullscreenPauseResumeButtonPausesThenResumes() throws Exception {
        VideoRewardAd ad = showReward();
        // A bar config with only PAUSE_RESUME builds a second PlaybackControls over the reward's
        // running controller, so this button drives the same playback.
        FullScreenAd bar = new FullScreenAd();
        bar.actions.add(VideoControlType.PAUSE_RESUME);
        View button = new PlaybackControls(activity, ad.adLoader.fullScreenDialog,
                AdSdkHolder.getInstance().adContext.deviceInfoProvider, bar, null).createPauseResumeView();
        button.performClick();
        // Each click is awaited before the next, so the pause and resume callbacks arrive in that
        // order.
        waitFor(() -> events.size() > 2);
        button.performClick();
        waitFor(() -> events.size() > 3);
        assertEquals("[onFiveAdLoad, onFiveAdStart, onFiveAdPause, onFiveAdResume]", events.toString());
        ad.adLoader.closeAd(0);
    }

    @Test
    public void fullscreenSeekMovesPlaybackAndSendsTheSeekBeacon() throws Exception {
        VideoRewardAd ad = showReward();
        FullscreenAdController fullscreen = ad.adLoader.fullScreenDialog;
        // The media info is 2000 ms long, so 1500 lies inside it and ahead of where playback has
        // reached.
        assertTrue(fullscreen.getPosition() < 1500);
        fullscreen.seekTo(1500);
        // Robolectric's MediaPlayer completes the seek on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("" + fullscreen.getPosition(), fullscreen.getPosition() >= 1500);
        // The b=17 request must carry st=1500, the target of this seek.
        String seek = server.await("&b=17&", 5000);
        assertTrue(seek, seek.contains("st=1500"));
        ad.adLoader.closeAd(0);
    }

    @Test
    public void w320h180Starts() throws Exception {
        FiveAdW320H180 ad = new FiveAdW320H180(activity, "w320h180", 320);
        ad.setListener(listener());
        ad.loadAd();
        // Attaching to root lets assertStarted find the ad's TextureView under root.
        root.addView(ad);
        assertLoaded("w320h180");
        assertStarted(root, "w320h180");
        ad.controller.close(0);
    }

    @Test
    public void inFeedStarts() throws Exception {
        FiveAdInFeed ad = new FiveAdInFeed(activity, "infeed", 320);
        ad.setListener(listener());
        ad.loadAd();
        root.addView(ad);
        assertLoaded("infeed");
        assertStarted(root, "infeed");
        ad.controller.close(0);
    }

    /** The in-feed page shows the ad's cached image, and its click URL reaches the host as a click. */
    @Test
    public void inFeedPageIsFilledWithCachedImageAndRoutesItsClick() throws Exception {
        FiveAdInFeed ad = new FiveAdInFeed(activity, "infeed", 320);
        ad.setListener(listener());
        ad.loadAd();
        assertLoaded("infeed");
        // The in-feed view's first child is the WebView that the page was loaded into.
        WebView page = (WebView) ad.getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        Matcher m = Pattern.compile("<a href='([^']+)'><img src='file://([^']+)' />").matcher(html);
        assertTrue(html, m.find());
        // A non-empty file shows that the image was stored in the cache before the page was built.
        assertTrue(new File(m.group(2)).length() > 0);
        // A return of true means the view's client handled the URL itself instead of letting the
        // WebView navigate, and the click then reaches the listener.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, m.group(1)));
        waitFor(() -> events.size() > 1);
        assertEquals("[onFiveAdLoad, onFiveAdClick]", events.toString());
        ad.controller.close(0);
    }

    @Test
    public void slotWithoutAdsGivesNoCachedAd() throws Exception {
        // Built the same way as in customLayoutStartsWithSound, but the server has no ad for
        // "empty", so no layout or playback step follows.
        CustomLayoutAdView ad = new CustomLayoutAdView(activity, "empty", new FiveAdInterface() {}, root, false, true);
        ad.setListener(listener());
        ad.adView.loadAd(true);
        waitFor(() -> !events.isEmpty());
        assertEquals("[onFiveAdError NO_CACHED_AD]", events.toString());
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls up to 1000 times. Each round sleeps 10 ms of real time for background threads, then
     * advances the main looper's clock by 10 ms and runs what is due. On timeout it returns
     * quietly, so the caller's next assertion reports the failure.
     */
    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
