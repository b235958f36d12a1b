package com.elvovia.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.DeviceInfo;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK-wide services, created once by AdSdkHolder.initialize and shared by every ad.
 */
public class AdContext {
    @NonNull public final Context context;
    @NonNull public final FiveAdConfig config;
    // When true a click is reported to the listener before its link opens, otherwise after.
    @NonNull public final AtomicBoolean closeOnClick = new AtomicBoolean(false);
    // The cache state starts empty, with no media config.
    @NonNull public final StateHolder cacheState = new StateHolder(new CacheSnapshot(
            new AdBundle(new ArrayList<>(), new HashMap<>(), new HashMap<>(), null), null, 0));
    @NonNull public final HttpSender httpClient = new HttpSender(new HttpUrlConnectionFactory());
    @NonNull public final DeviceInfoProvider deviceInfoProvider;
    @NonNull public final BeaconParamBuilder macroReplacer;

    public AdContext(@NonNull Context context, @NonNull FiveAdConfig config) {
        this.context = context;
        this.config = config;
        this.deviceInfoProvider = new DeviceInfoProvider(context);
        this.macroReplacer = new BeaconParamBuilder(deviceInfoProvider, DeviceInfo.fromContext(context));
    }

    /**
     * Starts what runs in the background: storage loading, network monitoring, downloads.
     */
    public void start() {
        // The WebView bridge for host pages (WebViewBridge) is created here from these services.
    }
}
