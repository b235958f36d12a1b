/*
 * The host-facing 320x180 view, with a height derived from its width. It takes the shared
 * AdContext from AdSdkHolder, so AdSdkHolder.initialize must have run first or construction throws
 * IllegalStateException. A LegacyAdController uses this view as its container and as the ad object
 * in listener callbacks, and W320H180AdLoader gets this view to fill adSizeInfo once the ad is
 * loaded.
 */
package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdSizeInfo;

/**
 * The 320x180 ad: a FrameLayout that shows a movie with its overlay buttons. Its height follows
 * the width in the 320:180 ratio.
 */
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    @NonNull
    public final Context context;
    @NonNull
    public final AdContext adContext;
    @NonNull
    public final String slotId;
    @NonNull
    public final LegacyAdController controller;
    // Size of the ad in pixels.
    public final int width;
    public final int height;
    // Set by W320H180AdLoader once the ad is loaded.
    @Nullable
    public AdSizeInfo adSizeInfo;

    public FiveAdW320H180(@NonNull Context context, @NonNull String slotId, int width) {
        super(context);
        this.context = context;
        this.adContext = AdSdkHolder.getInstance().adContext;
        this.slotId = slotId;
        this.width = width;
        // Integer arithmetic truncates: width 320 gives 180, and width 300 gives 168, since 54000
        // / 320 is 168.75.
        this.height = width * 180 / 320;
        this.controller = new LegacyAdController(context, adContext, slotId, FiveAdFormat.W320_H180, this, this);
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
        // true is the video flag passed on to adSelector.selectAd; a second call ends in an error
        // state.
        controller.loadAd(true, new W320H180AdLoader(this));
    }

    public FiveAdState getState() {
        return controller.getState();
    }
}
