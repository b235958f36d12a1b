package com.elvovia.ad;

import android.util.Log;

import java.util.HashMap;

// SDK内で発生したエラーをログサーバに送信する
public final class ErrorReporter {
    // "wa" コードをログサーバに送信する
    public void reportMessage(final String waCode) {
        // Sends one parameter keyed wa. Like every post, nothing is sent unless the media config
        // allows it.
        HashMap<String, String> params = new HashMap<>();
        params.put("wa", waCode);
        RemoteLogger.post(params);
    }

    // ThrowableのエラーをRemoteLoggerでレポートする
    public void reportError(Throwable e) {
        RemoteLogger.logThrowable(e);
    }

    // Debug trace: written to the device log only, never sent.
    public void d(String message) {
        Log.d(RemoteLogger.TAG, message);
    }
}
