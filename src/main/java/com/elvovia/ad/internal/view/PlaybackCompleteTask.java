/*
 * Holds one PlaybackOverlay and, when run, clears keep-screen-on through the overlay's static
 * helper and then hides the loading view, so no indicator survives completion.
 */
package com.elvovia.ad.internal.view;

import android.view.View;

/** Posted on the overlay's handler when playback completes: the screen may turn off again. */
public class PlaybackCompleteTask implements Runnable {
  public final PlaybackOverlay overlay;

  public PlaybackCompleteTask(final PlaybackOverlay overlay) {
    this.overlay = overlay;
  }

  @Override
  public void run() {
    PlaybackOverlay.disableKeepScreenOn(overlay);
    overlay.loadingView.setVisibility(View.GONE);
  }
}
