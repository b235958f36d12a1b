/*
 * Shows playback progress as a second image whose width grows across a full-size base image. Both
 * images come from the image cache, and if either is missing the constructor returns without
 * adding any child.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.PlaybackProgressListener;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectSplitImage;
import com.elvovia.ad.internal.cache.ImageCache;

public class SplitImageView extends FrameLayout implements PlaybackProgressListener {
  public final ImageView backgroundImage;
  public final ImageView progressImage;

  public SplitImageView(
      final Context context,
      final ImageCache imageCache,
      final CustomLayoutObjectSplitImage action) {
    super(context);
    // base
    backgroundImage = imageCache.createView(context, action.baseImage);
    // progress
    progressImage = imageCache.createView(context, action.progressImage);
    if (backgroundImage == null || progressImage == null) {
      return;
    }
    // FIT_XY stretches each image to its view's bounds, so the progress image is squeezed into the
    // current width rather than cropped.
    backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
    progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
    this.addView(backgroundImage, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // initial progress zero
    this.addView(progressImage, new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  @Override
  public void onPlaybackProgress(final int currentDuration, final int totalDuration) {
    final ViewGroup.LayoutParams lp = progressImage.getLayoutParams();
    // Multiplying before dividing keeps precision. With a width of 400 and 3000 of 12000 ms
    // played, this gives 400 * 3000 / 12000 = 100 px.
    lp.width = getWidth() * currentDuration / totalDuration;
    // Setting the layout params again requests a new layout, so the width change takes effect.
    progressImage.setLayoutParams(lp);
  }
}
