/*
 * Exercises CustomLayout's touch handling over a BitmapAdView. show binds the layout to the ad
 * with a click callback that collects each area hit, gives it a 320x180-unit config and attaches
 * it at 640x360 px, so every layout unit spans two pixels. A tap is a down and an up event 50 ms
 * apart at one point. The tests cover which area wins where two overlap, areas that depend on
 * whether playback has completed, and a fast horizontal fling on a fullscreen ad.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutClick;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutCondition;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectAction;
import com.elvovia.ad.internal.ad.custom_layout.TimeRange;
import com.elvovia.ad.internal.ad.custom_layout.TimeRangeType;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfig;
import com.elvovia.ad.internal.context.LoadedAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomLayoutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void tap(View view, float x, float y) {
        // Both events share one down time and one point, so they read as a single gesture with no
        // movement: a tap, not a drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Binds a custom layout of 320x180 units with these click areas to adView, shown at 640x360 px. */
    static CustomLayout show(Activity activity, AbstractAdView adView, LoadedAd loaded, List<CustomLayoutClick> clicked,
            CustomLayoutClick... areas) {
        CustomLayout layout = new CustomLayout(activity, new AdContext(activity, new FiveAdConfig("app1")));
        // The click callback drops the position and collects only the area, in the order of the
        // taps.
        layout.bind(adView, loaded, null, (click, position) -> clicked.add(click), null);
        layout.setLayout(new CustomLayoutConfig(320, 180, new ArrayList<>(), Arrays.asList(areas)));
        activity.setContentView(layout, new FrameLayout.LayoutParams(640, 360));
        // Idling lets layout run, so the areas have pixel bounds before any tap.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    @Test
    public void tapOnAClickAreaReachesTheClickListenerWithTheTopmostArea() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadedAd loaded = StandInAds.load(tmp.newFolder(), 102, "custom", FiveAdFormat.CUSTOM_LAYOUT);
        BitmapAdView adView = new BitmapAdView(activity, loaded, BitmapAdViewTest.recorder(new ArrayList<>()));
        List<CustomLayoutClick> clicked = new ArrayList<>();
        // The redirect area covers x 0-320 px, the sound area x 200-640 px and lies above it.
        CustomLayoutClick redirect = new CustomLayoutClick(CustomLayoutObjectAction.REDIRECT, 0, 0, 1, 160, 180, null, null);
        CustomLayoutClick sound = new CustomLayoutClick(CustomLayoutObjectAction.TOGGLE_SOUND, 100, 0, 2, 220, 180, null, null);
        CustomLayout layout = show(activity, adView, loaded, clicked, redirect, sound);

        // x 100 lies only in the redirect area; x 260 lies in both, and the sound area wins
        // because it is above.
        tap(layout, 100, 100);
        tap(layout, 260, 100);

        assertEquals(Arrays.asList(redirect, sound), clicked);
    }

    @Test
    public void playStartAreasHoldWhilePlayingAndPlayEndAreasOnceEnded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadedAd loaded = StandInAds.load(tmp.newFolder(), 102, "custom", FiveAdFormat.CUSTOM_LAYOUT);
        boolean[] ended = {false};
        // isPlaybackCompleted is overridden so the test can switch between playing and ended
        // without a movie.
        BitmapAdView adView = new BitmapAdView(activity, loaded, BitmapAdViewTest.recorder(new ArrayList<>())) {
            @Override public boolean isPlaybackCompleted() { return ended[0]; }
        };
        List<CustomLayoutClick> clicked = new ArrayList<>();
        // The play-start area covers x 0-320 px and the play-end area x 320-640 px.
        CustomLayoutClick start = new CustomLayoutClick(CustomLayoutObjectAction.REDIRECT, 0, 0, 1, 160, 180,
                new CustomLayoutCondition(new TimeRange(TimeRangeType.PLAY_START, null, null), null, null), null);
        CustomLayoutClick end = new CustomLayoutClick(CustomLayoutObjectAction.REDIRECT, 160, 0, 1, 160, 180,
                new CustomLayoutCondition(new TimeRange(TimeRangeType.PLAY_END, null, null), null, null), null);
        CustomLayout layout = show(activity, adView, loaded, clicked, start, end);

        // While playing, the left tap hits the play-start area and the right tap is ignored; after
        // ended flips, the left tap is ignored and the right tap hits the play-end area, giving
        // [start, end].
        tap(layout, 100, 100);
        tap(layout, 500, 100);
        ended[0] = true;
        tap(layout, 100, 100);
        tap(layout, 500, 100);

        assertEquals(Arrays.asList(start, end), clicked);
    }

    @Test
    public void aQuickStraightFlingSwipesTheFullscreenAdAway() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadedAd loaded = StandInAds.load(tmp.newFolder(), 102, "reward", FiveAdFormat.VIDEO_REWARD);
        AdContext sdk = new AdContext(activity, new FiveAdConfig("app1"));
        BitmapAdView adView = new BitmapAdView(activity, loaded, BitmapAdViewTest.recorder(new ArrayList<>()));
        // The dismiss callback passed to bind wraps this player, so the swipe has a fullscreen
        // controller to act on.
        FiveAdController ads = new FiveAdController(activity, sdk, loaded.request, null, new FiveAdInterface() {});
        FullscreenAdController player = new FullscreenAdController(activity, adView, ads, loaded,
                new FullScreenConfig(), new ContentHolder(adView), null, sdk);
        CustomLayout layout = new CustomLayout(activity, sdk);
        layout.bind(adView, loaded, null, (click, position) -> { }, new BaseAdDismissCallback(player));
        // No click areas, so the gesture cannot be taken as a click.
        layout.setLayout(new CustomLayoutConfig(320, 180, new ArrayList<>(), new ArrayList<>()));
        activity.setContentView(layout, new FrameLayout.LayoutParams(640, 360));
        shadowOf(Looper.getMainLooper()).idle();

        // 100 px to the right in 40 ms, well short of half the width, with no vertical movement.
        long t = SystemClock.uptimeMillis();
        // Down, then moves of 50 px at 20 ms and 40 ms, then up at 50 ms: a straight, fast
        // horizontal gesture.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 100, 0));
        // Runs 250 ms of looper time so the fling animation ends before the translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        // Flung away (twice the drag) rather than snapped back to 0.
        assertEquals(200, layout.getTranslationX(), 1);
    }
}
