package com.elvovia.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.SoundState;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK-wide services, created once by AdSdkHolder.initialize and shared by every ad.
 */
public class AdContext {
    @NonNull public final Context context;
    @NonNull public final FiveAdConfig config;
    @NonNull public final ErrorReporter errorReporter;
    @NonNull public final DeviceInfoProvider deviceInfoProvider;
    @NonNull public final AdValidator adValidator;
    // When true a click is reported to the listener before its link opens, otherwise after.
    @NonNull public final AtomicBoolean closeOnClick = new AtomicBoolean(false);

    public AdContext(@NonNull Context context, @NonNull FiveAdConfig config) {
        this.context = context;
        this.config = config;
        this.errorReporter = new ErrorReporter();
        this.deviceInfoProvider = new DeviceInfoProvider(context);
        this.adValidator = new AdValidator(config);
    }

    /**
     * Starts what runs in the background: storage loading, network monitoring, downloads.
     */
    public void start() {
        // The WebView bridge for host pages (WebViewBridge) is created here from these services.
    }
}
