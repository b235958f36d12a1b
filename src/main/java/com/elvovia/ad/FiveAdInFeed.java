/*
 * The host-facing in-feed view. It takes the shared AdContext from AdSdkHolder, so
 * AdSdkHolder.initialize must have run first or construction throws IllegalStateException.
 * Loading, state and the listener are all delegated to a LegacyAdController that uses this view
 * both as its container and as the ad object handed to listener callbacks, and loadAd gives
 * InFeedAdRenderer this view to build the content in.
 */
package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The in-feed ad: a FrameLayout of the given width that shows the ad's HTML page over its movie.
 * Its height is set from the ad's layout once the ad is loaded.
 */
public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {
    @NonNull
    public final Context context;
    @NonNull
    public final AdContext adContext;
    @NonNull
    public final String slotId;
    @NonNull
    public final LegacyAdController controller;
    // Size of the ad in pixels; InFeedAdRenderer sets the height.
    public final int width;
    /**
     * Stays 0 until InFeedAdRenderer sets it from the loaded ad's layout.
     */
    public int height;
    // The movie view, once InFeedAdRenderer has built it.
    @Nullable
    public OverlayMovieAdView overlayView;

    public FiveAdInFeed(@NonNull Context context, @NonNull String slotId, int width) {
        super(context);
        this.context = context;
        this.adContext = AdSdkHolder.getInstance().adContext;
        this.slotId = slotId;
        this.width = width;
        this.controller = new LegacyAdController(context, adContext, slotId, FiveAdFormat.IN_FEED, this, this);
    }

    @NonNull
    public String getSlotId() {
        return slotId;
    }

    public void setListener(@Nullable FiveAdListener listener) {
        // The listener goes into the dispatcher's reference, so it can be set or cleared with null
        // before or after loadAd.
        controller.uiEvents.listenerRef.set(listener);
    }

    public void loadAd() {
        // true is the controller's video flag, which it passes on to adSelector.selectAd; a second
        // call ends in an error state.
        controller.loadAd(true, new InFeedAdRenderer(this));
    }

    public FiveAdState getState() {
        return controller.getState();
    }
}
