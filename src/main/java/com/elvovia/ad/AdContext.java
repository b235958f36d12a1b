package com.elvovia.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.DeviceInfo;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.bgtask.TaskScheduler;
import com.elvovia.ad.internal.cache.CacheCleaner;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.DirectoryStorage;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StoreHolder;
import com.elvovia.ad.internal.system.NetworkMonitor;
import com.elvovia.ad.internal.system.ThrottledNotifier;
import com.elvovia.ad.internal.util.AppUtil;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK-wide services, created once by AdSdkHolder.initialize and shared by every ad.
 */
public class AdContext {
    // Version of the stored data; CacheStorage wipes what an other version stored.
    public static final int SDK_VERSION = 1;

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
    @NonNull public final ErrorReporter errorReporter = new ErrorReporter();
    @NonNull public final AppUtil appUtil = new AppUtil();
    // Threads for file IO and the movie players.
    @NonNull public final HandlerThreadPool looperHolder = new HandlerThreadPool("io", 2);
    @NonNull public final CacheStorage storage;
    @NonNull public final TaskScheduler taskScheduler;
    @NonNull public final NetworkMonitor networkMonitor;
    // Drives the playing ads' periodic refresh.
    @NonNull public final ThrottledNotifier refreshRegistry = new ThrottledNotifier();
    @NonNull public final CacheCleaner cacheCleaner;
    @NonNull public final AdValidator adValidator;

    public AdContext(@NonNull Context context, @NonNull FiveAdConfig config) {
        this.context = context;
        this.config = config;
        this.deviceInfoProvider = new DeviceInfoProvider(context);
        this.macroReplacer = new BeaconParamBuilder(deviceInfoProvider, DeviceInfo.fromContext(context));
        this.storage = new CacheStorage(new StoreHolder(new DirectoryStorage(context.getFilesDir(), errorReporter)),
                new ResourceKeys(new Random()), looperHolder, appUtil, errorReporter);
        this.taskScheduler = new TaskScheduler(2, appUtil, errorReporter);
        this.networkMonitor = new NetworkMonitor(context, errorReporter);
        this.cacheCleaner = new CacheCleaner(storage);
        this.adValidator = new AdValidator(config);
    }

    /**
     * The user's own choice wins; without one the media config decides, and sound is on before
     * there is a media config.
     */
    public boolean isSoundEnabledByDefault() {
        final SoundSetting setting;
        synchronized (storage.lock) {
            setting = storage.userSetting.soundSetting;
        }
        if (setting != SoundSetting.UNSPECIFIED) {
            return setting == SoundSetting.ENABLED;
        }
        final MediaConfig mediaConfig = cacheState.getState().mediaConfig;
        return mediaConfig == null || mediaConfig.soundEnabled;
    }

    /**
     * Starts what runs in the background: storage loading, network monitoring, downloads.
     */
    public void start() {
        networkMonitor.addListener(taskScheduler);
        final VoidResult storageResult = storage.initialize(SDK_VERSION);
        if (!storageResult.success) {
            errorReporter.reportError(storageResult.error.describe());
        }
        // The WebView bridge for host pages (WebViewBridge) is created here from these services.
    }
}
