/*
 * Builds the SDK-wide services in one constructor and starts their background parts in start. The
 * constructor loads the ads and media config saved by the last run into a StateHolder, and
 * registers OMID, the Moat starter and the movie cache as listeners of that state. Storage, HTTP,
 * beacons, ad selection and the cache updater share the single errorReporter, looperHolder and
 * taskScheduler made here. start must run once, after the constructor: it starts the cache threads
 * before their handlers are built, initializes storage, uploads changed user attributes and queues
 * the first ad list request.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdCheckRequester;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.DeviceInfo;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.ErrorState;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.adselector.CachedAdSelector;
import com.elvovia.ad.internal.bgtask.MediaUserAttributeTask;
import com.elvovia.ad.internal.bgtask.TaskScheduler;
import com.elvovia.ad.internal.cache.CacheCleaner;
import com.elvovia.ad.internal.cache.CacheConfigListener;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.context.AdContextFactory;
import com.elvovia.ad.internal.context.ContextPool;
import com.elvovia.ad.internal.context.EnvironmentInfo;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryResourceCacheManager;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributeSet;
import com.elvovia.ad.internal.moat.MoatSdk;
import com.elvovia.ad.internal.omid.OmidManager;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.DirectoryStorage;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StoreHolder;
import com.elvovia.ad.internal.system.NetworkMonitor;
import com.elvovia.ad.internal.system.ThrottledNotifier;
import com.elvovia.ad.internal.util.AppUtil;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK-wide services, created once by AdSdkHolder.initialize and shared by every ad.
 */
public class AdContext {
    // Version of the stored data; CacheStorage wipes what an other version stored.
    public static final int SDK_VERSION = 1;

    /**
     * The application context when built through AdSdkHolder.initialize; it is kept for the SDK's
     * whole life and shared with device info, storage, network monitoring, OMID and the WebView
     * bridge.
     */
    @NonNull public final Context context;
    @NonNull public final FiveAdConfig config;
    // When true a click is reported to the listener before its link opens, otherwise after.
    @NonNull public final AtomicBoolean notifyClickFirst = new AtomicBoolean(false);
    @NonNull public final StateHolder cacheState;
    /**
     * One connection factory sits behind httpClient, auxCache and movieCache, so every request and
     * download opens its connections the same way.
     */
    @NonNull public final HttpConnectionFactory connectionFactory = new HttpUrlConnectionFactory();
    @NonNull public final HttpSender httpClient = new HttpSender(connectionFactory);
    @NonNull public final DeviceInfoProvider deviceInfoProvider;
    @NonNull public final BeaconParamBuilder urlBuilder;
    /**
     * A single reporter shared by storage, the scheduler, the network monitor, the beacon sender,
     * OMID, the aux cache and the WebView bridge.
     */
    @NonNull public final ErrorReporter errorReporter = new ErrorReporter();
    // Threads for file IO and the movie players.
    @NonNull public final HandlerThreadPool looperHolder = new HandlerThreadPool("io", 2);
    @NonNull public final CacheStorage storage;
    /**
     * Runs queued background work, such as the ad list requests from cacheUpdater and the user
     * attribute upload from start; start also makes it a network listener.
     */
    @NonNull public final TaskScheduler taskScheduler;
    @NonNull public final NetworkMonitor networkMonitor;
    // Drives the playing ads' periodic refresh.
    @NonNull public final ThrottledNotifier refreshRegistry = new ThrottledNotifier();
    @NonNull public final BeaconSender beaconSender;
    @NonNull public final OmidManager omidManager;
    // Starts Moat, or leaves it off, as each new media config says. Held here because the cache
    // state keeps its listeners weakly.
    @NonNull public final CacheConfigListener moatStarter;
    @NonNull public final AdContextFactory adContextFactory;
    @NonNull public final AuxiliaryResourceCacheManager auxCache;
    // The movie resource cache that the partial-cache player reads from.
    @NonNull public final MovieResourceCacheManager movieCache;
    @NonNull public final CacheRepository cacheRepository;
    @NonNull public final AdRemovalHandler adRemovalHandler;
    // Asks the ad server for the ad list again.
    @NonNull public final CacheUpdater cacheUpdater;
    @NonNull public final AdSelector adSelector;
    // Answers the ad requests of a host's WebView pages; a host attaches its WebView with attachInterceptor.
    @NonNull public final WebViewBridge webViewBridge;

    public AdContext(@NonNull Context context, @NonNull FiveAdConfig config) {
        this.context = context;
        this.config = config;
        // The ads and media config stored by the last run.
        final AdStore adStore = new AdStore(new File(context.getFilesDir(), "adcfg"));
        final AppUtil appUtil = new AppUtil();
        // The saved snapshot becomes the starting state before any listener is registered on it.
        this.cacheState = new StateHolder(adStore.load());
        this.deviceInfoProvider = new DeviceInfoProvider(context);
        final DeviceInfo deviceInfo = DeviceInfo.fromContext(context);
        this.urlBuilder = new BeaconParamBuilder(deviceInfoProvider, deviceInfo);
        // Storage files live under the app's files directory, next to AdStore's "adcfg" directory;
        // its ResourceKeys gets a Random of its own.
        this.storage = new CacheStorage(new StoreHolder(new DirectoryStorage(context.getFilesDir(), errorReporter)),
                new ResourceKeys(new Random()), looperHolder, appUtil, errorReporter);
        this.taskScheduler = new TaskScheduler(2, appUtil, errorReporter);
        this.networkMonitor = new NetworkMonitor(context, errorReporter);
        // One cleaner over storage is shared by the request context factory and the cache
        // repository.
        final CacheCleaner cacheCleaner = new CacheCleaner(storage);
        // One validator built from the host config is shared by the repository, the selector and
        // the cached selector, so an ad is judged by the same config wherever it is checked.
        final AdValidator adValidator = new AdValidator(config);
        this.beaconSender = new BeaconSender(taskScheduler, httpClient, urlBuilder, storage, errorReporter);
        this.omidManager = new OmidManager(context, storage, beaconSender, errorReporter);
        // OMID starts when a media config that enables it arrives.
        cacheState.addListener(omidManager);
        this.moatStarter = mediaConfig -> MoatSdk.initialize(context, mediaConfig);
        cacheState.addListener(moatStarter);
        // The factory makes the per-ad request contexts that the legacy controllers and the
        // WebView bridge use.
        this.adContextFactory = new AdContextFactory(config, cacheState, storage, omidManager, cacheCleaner, appUtil);
        this.auxCache = new AuxiliaryResourceCacheManager(errorReporter, storage, connectionFactory);
        this.movieCache = new MovieResourceCacheManager(storage, connectionFactory);
        // The movie cache follows media config changes as a cacheState listener, as OMID and the
        // Moat starter do.
        cacheState.addListener(movieCache);
        // The repository writes through the same adStore that seeded cacheState, so what it saves
        // is what the next start loads.
        this.cacheRepository = new CacheRepository(cacheState, adStore, adValidator, cacheCleaner, auxCache,
                movieCache, appUtil);
        this.adRemovalHandler = new AdRemovalHandler(cacheRepository);
        // The environment combines the device info and the host config for every ad list request.
        this.cacheUpdater = new CacheUpdater(cacheRepository, taskScheduler, httpClient, urlBuilder,
                new EnvironmentInfo(deviceInfo, config));
        // The same pool goes to the selector and to its cached selector.
        final ContextPool contextPool = new ContextPool();
        this.adSelector = new AdSelector(adContextFactory, adValidator, contextPool, new AdCheckRequester(httpClient),
                new CachedAdSelector(adValidator, contextPool, new Random(), new ErrorState(errorReporter)),
                auxCache, movieCache);
        // The bridge gets the same selector, beacon sender and cache updater as native ads, so ads
        // requested by web pages come from the same cache.
        this.webViewBridge = new WebViewBridge(context, adContextFactory, cacheState, adSelector, beaconSender,
                cacheUpdater, urlBuilder, httpClient, errorReporter);
    }

    /**
     * The user's own choice wins; without one the media config decides, and sound is on before
     * there is a media config.
     */
    public boolean isSoundEnabledByDefault() {
        final SoundSetting setting;
        // The user setting is read under storage.lock, and the lock is released before the media
        // config is read.
        synchronized (storage.lock) {
            setting = storage.userSetting.soundSetting;
        }
        if (setting != SoundSetting.UNSPECIFIED) {
            return setting == SoundSetting.ENABLED;
        }
        // The media config comes from the current cache state and is null before any saved state
        // or ad list response has supplied one.
        final MediaConfig mediaConfig = cacheState.getState().mediaConfig;
        return mediaConfig == null || mediaConfig.soundEnabled;
    }

    /**
     * Starts what runs in the background: storage loading, network monitoring, downloads.
     */
    public void start() {
        // Each thread is started before getLooper is called, because a Handler needs a running
        // looper; downloads can be posted only once these handlers are set.
        auxCache.thread.start();
        auxCache.handler = new Handler(auxCache.thread.getLooper());
        movieCache.handlerThread.start();
        movieCache.handler = new Handler(movieCache.handlerThread.getLooper());
        // From here on the scheduler hears about connectivity changes.
        networkMonitor.addListener(taskScheduler);
        // The stored data is checked against SDK_VERSION; a failure is only reported, and the rest
        // of start still runs.
        final VoidResult storageResult = storage.initialize(SDK_VERSION);
        if (!storageResult.success) {
            errorReporter.reportMessage(storageResult.error.getDetailedMessage());
        }
        // The attributes are compared with the stored ones and uploaded in the background only
        // when they differ.
        final MediaUserAttributeSet attributes = new MediaUserAttributeSet(config.mediaUserAttributes);
        if (!storage.isAttributeUnchanged(attributes)) {
            taskScheduler.enqueue(new MediaUserAttributeTask(attributes, urlBuilder, httpClient, storage));
        }
        // Moat gets the current cache state's media config, which is null when no saved state was
        // loaded.
        MoatSdk.initialize(context, cacheState.getState().mediaConfig);
        // The first ad list request is queued last, after storage is initialized and the network
        // listener is in place.
        cacheUpdater.update();
    }
}
