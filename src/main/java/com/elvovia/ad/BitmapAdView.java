/*
 * Shows an ad as one still image inside the content view inherited from AbstractAdView. On the
 * first visible event it asks the ad's cache session for the bitmap of the primary resource. On
 * success it adds an ImageView and tells the listener the ad is ready; on failure it passes the
 * error on. updatePlayback does no playback work and only reports viewability with the current
 * visible ratio.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.cache.ImageCache;

/**
 * Still-image ad view with no playback. Position, duration and movie duration are all 0, and
 * the playback controls do nothing.
 */
public class BitmapAdView extends AbstractAdView {

    // イベントリスナ
    public final ViewEventListener listener;

    // 画像キャッシュ
    public final ImageCache cache;

    /**
     * Stays null until the first visible event, and its being set is what keeps later events from
     * loading again.
     */
    public ImageCache.LoadCallback bitmapCallback;

    // imageview
    public ImageView imageView;

    public BitmapAdView(@NonNull Context applicationContext,
                     @NonNull com.elvovia.ad.internal.context.LoadedAd ad,
                     @NonNull ViewEventListener listener) {
        super(applicationContext, ad, null);
        this.listener = listener;
        this.cache = ad.cacheSession;
    }


    @Override
    public void stopPlayback() {
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getPlaybackPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getMovieDuration() {
        return 0;
    }

    @Override
    public void resumeIfPaused() {
    }

    @Override
    public void onViewVisible() {
        // The callback is created and the bitmap loaded on the first visible event only, so a
        // later one adds no second image view.
        if (null == this.bitmapCallback) {
            this.bitmapCallback = new ImageCache.LoadCallback() {
                @Override
                public void onLoaded(@NonNull Bitmap bitmap) {
                    imageView = new ImageView(context);
                    imageView.setImageBitmap(bitmap);
                    // The image takes the content view's own layout params, so its size follows
                    // the container.
                    contentView.addView(imageView, contentView.contentLayoutParams);
                    listener.onReady();
                }

                @Override
                public void onError(@NonNull AdException exception) {
                    // Position 0 goes with the error because a still image has no playback time.
                    listener.handleError(exception, 0);
                }
            };
            // The bitmap is looked up by the ad's primary resource, and the result arrives through
            // the stored callback.
            cache.loadBitmap(adContext.ad.primaryResource, this.bitmapCallback);
        }
    }

    @Override
    public boolean isPlaybackCompleted() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void togglePause() {
    }

    @Override
    public void updatePlayback() {
        double visibleRatio = getVisibleRatio();
        // Each call reports wall-clock milliseconds together with the share of the view that is on
        // screen right now.
        listener.onViewability(System.currentTimeMillis(), visibleRatio);
    }

    @Override
    public void replay() {

    }

    @Override
    public void setSoundEnabled(boolean enabled) {

    }

    @Override
    public boolean isSoundEnabled() {
        return false;
    }

    @Override
    public void seekTo(int msec) {

    }

}
