/*
 * Pairs a custom layout with the click listener given to its bind, as the swipe callback a
 * TouchSwipeListener reports touches to.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

/**
 * The tap callback of a custom layout: a tap on one of its click areas goes to the click
 * listener given to CustomLayout.bind.
 */
public class CustomLayoutTouchCallback implements TouchSwipeListener.SwipeCallback {
    @NonNull
    public final CustomLayout customLayout;
    @NonNull
    public final CustomLayout.OnAdClickListener clickListener;

    public CustomLayoutTouchCallback(@NonNull final CustomLayout customLayout,
                                     @NonNull final CustomLayout.OnAdClickListener clickListener) {
        this.customLayout = customLayout;
        this.clickListener = clickListener;
    }
}
