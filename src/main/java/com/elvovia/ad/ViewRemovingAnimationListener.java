/*
 * Removes a view once its animation ends by posting a RemoveViewTask to the given handler. Start
 * and repeat events are ignored.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;

public final class ViewRemovingAnimationListener implements Animation.AnimationListener {

    @NonNull
    public final Handler handler;
    @NonNull
    public final View view;

    public ViewRemovingAnimationListener(@NonNull Handler handler, @NonNull View view) {
        this.handler = handler;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Removal happens later on the handler's thread, not inside this callback. fadeOutView
        // passes a main-looper handler.
        handler.post(new RemoveViewTask(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
