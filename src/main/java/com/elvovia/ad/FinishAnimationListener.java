/*
 * Ends the swipe-away: this listener sits on the height-collapse animator that
 * FinishUpdateListener drives, and when the collapse is over it closes the fullscreen ad through
 * the swipe listener's dismiss callback and restores the target view's alpha, translation and
 * height.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs when the height collapse after a swipe-away ends: the fullscreen ad is closed, and the
 * target view is put back as it was before the swipe.
 */
public class FinishAnimationListener extends AnimatorListenerAdapter {
    public final TouchSwipeListener swipeListener;
    public final ViewGroup.LayoutParams layoutParams;
    public final int originalHeight;

    public FinishAnimationListener(final TouchSwipeListener swipeListener, final ViewGroup.LayoutParams layoutParams,
                                   final int originalHeight) {
        this.swipeListener = swipeListener;
        this.layoutParams = layoutParams;
        this.originalHeight = originalHeight;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        try {
            ((BaseAdDismissCallback) swipeListener.dismissCallback).controller.closeFullscreen();
            final View view = swipeListener.targetView;
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setTranslationY(0);
            // The layout params shrunk by FinishUpdateListener get the height from before the
            // collapse back.
            layoutParams.height = originalHeight;
            view.setLayoutParams(layoutParams);
        } catch (Throwable e) {
            RemoteLogger.logThrowable(e);
        }
    }
}
