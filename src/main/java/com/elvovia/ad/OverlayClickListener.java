/*
 * Click handler on an overlay layout: it turns sound on as the user's choice through the
 * controller, passing the layout along, and logs any error instead of throwing it.
 */
package com.elvovia.ad;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public final class OverlayClickListener implements View.OnClickListener {
    @NonNull
    public final LegacyAdController controller;
    @NonNull
    public final FrameLayout layout;

    public OverlayClickListener(@NonNull LegacyAdController controller, @NonNull FrameLayout layout) {
        this.controller = controller;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        try {
            controller.setSoundEnabledByUser(true, layout);
        } catch (Throwable e) {
            RemoteLogger.logThrowable(e);
        }
    }
}
