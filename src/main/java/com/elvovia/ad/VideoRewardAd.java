/*
 * Reward-video entry point. It builds an ad request for a slot from the shared SDK context, wraps
 * it in a FiveAdController that loads and manages it, lets callers set a listener, and shows the
 * ad full screen once it is loaded.
 */
package com.elvovia.ad;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class VideoRewardAd {
    public static final FiveAdFormat FORMAT = FiveAdFormat.VIDEO_REWARD;

    @NonNull
    public final com.elvovia.ad.internal.context.AdContext context;
    public final FiveAdController adLoader;

    public VideoRewardAd(Activity activity, String slotId, FiveAdInterface adInterface) {
        AdContext context = AdSdkHolder.getInstance().adContext;
        this.context = context.adContextFactory.createAdRequest(slotId, FORMAT, false, true);
        this.adLoader = new FiveAdController(activity, context, this.context, null, adInterface);
    }

    public void setListener(@Nullable FiveAdListener listener) {
        adLoader.listenerNotifier.listenerRef.set(listener);
    }

    /**
     * Returns true only when the controller is LOADED and its renderer is still present. Full
     * screen then starts from the renderer's current playback position.
     */
    public boolean show(@Nullable Activity activity) {
        FiveAdController loader = this.adLoader;
        boolean success = false;
        if (loader.getState() == FiveAdState.LOADED) {
            AbstractAdView adView = loader.adRenderer.get();
            if (adView != null) {
                loader.showFullScreen(activity, adView.getPlaybackPosition());
                success = true;
            }
        }
        return success;
    }
}
