/*
 * Holds one PlaybackOverlay and sets its loadingView VISIBLE when run; MovieRenderTask or
 * PlaybackCompleteTask later set it back to GONE.
 */
package com.elvovia.ad.internal.view;

import android.view.View;

/** Posted on the overlay's handler when playback stalls for data: shows the loading indicator. */
public class PlaybackStallTask implements Runnable {
  public final PlaybackOverlay overlay;

  public PlaybackStallTask(final PlaybackOverlay overlay) {
    this.overlay = overlay;
  }

  @Override
  public void run() {
    overlay.loadingView.setVisibility(View.VISIBLE);
  }
}
