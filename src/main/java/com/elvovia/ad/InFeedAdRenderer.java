/*
 * Builds an in-feed ad once the loaded ad is ready. It scales the legacy config's size to the
 * in-feed view's width, fills the HTML template's placeholders with cached file paths, texts and
 * macro URLs, and loads the result into a transparent WebView. A movie overlay placed by the
 * computed area is handed, with the size info, to the controller's showAd. A missing format or
 * legacy config is reported as an error and nothing is built.
 */
package com.elvovia.ad;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.ContextListener;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyAdConfig;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;

public class InFeedAdRenderer implements ContextListener {

    public final FiveAdInFeed inFeed;

    public InFeedAdRenderer(final FiveAdInFeed inFeed) {
        this.inFeed = inFeed;
    }

    @Override
    public void onContextReady(@NonNull LoadedAd loadedAd) {

        // Both lookups fail the same way, with the no-config error code and position 0.
        final FormatConfig formatConfig = Ad.findFormatConfig(loadedAd.ad, inFeed.getSlotId());
        if (formatConfig == null) {
            inFeed.controller.handleError(new AdException(ErrorCode.FIVE_AD_INFEED_NO_CONFIG), 0);
            return;
        }

        final LegacyAdConfig adConfig = formatConfig.legacyCondition;
        if (adConfig == null) {
            inFeed.controller.handleError(new AdException(ErrorCode.FIVE_AD_INFEED_NO_CONFIG), 0);
            return;
        }

        // FiveAdInFeedの大きさを設定
        final int localWidth = inFeed.width;
        // Height keeps the config's aspect ratio at the view's current width; multiplying before
        // dividing limits integer truncation. A 320 by 180 config at width 640 gives height 360. A
        // config width of zero throws ArithmeticException.
        inFeed.height = adConfig.height * inFeed.width / adConfig.width;

        final AdSize originalSize = loadedAd.ad.adSize;
        final int ow = originalSize.width, oh = originalSize.height;
        // The ad size is scaled by the same per-axis factors: a 320 by 180 ad with that config at
        // width 640 gives 640 by 360.
        final int sw = inFeed.width * ow / adConfig.width, sh = inFeed.height * oh / adConfig.height;
        // The movie area is offset by movieX and movieY scaled the same way; the last two entries
        // describe the movie in its own coordinates, starting at 0,0.
        final AdSizeInfo sizeInfo = new AdSizeInfo(
                new AdSizeInfo.SizePx(inFeed.width, inFeed.height),
                new AdSizeInfo.AreaPx(
                        inFeed.width * adConfig.movieX / adConfig.width,
                        inFeed.height * adConfig.movieY / adConfig.height,
                        sw, sh
                ),
                new AdSizeInfo.SizePx(sw, sh),
                new AdSizeInfo.AreaPx(0, 0, sw, sh));

        inFeed.setBackgroundColor(Color.TRANSPARENT);
        WebView wv =  new WebView(inFeed.context);
        // localWidth was read before the height update, and the WebView gets the full computed
        // size.
        final FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(localWidth, inFeed.height);
        wv.setLayoutParams(wvParams);


        Ad ad = loadedAd.ad;

        final StringBuilder builder = new StringBuilder();
        builder.append("<html><head>");
        builder.append("<meta charset='utf-8' />");
        builder.append("</head><body style='margin:0;padding:0'>");

        // A placeholder with no match stays in the HTML as is, such as {{image}} when the image is
        // not cached or not readable.
        String body = adConfig.htmlTemplate;
        // キャッシュ済みの画像があればローカルファイルのパスに置き換える
        Resource imgResource = ad.tertiaryResource;
        CacheEntry cache = loadedAd.resourceCache;
        if (imgResource != null) {
            LocalCacheFile imageFile = cache.files.get(imgResource);
            if (imageFile != null && imageFile.isReadable()) {
                String absPath = imageFile.getAbsolutePath();
                body = body.replace("{{image}}", "file://" + absPath);
            }
        }

        // These macro URLs are never loaded: InFeedWebViewClient matches them exactly and turns
        // them into click, close and replay calls, so both files must use the same strings.
        body = body.replace("{{click-url}}", "https://macro.ads.example/click");
        body = body.replace("{{closeDeprecated-url}}", "https://macro.ads.example/closeDeprecated");
        body = body.replace("{{replay-url}}", "https://macro.ads.example/replay");

        // Null texts become empty strings, so no placeholder text shows.
        body = body.replace("{{description}}", adConfig.descriptionText != null ? adConfig.descriptionText : "");
        body = body.replace("{{button}}", adConfig.buttonText != null ? adConfig.buttonText : "");

        // Each tracker resource with a readable cached file replaces its {{resource:localPath}}
        // token with a file URL; trackers without such a file are skipped.
        if (adConfig.trackers != null) {
            for (Resource res : adConfig.trackers) {
                LocalCacheFile fileRef = cache.files.get(res);
                if (fileRef != null && fileRef.isReadable()) {
                    String absPath = fileRef.getAbsolutePath();
                    body = body.replace("{{resource:" + res.localPath + "}}", "file://" + absPath);
                }
            }
        }


        builder.append(body);
        builder.append("</body></html>");

        String baseUrl = "";
        String mimeType = "text/html";
        String encoding = "UTF-8";
        String historyUrl = "";

        final String html = builder.toString();
        final WebSettings webViewSettings = wv.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        // The page reads the cached resources through file:// URLs.
        webViewSettings.setAllowFileAccess(true);
        // Wide viewport, overview mode and zoom are turned off, so the page lays out at the
        // initial scale set below instead of fitting itself to the view.
        webViewSettings.setUseWideViewPort(false);
        webViewSettings.setLoadWithOverviewMode(false);
        webViewSettings.setSupportZoom(false);
        webViewSettings.setBuiltInZoomControls(false);
        // Scale is given in percent. For example, width 640 with config width 320 gives 200.
        wv.setInitialScale(localWidth * 100 / adConfig.width);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setVerticalScrollbarOverlay(true);

        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Long presses are consumed, and the client intercepts macro links, before the HTML is
        // loaded.
        wv.setOnLongClickListener(new LongClickBlocker(inFeed));
        wv.setWebViewClient(new InFeedWebViewClient(inFeed));
        wv.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);

        inFeed.addView(wv);
        // The overlay and showAd receive the same sizeInfo.
        inFeed.overlayView = new OverlayMovieAdView(this.inFeed.context, this.inFeed.adContext, loadedAd, sizeInfo,
                this.inFeed, this.inFeed.controller);

        // inFeed 自身のサイズを計算した大きさに合わせる
        ViewGroup.LayoutParams params = inFeed.getLayoutParams();
        // Layout params are created when the view has none, or else updated in place, so the
        // in-feed view takes the computed size.
        if (params == null) {
            params = new ViewGroup.LayoutParams(localWidth, inFeed.height);
        } else {
            params.width = localWidth;
            params.height = inFeed.height;
        }
        inFeed.setLayoutParams(params);


        inFeed.controller.showAd(inFeed.overlayView, sizeInfo);
    }

}
