/*
 * Drives the SDK end to end under Robolectric. run() starts the local AdServer and the SDK, then
 * for each format builds an ad, loads it and hands it to show(). show() polls through waitUntil()
 * and idle() until the listener records a load, a start or an error. Nothing moves between calls,
 * because all progress comes from idle(), which sleeps and advances the main looper together.
 * PrintingListener writes into the shared events list that has() searches, and savePng() layers
 * frames from drawFrames() and frame() under the drawn views. Formats run one after another, and
 * the server stays open until its received beacons are printed.
 */
package com.elvovia.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.graphics.Rect;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.elvovia.ad.AdSdkHolder;
import com.elvovia.ad.CustomLayoutAdView;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdInFeed;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdW320H180;
import com.elvovia.ad.MovieAdView;
import com.elvovia.ad.VideoRewardAd;
import com.elvovia.ad.internal.movie.MediaPlayerMoviePlayer;
import com.elvovia.stubs.AdServer;
import com.iab.omid.library.linecorp1.Omid;
import com.iab.omid.library.linecorp1.adsession.AdSession;
import com.moat.analytics.mobile.fiv.MoatAnalytics;
import com.moat.analytics.mobile.fiv.ReactiveVideoTracker;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app: it starts the stand-in ad server, starts the SDK on an Activity, and
 * creates, loads and shows one ad of each format, printing the listener events and the beacons
 * the stand-in receives, and saving a PNG of the window after each show. Run it with the README's
 * example command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleApp {
    static final String APP_ID = "app1";
    /**
     * Every listener line in order of arrival, shared by all PrintingListeners. has() streams over
     * it while callbacks keep appending, which a copy-on-write list allows without a
     * concurrent-modification failure.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** Prints every callback as "[example] <ad> <event>". */
    class PrintingListener implements FiveAdListener {
        /**
         * Label placed between the prefix and the event. show() and has() look events up by the
         * same label, so it must match the name passed to show().
         */
        final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        void print(String event) {
            String line = "[example] " + name + " " + event;
            events.add(line);
            System.out.println(line);
        }

        public void onFiveAdLoad(FiveAdInterface ad) { print("onFiveAdLoad"); }
        public void onFiveAdError(FiveAdInterface ad, ErrorCode code) { print("onFiveAdError " + code); }
        public void onFiveAdClick(FiveAdInterface ad) { print("onFiveAdClick"); }
        public void onFiveAdClose(FiveAdInterface ad) { print("onFiveAdClose"); }
        public void onFiveAdStart(FiveAdInterface ad) { print("onFiveAdStart"); }
        public void onFiveAdPause(FiveAdInterface ad) { print("onFiveAdPause"); }
        public void onFiveAdResume(FiveAdInterface ad) { print("onFiveAdResume"); }
        public void onFiveAdViewThrough(FiveAdInterface ad) { print("onFiveAdViewThrough"); }
        public void onFiveAdReplay(FiveAdInterface ad) { print("onFiveAdReplay"); }
        public void onFiveAdImpressionImage(FiveAdInterface ad) { print("onFiveAdImpressionImage"); }
        public void onFiveAdStall(FiveAdInterface ad) { print("onFiveAdStall"); }
        public void onFiveAdRecover(FiveAdInterface ad) { print("onFiveAdRecover"); }
    }

    /** The host's own identity for the custom-layout and reward ads, handed back in callbacks. */
    static final class HostAd implements FiveAdInterface {
    }

    Activity activity;
    FrameLayout root;

    /**
     * Steps run strictly in sequence, each ad shown and closed before the next is built.
     * try-with-resources closes the server only after its received list is printed.
     */
    @Test
    public void run() throws Exception {
        try (AdServer server = AdServer.start()) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            root = new FrameLayout(activity);
            activity.setContentView(root);
            activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
            // Robolectric's MediaPlayer plays what it is told of: the movie's length, for any file.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            AdSdkHolder.initialize(activity, new FiveAdConfig(APP_ID));
            // Polls for up to 20 s, which is 1000 checks 20 ms apart, until the SDK's cache state
            // holds a media config. On timeout it only prints and carries on.
            waitUntil("ad list", () -> AdSdkHolder.getInstance().adContext.cacheState.getState().mediaConfig != null, 20000);
            // The ads' resources download after the ad list; an ad is served once they are complete.
            idle(3000);

            CustomLayoutAdView custom = new CustomLayoutAdView(activity, "custom", new HostAd(), root, false, true);
            custom.setListener(new PrintingListener("custom-layout"));
            // Loading goes through the view's inner adView. show() then waits for this listener's
            // load or error event before the layout step.
            custom.adView.loadAd(true);
            // For this format the show step is a layout pass at the root's current width and
            // height.
            show("custom-layout", () -> custom.updateLayout(root.getWidth(), root.getHeight()));
            custom.adView.onClose();

            VideoRewardAd reward = new VideoRewardAd(activity, "reward", new HostAd());
            reward.setListener(new PrintingListener("video-reward"));
            reward.adLoader.loadAd(true);
            // The reward ad shows in a dialog, so window() picks that dialog's decor view for the
            // surfaces and the PNGs.
            show("video-reward", () -> reward.show(activity));
            // The stand-in's reward leaves fullscreen at its end; else Back closes it once played through.
            ShadowDialog.getLatestDialog().onBackPressed();

            FiveAdW320H180 w320 = new FiveAdW320H180(activity, "w320h180", 320);
            w320.setListener(new PrintingListener("w320h180"));
            w320.loadAd();
            // Clearing root first leaves the banner as its only child, so the saved PNG shows just
            // this ad.
            show("w320h180", () -> { root.removeAllViews(); root.addView(w320); });
            w320.controller.onClose();

            FiveAdInFeed inFeed = new FiveAdInFeed(activity, "infeed", 320);
            inFeed.setListener(new PrintingListener("in-feed"));
            inFeed.loadAd();
            show("in-feed", () -> { root.removeAllViews(); root.addView(inFeed); });
            inFeed.controller.onClose();

            // An ad with an OMID verification and a Moat config: the OMID and Moat stand-ins on the
            // class path record what the SDK gives them.
            root.removeAllViews();
            CustomLayoutAdView measured = new CustomLayoutAdView(activity, "measured", new HostAd(), root, false, true);
            measured.setListener(new PrintingListener("measured"));
            measured.adView.loadAd(true);
            show("measured", () -> measured.updateLayout(root.getWidth(), root.getHeight()));
            measured.adView.onClose();
            // Runs the looper another 200 ms after the close, so work the close posts is done
            // before the recorded OMID and Moat events are read.
            idle(200);
            for (AdSession session : Omid.SESSIONS) {
                for (String event : session.events) {
                    System.out.println("[example] measured OMID " + event);
                }
            }
            for (ReactiveVideoTracker tracker : MoatAnalytics.getInstance().trackers) {
                for (String event : tracker.events) {
                    System.out.println("[example] measured Moat " + event);
                }
            }

            // A host WebView page asks the SDK for an ad through the bridge.
            new WebViewPageExample(activity, System.out).run("custom");

            // A final 3 s of looper time gives beacons sent late a chance to reach the server
            // before its list is printed.
            idle(3000);
            // Holds the received list's lock for the whole loop, so code that takes the same lock
            // cannot add an entry mid-iteration.
            synchronized (server.received) {
                for (String line : server.received) {
                    System.out.println("[example] stand-in received " + line);
                }
            }
        }
    }

    /** Waits for the load, shows the ad, saves the window as a PNG, and lets the ad play to its end. */
    void show(String name, Runnable showIt) throws Exception {
        // Each wait also ends on an error, so a failed load or show still yields PNGs and run()
        // moves on to the next ad.
        waitUntil(name + " load", () -> has(name + " onFiveAdLoad") || has(name + " onFiveAdError"), 20000);
        // For the same reason, a show step that throws is printed, not rethrown.
        try {
            showIt.run();
        } catch (RuntimeException e) {
            System.out.println("[example] " + name + " show failed: " + e);
        }
        // giveSurfaces() runs on every poll and always returns true, so TextureViews that appear
        // after the show step still get a surface before start is checked. An error event ends the
        // wait whatever the surfaces.
        waitUntil(name + " start", () -> giveSurfaces(window()) && has(name + " onFiveAdStart")
                || has(name + " onFiveAdError"), 10000);
        idle(500);
        savePng(name);
        // 500 ms plus 2000 ms of looper time passes the 2000 ms length the MediaPlayer shadow
        // reports, so the -end picture is taken after playback.
        idle(2000);
        savePng(name + "-end");
    }

    boolean has(String event) {
        // Prefix matching lets an event with a suffix count: has("w320h180 onFiveAdError") matches
        // "[example] w320h180 onFiveAdError NO_CACHED_AD".
        return events.contains("[example] " + event) || events.stream().anyMatch(e -> e.startsWith("[example] " + event));
    }

    /** The top window: the fullscreen ad's dialog while it shows, else the Activity's. */
    View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but is no longer showing, such as one already dismissed, falls back
        // to the Activity's window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Robolectric never makes a TextureView's surface: the host hands each movie one. */
    static boolean giveSurfaces(View view) {
        // Only TextureViews without a surface get a texture, so repeated calls from each poll
        // leave a view that already has one alone.
        if (view instanceof TextureView && !((TextureView) view).isAvailable()) {
            // The listener is always told 320x180, whatever the view's own size.
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
        }
        // Recurses into every child. For a view that is not a ViewGroup the loop condition fails
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
        return true;
    }

    /**
     * Robolectric draws no movie frames, and a TextureView leaves its place in the window empty:
     * the host decodes the frame at the player's position from the file its MediaPlayer plays
     * (JCodec) and draws it there, under the window, as a device's compositor would.
     */
    static void drawFrames(View view, Canvas canvas) throws Exception {
        ViewParent parent = view.getParent();
        // Climbs to the nearest MovieAdView ancestor, whose player gives the file and position to
        // decode. parent stays null if there is no such ancestor.
        while (parent != null && !(parent instanceof MovieAdView)) {
            parent = parent.getParent();
        }
        // Frames are drawn only for a TextureView that has a surface and sits in a MovieAdView
        // playing through MediaPlayerMoviePlayer. Any other player is skipped.
        if (view instanceof TextureView && ((TextureView) view).isAvailable() && parent != null
                && ((MovieAdView) parent).moviePlayer instanceof MediaPlayerMoviePlayer) {
            MediaPlayerMoviePlayer player = (MediaPlayerMoviePlayer) ((MovieAdView) parent).moviePlayer;
            // The position is capped at 1900 ms and turned into seconds: at 2000 ms the frame is
            // taken at 1.9 s, at 750 ms at 0.75 s.
            Bitmap frame = frame(player.storage.getAbsolutePath(), Math.min(player.getCurrentPosition(), 1900) / 1000.0);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The frame is scaled into the view's rectangle in window coordinates. For example, a
            // 320x180 view at (0, 400) fills (0, 400) to (320, 580).
            canvas.drawBitmap(frame, null, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
        }
        // Keeps descending after drawing, so nested TextureViews get their frames too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            drawFrames(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    /**
     * Decodes the frame at the given second with JCodec, converts it to RGB and packs the cropped
     * area into an ARGB Bitmap.
     */
    static Bitmap frame(String path, double seconds) throws Exception {
        Picture yuv = FrameGrab.getFrameAtSec(new File(path), seconds);
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        // Only the cropped area is copied, while the full width stays the row stride of the RGB
        // plane.
        int w = yuv.getCroppedWidth();
        int h = yuv.getCroppedHeight();
        byte[] data = rgb.getPlaneData(0);
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Plane 0 holds interleaved RGB at three bytes per pixel: pixel (2, 1) in a
                // 320-wide picture starts at 3 × (320 + 2) = 966.
                int i = 3 * (y * rgb.getWidth() + x);
                // Java bytes are signed, and adding 128 maps -128..127 onto 0..255, so -128
                // becomes 0 and 127 becomes 255. The channels are then shifted into place under a
                // fully opaque alpha.
                argb[y * w + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    void savePng(String name) throws Exception {
        View window = window();
        // A window not yet laid out has size 0, and Bitmap.createBitmap rejects a zero size, so at
        // least 1x1 is used.
        int width = Math.max(1, window.getWidth());
        int height = Math.max(1, window.getHeight());
        Bitmap views = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The views are drawn into their own bitmap first, where a TextureView leaves its area
        // transparent.
        window.draw(new Canvas(views));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Movie frames go onto the empty output first and the view bitmap is drawn over them, so
        // frames show only where the views left transparency.
        drawFrames(window, canvas);
        canvas.drawBitmap(views, 0, 0, null);
        File out = new File("target/example/" + name + ".png");
        // Creates target/example on first use. Each run rewrites the PNG under the ad's name.
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("[example] saved " + out);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper, in steps of 20 ms of both clocks, until the condition holds. */
    void waitUntil(String what, Condition condition, long timeoutMs) throws Exception {
        // The condition is checked before each step, so one that already holds returns without
        // idling. A 20000 ms timeout allows at most 1000 checks.
        for (long t = 0; t < timeoutMs; t += 20) {
            if (condition.met()) {
                return;
            }
            idle(20);
        }
        // A timeout is printed and returns normally, so the caller goes on as if the condition
        // held.
        System.out.println("[example] timed out waiting for " + what);
    }

    void idle(long ms) throws InterruptedException {
        // Each step sleeps 20 ms of real time for work off the main thread, then advances the main
        // looper's clock by 20 ms. idle(3000) makes 150 steps.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
