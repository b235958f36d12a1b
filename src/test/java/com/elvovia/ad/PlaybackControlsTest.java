/*
 * Builds a FullscreenAdController around a BitmapAdView whose playback position and movie duration
 * are fixed. It then checks that PlaybackControls shows the position as seek-bar progress and as
 * mm:ss text, and that only a seek made by the user reaches the seek listener.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import com.elvovia.ad.internal.ad.fullscreen.ElementDisplayType;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenAd;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenConfig;
import com.elvovia.ad.internal.context.LoadedAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void seekBarShowsPositionOverDurationAndReportsTheUsersSeek() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadedAd loaded = StandInAds.load(tmp.newFolder(), 102, "reward", FiveAdFormat.VIDEO_REWARD);
        AdContext sdk = new AdContext(activity, new FiveAdConfig("app1"));
        // 30 s into an ad of 120 s.
        BitmapAdView adView = new BitmapAdView(activity, loaded, BitmapAdViewTest.recorder(new ArrayList<>())) {
            @Override public int getPlaybackPosition() { return 30000; }
            @Override public int getMovieDuration() { return 120000; }
        };
        FiveAdController ads = new FiveAdController(activity, sdk, loaded.request, null, new FiveAdInterface() {});
        FullscreenAdController player = new FullscreenAdController(activity, adView, ads, loaded,
                new FullScreenConfig(), new ContentHolder(adView), null, sdk);
        // Configuration for a seek bar that is always shown and enabled, on a black background.
        FullScreenAd bar = new FullScreenAd();
        bar.layoutType = ElementDisplayType.ALWAYS;
        bar.backgroundColorArgb = "FF000000";
        bar.isEnabled = true;
        List<Integer> seeks = new ArrayList<>();
        PlaybackControls controls = new PlaybackControls(activity, player, sdk.deviceInfoProvider, bar,
                (seekBar, progress, byUser) -> seeks.add(byUser ? progress : -progress));

        // 30000 of 120000 ms is a quarter of the movie, so the progress reads 25.
        assertEquals(25, controls.seekBar.getProgress());
        assertEquals("00:30", controls.timeText.getText().toString());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(controls.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(controls.seekBar);
        drag.onProgressChanged(controls.seekBar, 60, true);
        drag.onStopTrackingTouch(controls.seekBar);
        // Only the drag's value, 60, was reported: setting the initial 25 never reached the
        // listener.
        assertEquals(List.of(60), seeks);
    }
}
