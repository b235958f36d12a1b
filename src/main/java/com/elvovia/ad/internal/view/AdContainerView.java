/*
 * Hosts an ad's content views in a FrameLayout whose default child layout params are the current
 * contentLayoutParams.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * The frame that holds an ad's content (movie, thumbnail, image). Every child shares one set of
 * layout params, which the ad view replaces as it is measured; a child added without params gets
 * the current ones.
 */
public class AdContainerView extends FrameLayout {
  @NonNull public FrameLayout.LayoutParams contentLayoutParams;

  public AdContainerView(
      @NonNull final Context context, @NonNull final FrameLayout.LayoutParams contentLayoutParams) {
    super(context);
    this.contentLayoutParams = contentLayoutParams;
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    // Hands out the shared instance, not a copy; replacing the field later does not change
    // children that were added before.
    return contentLayoutParams;
  }
}
