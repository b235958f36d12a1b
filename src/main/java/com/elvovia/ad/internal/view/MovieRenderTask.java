/*
 * Holds one PlaybackOverlay and, when run, sets that overlay's loadingView to GONE; running it
 * again only repeats the same visibility.
 */
package com.elvovia.ad.internal.view;

import android.view.View;

/** Posted on the overlay's handler when a stall ends: hides the loading indicator again. */
public class MovieRenderTask implements Runnable {
  public final PlaybackOverlay overlay;

  public MovieRenderTask(final PlaybackOverlay overlay) {
    this.overlay = overlay;
  }

  @Override
  public void run() {
    overlay.loadingView.setVisibility(View.GONE);
  }
}
