package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.format_config.FormatConfigBeacons;
import com.elvovia.ad.internal.ad.legacy_config.ButtonDisplayConfig;
import com.elvovia.ad.internal.ad.legacy_config.ShowButtonType;
import com.elvovia.ad.internal.ad.legacy_config.ButtonPosition;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.view.ViewComponent;

import java.util.List;

/**
 * Shows an HTML ad in a WebView with close, replay and CTA buttons overlaid. buildDialog() must run
 * before showDialog(); showDialog() does nothing without a web view.
 */
public class WebAdView implements ViewComponent {

    @NonNull
    public final Context context;
    @NonNull
    public final LoadedAd adContext;
    @NonNull
    public final AdSizeInfo sizeInfo;
    @NonNull
    public final MovieAdView host;
    @NonNull
    public final FrameLayout container;
    /**
     * Acts as the page's WebAdListener, supplies the format config that decides button display,
     * and is handed to each overlay button.
     */
    @NonNull
    public final LegacyAdController callback;
    @NonNull
    public final FormatConfigBeacons formatConfig;

    /**
     * Created by buildDialog. showDialog returns early while it is null.
     */
    @Nullable
    public WebView webView;
    
    /**
     * Page actions map one to one: click calls onInstall, closeDeprecated calls onClose, replay
     * calls onReplay, and a numbered choice calls onChoice with that number. onError receives a
     * choice number that fails to parse.
     */
    public interface WebAdListener {
        void onInstall();
        void onClose();
        void onReplay();
        void onChoice(int choice);
        void onError(Throwable t);
    }

    /**
     * The overlay views are created anew on each showDialog call. Only those whose button type
     * allows display are added to container.
     */
    @Nullable
    public View topRightView;
    @Nullable
    public View topLeftView;
    @Nullable
    public FrameLayout bottomRightLayout;

    public WebAdView(
            @NonNull Context context,
            @NonNull LoadedAd loadedAd,
            @NonNull AdSizeInfo sizeInfo,
            @NonNull MovieAdView host,
            @NonNull FrameLayout container,
            @NonNull LegacyAdController callback,
            @NonNull FormatConfigBeacons formatConfig
    ) {
        this.context = context;
        this.adContext = loadedAd;
        this.sizeInfo = sizeInfo;
        this.host = host;
        this.container = container;
        this.callback = callback;
        this.formatConfig = formatConfig;
    }
    
    public static final String TAG = "com.elvovia.ad.b0";

    /**
     * テンプレートからHTMLを組み立ててWebViewに読み込む。
     */
    public static void setupWebView(
            @NonNull WebView webView,
            @NonNull CacheEntry cacheEntry,
            @NonNull FormatConfigBeacons formatConfig,
            @Nullable Resource image,
            @NonNull WebAdListener listener) {

        // The template body goes inside a fixed head whose viewport is formatConfig.width pixels
        // wide; for example, width 320 gives width=320px. The wide-viewport and overview settings
        // below then fit that width to the view.
        final StringBuilder builder = new StringBuilder();
        builder.append("<html><head>");
        builder.append("<meta charset='utf-8' />");
        builder.append(String.format(
                "<meta name='viewport' content='width=%dpx' />",
                formatConfig.width));
        builder.append("</head><body style='margin:0;padding:0'>");

        String bodyString = formatConfig.template;
        // The image placeholder is replaced only when the cached file exists and is readable.
        // Otherwise {{image}} stays in the page literally.
        if (image != null) {
            // 画像が設定されている場合はリソースを設置
            LocalCacheFile bodyCacheFile = cacheEntry.files.get(image);
            if (bodyCacheFile != null && bodyCacheFile.isReadable()) {
                String filePath = bodyCacheFile.getAbsolutePath();
                bodyString = bodyString.replace("{{image}}", "file://" + filePath);
            }
        }

        // Action placeholders become fixed URLs that the WebViewClient below recognises, so
        // following them calls the listener instead of loading a page.
        bodyString = bodyString.replace(
                "{{install-url}}",
                "https://actions.example/click");
        bodyString = bodyString.replace(
                "{{back-url}}",
                "https://actions.example/closeDeprecated");
        bodyString = bodyString.replace(
                "{{replay-url}}",
                "https://actions.example/replay");
        // Numbered choice placeholders keep their number. {{choice12-url}} becomes the choice
        // action URL ending in 12, which the client parses back to 12.
        bodyString = bodyString.replaceAll(
                "\\{\\{choice([0-9]+)-url\\}\\}",
                "https://actions.example/choice$1");

        List<Resource> resources = formatConfig.resources;

        // Each resource placeholder is keyed by its localPath, e.g. {{resource:img/a.png}}. A
        // resource that is missing from the cache or unreadable leaves its placeholder as is.
        if (resources != null) {
            for (Resource resource : resources) {
                LocalCacheFile resourceCacheFile = cacheEntry.files.get(resource);
                if (resourceCacheFile != null && resourceCacheFile.isReadable()) {
                    String filePath = resourceCacheFile.getAbsolutePath();
                    bodyString = bodyString.replace(
                            "{{resource:" + resource.localPath + "}}",
                            "file://" + filePath
                    );
                }
            }
        }

        builder.append(bodyString);

        builder.append("</body></html>");
        String html = builder.toString();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page reads the cached resources through file:// URLs.
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        webView.setBackgroundColor(Color.WHITE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);

        // Stays hidden until showDialog() makes it visible.
        webView.setVisibility(View.GONE);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Consuming every long click keeps the WebView's default long-press handling, such as text
        // selection, from starting.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the fixed action URLs are consumed; any other URL returns false and the
                // WebView loads it itself. If the listener throws, the error is logged and the URL
                // still counts as handled.
                try {
                    if (url.equals("https://actions.example/click")) {
                        listener.onInstall();
                        return true;
                    } else if (url.equals("https://actions.example/closeDeprecated")) {
                        listener.onClose();
                        return true;
                    } else if (url.equals("https://actions.example/replay")) {
                        listener.onReplay();
                        return true;
                    } else if (url.startsWith("https://actions.example/choice")) {
                        // A choice suffix that is not a number, such as "x", reports onError and
                        // then still calls onChoice with -1.
                        int choice = -1;
                        try {
                            choice = Integer.parseInt(url.replace("https://actions.example/choice", ""));
                        } catch (Throwable t) {
                            listener.onError(t);
                            String mes = "failed to send onAnswer. url = " + url;
                        }
                        listener.onChoice(choice);
                        return true;
                    }
                } catch (Throwable t) {
                    RemoteLogger.logThrowable(t);
                    return true;
                }
                return false;
            }
        });
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public void buildDialog() {
        webView = new WebView(context);
        // The ad's tertiary resource fills {{image}}, and the controller receives the page
        // actions.
        setupWebView(webView, adContext.resourceCache, formatConfig, adContext.ad.tertiaryResource, callback);
    }

    @Override
    public void showDialog() {
        if (webView == null) {
            return;
        }

        // レンダリング領域の幅と広告素材の幅からコンテンツの幅を計算
        int webViewWidth = formatConfig.width * sizeInfo.movieSize.width / adContext.ad.adSize.width;
        // Width and height use the same integer scaling: multiply first, then divide by the ad
        // size. For example, template width 320 with movie width 1080 and ad width 640 gives 320 ×
        // 1080 / 640 = 540.
        int webViewHeight = formatConfig.height * sizeInfo.movieSize.height / adContext.ad.adSize.height;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
        params.gravity = Gravity.CENTER;

        webView.setVisibility(View.VISIBLE);

        // A null config hides all three buttons, because each flag below requires a config.
        ButtonDisplayConfig buttonConfig = OverlayFactory.findButtonConfig(
                adContext.request.format,
                callback.getAdFormatConfig()
        );
        topRightView = OverlayFactory.createTopRightButton(context, host, callback);
        topLeftView = OverlayFactory.createTopLeftButton(context, host, callback);
        bottomRightLayout = new FrameLayout(context);
        OverlayFactory.fillSoundButton(context, bottomRightLayout, callback);

        // A button is added only when its type is AFTER_VIEW_THROUGH or ALL_TIME. Any other type
        // leaves it out, even though its view was already created above.
        boolean isCloseButtonVisible = buttonConfig != null && (
                buttonConfig.closeButtonType == ShowButtonType.AFTER_VIEW_THROUGH ||
                buttonConfig.closeButtonType == ShowButtonType.ALL_TIME
        );
        boolean isReplayButtonVisible = buttonConfig != null && (
                buttonConfig.replayButtonType == ShowButtonType.AFTER_VIEW_THROUGH ||
                buttonConfig.replayButtonType == ShowButtonType.ALL_TIME
        );
        boolean isCtaButtonVisible = buttonConfig != null && (
                buttonConfig.ctaButtonType == ShowButtonType.AFTER_VIEW_THROUGH ||
                buttonConfig.ctaButtonType == ShowButtonType.ALL_TIME
        );

        if (isCloseButtonVisible) {
            // The button size is a fraction of the ad unit width: 0.05 of 1080 gives 54 px. Close
            // uses topMargin, replay sideMargin and CTA bottomMargin, each passed as the size
            // argument.
            int buttonSizePx = (int) (sizeInfo.adUnitSize.width * buttonConfig.topMargin);
            container.addView(
                    topRightView,
                    OverlayFactory.createButtonLayoutParams(
                            ButtonPosition.TOP_RIGHT,
                            buttonSizePx, 0,
                            sizeInfo.adUnitSize.width,
                            sizeInfo.adUnitSize.height));
        }

        if (isReplayButtonVisible) {
            int buttonSizePx = (int) (sizeInfo.adUnitSize.width * buttonConfig.sideMargin);
            container.addView(
                    topLeftView,
                    OverlayFactory.createButtonLayoutParams(
                            ButtonPosition.TOP_LEFT,
                            buttonSizePx, 0,
                            sizeInfo.adUnitSize.width,
                            sizeInfo.adUnitSize.height));
        }

        if (isCtaButtonVisible) {
            // The other buttons receive the ad unit size. This layout instead receives the movie
            // area's right and bottom edges (its offset plus its size), so it is placed against
            // the movie rather than the whole ad unit.
            int buttonSizePx = (int) (sizeInfo.adUnitSize.width * buttonConfig.bottomMargin);
            container.addView(
                    bottomRightLayout,
                    OverlayFactory.createButtonLayoutParams(
                            ButtonPosition.BOTTOM_RIGHT,
                            buttonSizePx, 0,
                            sizeInfo.movieUnitArea.x + sizeInfo.movieSize.width,
                            sizeInfo.movieUnitArea.y + sizeInfo.movieSize.height));
        }

        // The WebView goes into host, while the buttons go into container.
        host.addView(webView, params);

        // 中心から拡大表示するアニメーション
        ScaleAnimation animation = new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // Grows from zero to full size about its center over 300 ms and keeps the final frame.
        animation.setDuration(300);
        animation.setFillAfter(true);
        webView.startAnimation(animation);
    }

    @Override
    public void clear() {
        // removeFromParent skips null, so clear also works before buildDialog or showDialog has
        // run.
        ViewUtils.removeFromParent(webView);
        ViewUtils.removeFromParent(topRightView);
        ViewUtils.removeFromParent(topLeftView);
        ViewUtils.removeFromParent(bottomRightLayout);
    }

    @Override
    public FrameLayout getView() {
        // Null until showDialog() has run.
        return bottomRightLayout;
    }
}
