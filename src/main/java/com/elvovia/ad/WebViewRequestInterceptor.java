/*
 * Mirrors the two shouldInterceptRequest forms of WebViewClient, one taking a WebResourceRequest
 * and one a bare URL string, so an implementation can answer either form.
 */
package com.elvovia.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

/**
 * Answers a WebView's request in place of the network. A null answer leaves the request to the
 * WebView.
 */
public interface WebViewRequestInterceptor {
    @Nullable
    WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);

    @Nullable
    WebResourceResponse shouldInterceptRequest(WebView view, String url);
}
