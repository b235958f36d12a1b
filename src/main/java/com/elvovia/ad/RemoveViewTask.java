/*
 * Detaches the listener's view from its parent when run. A view with no parent, or with a parent
 * that is not a ViewGroup, stays where it is.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

public class RemoveViewTask extends SafeRunnable {

    @NonNull
    public final ViewRemovingAnimationListener listener;

    public RemoveViewTask(@NonNull ViewRemovingAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        ViewUtils.removeFromParent(listener.view);
    }
}
