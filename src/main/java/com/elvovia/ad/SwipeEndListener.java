/*
 * When the spring-back animation after a drag that was released without a swipe ends, posts a
 * SwipeEndRunnable to the swipe listener's main-thread handler.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class SwipeEndListener extends AnimatorListenerAdapter {
    public final TouchSwipeListener swipeListener;

    public SwipeEndListener(final TouchSwipeListener swipeListener) {
        super();
        this.swipeListener = swipeListener;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        swipeListener.handler.post(new SwipeEndRunnable(this));
    }
}
