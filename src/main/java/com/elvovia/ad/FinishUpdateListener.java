/*
 * Writes each frame's animated Integer height into the shared layout params and reapplies them to
 * the swipe listener's target view, so the view shrinks frame by frame until
 * FinishAnimationListener restores it.
 */
package com.elvovia.ad;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

/**
 * Applies each step of the height collapse that follows a swipe-away to the target view.
 */
public class FinishUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final TouchSwipeListener swipeListener;
    public final ViewGroup.LayoutParams layoutParams;

    public FinishUpdateListener(final TouchSwipeListener swipeListener, final ViewGroup.LayoutParams layoutParams) {
        this.swipeListener = swipeListener;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // The animator must produce Integer values, as ValueAnimator.ofInt does; any other value
        // type throws ClassCastException here.
        layoutParams.height = (Integer) animation.getAnimatedValue();
        swipeListener.targetView.setLayoutParams(layoutParams);
    }
}
