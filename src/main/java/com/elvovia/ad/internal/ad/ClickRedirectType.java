/*
 * Enum of four values that a click handler branches on to pick its target.
 */
package com.elvovia.ad.internal.ad;

/**
 * What a click on the ad opens: the browser, an in-app web view, nothing but the click beacon,
 * or another app.
 */
public enum ClickRedirectType {
    REDIRECT_IN_BROWSER,
    REDIRECT_IN_WEBVIEW,
    BEACON,
    REDIRECT_TO_APP
}
