/*
 * Routes each WebView resource request to the interceptor first and returns its response when it
 * is non-null. A null response, or any Throwable from the interceptor, falls back to the default
 * WebViewClient handling, and errors are sent to the remote logger.
 */
package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that lets the interceptor answer each request first
 * and falls back to the default handling otherwise.
 */
public class InterceptingWebViewClient extends WebViewClient {
    public final WebViewBridge bridge;
    public final WebViewRequestInterceptor interceptor;

    public InterceptingWebViewClient(WebViewBridge bridge, WebViewRequestInterceptor interceptor) {
        this.bridge = bridge;
        this.interceptor = interceptor;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            WebResourceResponse webResourceResponse = interceptor.shouldInterceptRequest(view, url);
            if (webResourceResponse != null) {
                return webResourceResponse;
            }
            return super.shouldInterceptRequest(view, url);
        } catch (Throwable t) {
            RemoteLogger.logThrowable(t);
            return super.shouldInterceptRequest(view, url);
        }
    }
}
