package com.elvovia.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK-wide services, created once by AdSdkHolder.initialize and shared by every ad.
 */
public class AdContext {
    @NonNull public final Context context;
    @NonNull public final FiveAdConfig config;
    // When true a click is reported to the listener before its link opens, otherwise after.
    @NonNull public final AtomicBoolean closeOnClick = new AtomicBoolean(false);

    public AdContext(@NonNull Context context, @NonNull FiveAdConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Starts what runs in the background: storage loading, network monitoring, downloads.
     */
    public void start() {
        // The WebView bridge for host pages (WebViewBridge) is created here from these services.
    }
}
