/*
 * Checks that BitmapAdView places the loaded ad's image in its content view once it becomes
 * visible, and that a second visibility adds neither another image nor another onReady. recorder
 * also serves CustomLayoutTest as a ViewEventListener that logs calls by name.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.elvovia.ad.internal.context.LoadedAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapAdViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the names of the listener methods called, in order. */
    /** Records each event by name, and once more marked where it comes off the main thread. */
    static ViewEventListener recorder(final List<String> calls) {
        return (ViewEventListener) Proxy.newProxyInstance(ViewEventListener.class.getClassLoader(),
                new Class<?>[]{ViewEventListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        calls.add(method.getName() + " off the main thread");
                    }
                    return null;
                });
    }

    @Test
    public void showsTheImageAdsImageOnceVisibleAndOnlyOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadedAd loaded = StandInAds.load(tmp.newFolder(), 102, "custom", FiveAdFormat.CUSTOM_LAYOUT);
        List<String> calls = new ArrayList<>();
        BitmapAdView view = new BitmapAdView(activity, loaded, recorder(calls));
        activity.setContentView(view);

        view.onViewVisible();
        // The primary resource's work runs on its file handler; draining that handler and then
        // idling the main looper lets the result reach the view before the asserts.
        StandInAds.drain(loaded.resourceCache.files.get(loaded.ad.primaryResource).handler);
        shadowOf(Looper.getMainLooper()).idle();

        // The image view sits directly under contentView, and its bitmap is 320 px wide.
        assertSame(view.contentView, view.imageView.getParent());
        assertEquals(320, ((BitmapDrawable) view.imageView.getDrawable()).getBitmap().getWidth());
        assertTrue(calls.contains("onReady"));

        // Visible again, as when a fullscreen view closes: still one image and one reset.
        view.onViewVisible();
        StandInAds.drain(loaded.resourceCache.files.get(loaded.ad.primaryResource).handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.contentView.getChildCount());
        assertEquals(1, Collections.frequency(calls, "onReady"));
    }
}
