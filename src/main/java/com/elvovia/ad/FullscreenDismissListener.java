/*
 * Closes the fullscreen ad whenever the dialog it listens to is dismissed, and reports any
 * exception to the SDK error reporter instead of throwing from the callback. Repeated closes
 * return early through the controller's dismissed flag.
 */
package com.elvovia.ad;

import android.content.DialogInterface;

public class FullscreenDismissListener implements DialogInterface.OnDismissListener {

    public final FullscreenAdController controller;

    public FullscreenDismissListener(final FullscreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            controller.closeFullscreen();
        } catch (Exception e) {
            controller.sdkContext.errorReporter.reportError(e);
        }
    }

}
