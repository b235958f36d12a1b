/*
 * Runs on the swipe listener's handler after the cancel reset animation and calls setupViews on
 * the controller's primary and secondary views, skipping a null one; the dismiss callback must be
 * a BaseAdDismissCallback or the cast throws.
 */
package com.elvovia.ad;

public class DismissEndRunnable extends SafeRunnable {
    public final DismissEndListener endListener;

    public DismissEndRunnable(final DismissEndListener endListener) {
        super();
        this.endListener = endListener;
    }

    @Override
    public void execute() {
        final BaseAdDismissCallback t = (BaseAdDismissCallback) endListener.swipeListener.dismissCallback;
        if (t.controller.primaryView != null) {
            t.controller.primaryView.setupViews();
        }

        if (t.controller.secondaryView != null) {
            t.controller.secondaryView.setupViews();
        }
    }
}
