package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.elvovia.ad.WebViewBridge.WebViewRequestHandler;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ClickRedirectType;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;

/**
 * 広告がクリックされた時のタスク。リダイレクト種別に応じてビーコン送信やIntentのstartを行う。
 */
public class AdClickTask extends SafeRunnable {

    @NonNull
    public final Ad ad;
    @NonNull
    public final Intent intent;
    @NonNull
    public final BeaconParams beacon;
    @NonNull
    public final WebViewRequestHandler requestHandler;

    public AdClickTask(@NonNull WebViewRequestHandler requestHandler, @NonNull Ad ad, @NonNull Intent intent, @NonNull BeaconParams beacon) {
        this.requestHandler = requestHandler;
        this.ad = ad;
        this.intent = intent;
        this.beacon = beacon;
    }

    /**
     * Browser and app redirects end by starting the given intent from the request handler's context.
     * Webview redirects and unknown types do nothing here. The beacon type only enqueues a click
     * beacon.
     */
    @Override
    public void execute() {
        // リダイレクト先を決定する
        Context target;
        if (ad.redirectType == ClickRedirectType.REDIRECT_IN_BROWSER) {
            target = requestHandler.context;
        } else if (ad.redirectType == ClickRedirectType.REDIRECT_IN_WEBVIEW) {
            // 何もしない
            return;
        } else if (ad.redirectType == ClickRedirectType.BEACON) {
            beacon.isStarted = true;
            requestHandler.beaconSender.taskQueue.enqueue(
                    new AdBeaconTask(beacon, requestHandler.beaconSender.urlBuilder, requestHandler.beaconSender.httpClient));
            // ビーコンのみ送信する
            return;
        } else if (ad.redirectType == ClickRedirectType.REDIRECT_TO_APP) {
            // Without an app URL, the app redirect starts the given intent and sends no beacon.
            if (ad.appUrl == null) {
                target = requestHandler.context;
            } else {
                beacon.isStarted = true;
                requestHandler.beaconSender.taskQueue.enqueue(
                        new AdBeaconTask(beacon, requestHandler.beaconSender.urlBuilder, requestHandler.beaconSender.httpClient));
                // appUrl is parsed as an intent URI. Adding BROWSABLE and clearing component
                // and selector means only activities accepting browsable intents can receive it,
                // never a named component, and clearing the grant flags means it grants no URI
                // permissions.
                try {
                    Intent openAppIntent = Intent.parseUri(
                            ad.appUrl, Intent.URI_INTENT_SCHEME);
                    openAppIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    openAppIntent.setComponent(null);
                    openAppIntent.setSelector(null);
                    openAppIntent.setFlags(openAppIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    requestHandler.context.startActivity(openAppIntent);
                    return;
                } catch (Throwable e) {
                    requestHandler.logger.reportError(e);
                    // 失敗した場合は本来のintentにフォールバック
                    target = requestHandler.context;
                }
            }
        } else {
            return;
        }
        target.startActivity(intent);
    }
}
