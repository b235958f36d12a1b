/*
 * Holds the fullscreen controller for the swipe-to-dismiss animation, and FinishAnimationListener
 * casts the swipe listener's dismiss callback to this class to reach controller.closeFullscreen.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

/**
 * The swipe-to-dismiss callback of a fullscreen ad: it reaches the controller whose end cards are
 * removed while a drag runs, rebuilt when the view snaps back, and closed when it is swiped away.
 */
public class BaseAdDismissCallback implements TouchSwipeListener.DismissCallback {
    @NonNull
    public final FullscreenAdController controller;

    public BaseAdDismissCallback(@NonNull final FullscreenAdController controller) {
        this.controller = controller;
    }
}
