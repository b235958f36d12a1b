/*
 * Turns the macro URLs written into the in-feed HTML into click, close and replay calls on the
 * in-feed controller. Each call passes the overlay movie's current position, or 0 when there is no
 * overlay.
 */
package com.elvovia.ad;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InFeedWebViewClient extends WebViewClient {

    public final FiveAdInFeed feed;

    public InFeedWebViewClient(final FiveAdInFeed feed) {
        this.feed = feed;
    }

    @Override
    public boolean shouldOverrideUrlLoading(
            WebView view,
            String url) {
        // Returning true stops the WebView from loading a matched macro URL. Any other URL returns
        // false and is left to the WebView; if a handler throws, the throwable is logged and false
        // is returned as well.
        try {
            if (url.equals("https://macro.ads.example/click")) {
                feed.controller.handleClick(feed.overlayView != null ? feed.overlayView.moviePlayer.getCurrentPosition() : 0);
                return true;
            } else if (url.equals("https://macro.ads.example/closeDeprecated")) {
                feed.controller.close(feed.overlayView != null ? feed.overlayView.moviePlayer.getCurrentPosition() : 0);
                return true;
            } else if (url.equals("https://macro.ads.example/replay")) {
                feed.controller.replayAd(feed.overlayView != null ? feed.overlayView.moviePlayer.getCurrentPosition() : 0, true);
                return true;
            }
        } catch (Throwable t) {
            RemoteLogger.logThrowable(t);
        }
        return false;
    }
}
