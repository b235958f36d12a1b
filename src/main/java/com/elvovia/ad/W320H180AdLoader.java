/*
 * Once the ad context is ready, checks that the slot has a usable format config. It then fixes the
 * ad's size info to its own width and height and hands an OverlayMovieAdView to the controller. A
 * missing config reports an error instead.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.ContextListener;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.context.LoadedAd;

public class W320H180AdLoader implements ContextListener {
    public final FiveAdW320H180 ad;

    public W320H180AdLoader(FiveAdW320H180 ad) {
        this.ad = ad;
    }

    @Override
    public void onContextReady(@NonNull LoadedAd loadedAd) {
        FormatConfig formatConfig = Ad.findFormatConfig(loadedAd.ad, this.ad.getSlotId());
        // Needs both a format config for the slot and its legacyObject; otherwise the controller
        // gets FIVE_AD_W320_H180_NO_CONFIG and nothing is shown.
        if (formatConfig == null || formatConfig.legacyObject == null) {
            this.ad.controller.handleError(new AdException(ErrorCode.FIVE_AD_W320_H180_NO_CONFIG), 0);
            return;
        }
        int width = this.ad.width;
        int height = this.ad.height;
        // Every size and area entry is the ad's own width and height from origin 0,0, so a 320x180
        // ad gets sizes of 320x180 and areas of 0,0,320,180.
        this.ad.adSizeInfo = new AdSizeInfo(new AdSizeInfo.SizePx(width, height),
                new AdSizeInfo.AreaPx(0, 0, width, height), new AdSizeInfo.SizePx(width, height),
                new AdSizeInfo.AreaPx(0, 0, width, height));
        this.ad.controller.showAd(
                new OverlayMovieAdView(this.ad.context, this.ad.adContext, loadedAd, this.ad.adSizeInfo, this.ad,
                        this.ad.controller),
                this.ad.adSizeInfo);
    }
}
