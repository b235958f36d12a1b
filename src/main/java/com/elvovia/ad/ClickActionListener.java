/*
 * Routes clicks on custom layout elements to the ad controller by the ordinal of the click type:
 * toggle pause, click, full screen, sound toggle, replay, close, or open a URL. Ordinal 0 and any
 * ordinal above 7 are ignored.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutClick;

public class ClickActionListener implements CustomLayout.OnAdClickListener {

    @NonNull
    public final FiveAdController adInstance;

    public ClickActionListener(@NonNull FiveAdController adInstance) {
        this.adInstance = adInstance;
    }

    @Override
    public void onAdClick(@NonNull CustomLayoutClick action, int displayCount) {
        switch (action.type.ordinal()) {
            case 1:
                adInstance.togglePause();
                return;
            case 2:
                adInstance.onClick(false);
                return;
            case 3:
                // Full screen opens only while no full-screen dialog exists, so a repeated tap
                // does not open a second one.
                if (adInstance.fullScreenDialog == null) {
                    adInstance.showFullScreen(null, displayCount);
                }
                return;
            case 4:
                // Sets the opposite of the current sound state, so enabled becomes disabled and
                // disabled becomes enabled.
                adInstance.setSoundEnabledByUser(!adInstance.isSoundEnabled());
                return;
            case 5:
                adInstance.replay();
                return;
            case 6:
                adInstance.closeAd(displayCount);
                return;
            case 7:
                String url = action.url;
                // A URL action that carries no URL does nothing.
                if (url == null) {
                    return;
                }
                adInstance.openUrl(url);
                return;
            default:
                return;
        }
    }
}
