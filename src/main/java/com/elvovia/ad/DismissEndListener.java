/*
 * When the reset animation after a cancelled drag ends, posts a DismissEndRunnable to the swipe
 * listener's main-thread handler so the controller's views are set up again.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class DismissEndListener extends AnimatorListenerAdapter {
    public final TouchSwipeListener swipeListener;

    public DismissEndListener(final TouchSwipeListener swipeListener) {
        super();
        this.swipeListener = swipeListener;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        swipeListener.handler.post(new DismissEndRunnable(this));
    }
}
