package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.movie.MediaPlayerMoviePlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stand-in's movie ad played to the end in a MovieAdView, by each of the two players. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<String> calls = new ArrayList<>();

    MovieAdView show(LoadedAd loaded) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MovieAdView view = new MovieAdView(activity, new AdContext(activity, new FiveAdConfig("app1")), loaded,
                BitmapAdViewTest.recorder(calls), null, true);
        activity.setContentView(view);
        // Robolectric's window stays GONE until the app is told it is visible.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return view;
    }

    static void idleMain(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void fullCachePlayerPlaysTheCachedFileToTheEnd() throws Exception {
        LoadedAd loaded = StandInAds.load(tmp.newFolder(), 101, "custom", FiveAdFormat.CUSTOM_LAYOUT);
        String path = loaded.resourceCache.files.get(loaded.ad.primaryResource).getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 100));
        MovieAdView view = show(loaded);
        MediaPlayerMoviePlayer player = (MediaPlayerMoviePlayer) view.moviePlayer;
        idleMain(0);
        player.renderer.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        idleMain(200);

        assertTrue(calls.toString(), calls.contains("onReset"));
        assertEquals(MovieAdView.PlayerState.PLAYING, view.state);
        assertEquals(2000, player.getDuration());
        int position = player.getCurrentPosition();
        idleMain(1000);
        assertEquals(position + 1000, player.getCurrentPosition());
        idleMain(1500);
        assertTrue(view.isPlaybackCompleted());
        assertTrue(calls.contains("onDuration"));
    }
}
