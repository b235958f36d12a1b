/*
 * Sends error reports and codes to a remote log endpoint as POST bodies, and only while the
 * current media config enables remote logging. post checks that flag under a static lock, starts a
 * single background handler thread when first needed, and queues the upload there. logThrowable
 * packs an exception's text and stack trace into parameters for post. Failures before or during
 * sending are swallowed, so logging never throws.
 */
package com.elvovia.ad;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.HashMap;
import java.util.Map;

// 端末で発生したエラーをログサーバに送信するロガー
public class RemoteLogger {

    public static final String TAG = "com.elvovia.ad.m0";

    /**
     * Guards the lazy creation of the handler thread and handler that all callers share.
     */
    public static final Object lock = new Object();

    // 単体のスレッドを作って実行する
    public static Handler handler;

    public static HandlerThread handlerThread;

    public static void post(final Map<String, String> newParams) {
        synchronized (lock) {
            // ログの送信にはHandlerスレッドを用いる
            try {
                // Inside the try: before the SDK starts there is no context, and nothing is sent.
                AdContext context = AdSdkHolder.getInstance().adContext;
                // サーバ設定でオンになっていない場合はuploadを行わない
                MediaConfig cache = context.cacheState.getState().mediaConfig;
                // The flag is read on every call, so a config that turns it off stops later sends.
                if (null == cache || !cache.remoteLoggingEnabled) return;
                if (null == handlerThread) {
                    handlerThread = new HandlerThread(TAG);
                    handlerThread.start();
                }
                if (null == handler) {
                    handler = new Handler(handlerThread.getLooper());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The context is read again on the handler thread instead of being
                            // captured.
                            AdContext context = AdSdkHolder.getInstance().adContext;
                            String url = new Uri.Builder()
                                    .scheme("https")
                                    .authority("log.adsdk.example")
                                    .path("ander").toString();
                            String message = context.urlBuilder.buildBody(newParams);
                            context.httpClient.send(url, "POST", message);
                        } catch (Throwable e) {
                            // ロガーの送信失敗はレポートしない
                        }
                    }
                });
            } catch (Throwable e) {
                // この例外は無視する
            }
        }
    }

    // ThrowableのエラーをRemoteLoggerでレポートする
    public static void logThrowable(Throwable e) {
        Map<String, String> params = new HashMap<>();
        // err holds the exception's toString, and st holds the full stack trace from the platform
        // Log helper.
        params.put("err", e.toString());
        params.put("st", Log.getStackTraceString(e));
        RemoteLogger.post(params);
    }
}
