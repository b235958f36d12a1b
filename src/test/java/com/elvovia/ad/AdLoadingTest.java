/*
 * Builds the SDK's caching and selection objects by hand instead of through AdSdkHolder. setUp
 * gives them file storage under the app's files dir, an empty starting state, an AdStore and the
 * auxiliary and movie resource caches, all shared through one CacheRepository. fetchAdList runs a
 * CacheUpdater against AdServer and waits on the repository's update time. loadChecked adds an
 * AdSelector on top and turns its callback into a return value. Tests then inspect the held state,
 * a reloaded store and the requests the server saw.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;

import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.AdCheckRequester;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.ErrorState;
import com.elvovia.ad.internal.LoadListener;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.adselector.CachedAdSelector;
import com.elvovia.ad.internal.context.AdContextFactory;
import com.elvovia.ad.internal.context.ContextPool;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.omid.OmidManager;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.DeviceInfo;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.bgtask.TaskScheduler;
import com.elvovia.ad.internal.cache.CacheCleaner;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.cache.StateHolder;
import com.elvovia.ad.internal.context.EnvironmentInfo;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryResourceCacheManager;
import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.DirectoryStorage;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StoreHolder;
import com.elvovia.ad.internal.util.AppUtil;
import com.elvovia.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's own ad list request, ad check and selection, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {
    AdServer server;
    Context app;
    ErrorReporter reporter = new ErrorReporter();
    AppUtil clock = new AppUtil();
    FiveAdConfig config = new FiveAdConfig("app1");
    AdValidator validator = new AdValidator(config);
    HttpUrlConnectionFactory connector = new HttpUrlConnectionFactory();
    CacheStorage storage;
    StateHolder state;
    AdStore store;
    CacheRepository repository;
    TaskScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        app = RuntimeEnvironment.getApplication();
        storage = new CacheStorage(new StoreHolder(new DirectoryStorage(app.getFilesDir(), reporter)),
                new ResourceKeys(new Random()), new HandlerThreadPool("io", 1), clock, reporter);
        storage.initialize(1);
        // Starts from an empty bundle, so every ad the tests see came from fetchAdList.
        state = new StateHolder(new CacheSnapshot(new AdBundle(new ArrayList<Ad>(), new HashMap<>(),
                new HashMap<String, String>(), null), null, 0));
        // The store's directory is reused later to load what was saved, as after a restart.
        store = new AdStore(new File(app.getFilesDir(), "adcfg"));
        AuxiliaryResourceCacheManager aux = new AuxiliaryResourceCacheManager(reporter, storage, connector);
        // The thread must be started before getLooper, which returns null for a HandlerThread that
        // is not yet alive, and only then is the handler made.
        aux.thread.start();
        aux.handler = new Handler(aux.thread.getLooper());
        MovieResourceCacheManager mov = new MovieResourceCacheManager(storage, connector);
        // The movie cache's thread and handler follow the same order.
        mov.handlerThread.start();
        mov.handler = new Handler(mov.handlerThread.getLooper());
        // The repository keeps both caches; loadChecked later reuses them through
        // repository.auxCache and repository.movieCache.
        repository = new CacheRepository(state, store, validator, new CacheCleaner(storage), aux, mov, clock);
        scheduler = new TaskScheduler(1, clock, reporter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A TreeSet sorts the campaign ids and merges duplicates, so two snapshots compare equal
     * whatever the order or count of their ads; ads of campaigns 102, 101, 102 give [101, 102].
     */
    static TreeSet<Integer> campaigns(CacheSnapshot snapshot) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (Ad ad : snapshot.bundle.ads) {
            ids.add(ad.ccId.campaignId);
        }
        return ids;
    }

    long updatedAt() {
        // Read under repository.lock so the value written by the updater's thread is seen here; 0
        // means no update has finished yet.
        synchronized (repository.lock) {
            return repository.lastUpdateTime;
        }
    }

    /** Asks for the ad list as the SDK does; the common params wait for the advertising id, some seconds here. */
    void fetchAdList() throws Exception {
        DeviceInfo device = DeviceInfo.fromContext(app);
        // update() returns before the answer arrives; the loop below waits for it.
        new CacheUpdater(repository, scheduler, new HttpSender(connector),
                new BeaconParamBuilder(new DeviceInfoProvider(app), device), new EnvironmentInfo(device, config)).update();
        // Up to 600 rounds of 50 ms, about 30 s; on timeout it returns without failing, and the
        // test's assertions report the problem.
        for (int i = 0; i < 600 && updatedAt() == 0; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void adListIsFetchedMergedAndFoundAgainAfterRestart() throws Exception {
        fetchAdList();
        // The ad list request must carry this config's app id.
        assertTrue(server.await("GET ads.example/ads?", 1000).contains("app=app1"));
        CacheSnapshot fetched = state.getState();
        assertEquals("[101, 102, 103]", campaigns(fetched).toString());
        assertEquals(8, fetched.mediaConfig.deliverableSlots.size());

        // A fresh AdStore over the same directory reads back what the fetch saved, as after a
        // restart.
        StateHolder restarted = new StateHolder(new AdStore(store.directory).load());
        assertEquals(campaigns(fetched), campaigns(restarted.getState()));
        assertEquals(fetched.mediaConfig.jsonString, restarted.getState().mediaConfig.jsonString);
        // The saved scores for slot custom survive the reload too, with two entries.
        assertEquals(2, restarted.getState().bundle.scoresBySlot.get("custom").size());
    }

    /** Loads the slot through AdSelector, whose slot config asks the stand-in's ad check first. */
    Object loadChecked(String slotId) throws Exception {
        fetchAdList();
        ContextPool pool = new ContextPool();
        AdContextFactory factory = new AdContextFactory(config, state, storage,
                new OmidManager(app, storage, new BeaconSender(scheduler, new HttpSender(connector),
                        new BeaconParamBuilder(new DeviceInfoProvider(app), DeviceInfo.fromContext(app)), storage, reporter), reporter), new CacheCleaner(storage), clock);
        AdSelector selector = new AdSelector(factory, validator, pool, new AdCheckRequester(new HttpSender(connector)),
                new CachedAdSelector(validator, pool, new Random(), new ErrorState(reporter)),
                repository.auxCache, repository.movieCache);
        // An AtomicReference, because the callback may arrive on another thread; it receives
        // either a LoadedAd or an AdException, and the caller casts to the type it expects.
        final AtomicReference<Object> result = new AtomicReference<>();
        selector.selectAd(true, factory.createAdRequest(slotId, FiveAdFormat.CUSTOM_LAYOUT, false, true),
                new LoadListener() {
                    @Override
                    public void onContextLoaded(LoadedAd loadedAd) {
                        result.set(loadedAd);
                    }

                    @Override
                    public void onLoadFailed(AdException e) {
                        result.set(e);
                    }
                });
        // Polls up to 200 times 50 ms, about 10 s, idling the main looper each round so callbacks
        // posted there are delivered; null is returned if neither callback came.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    @Test
    public void adCheckNamingACachedAdLoadsThatAd() throws Exception {
        LoadedAd loaded = (LoadedAd) loadChecked("check-cached");
        // The ad check names campaign 102, and the loaded ad must be that cached one.
        assertEquals(102, loaded.ad.ccId.campaignId);
        // The check request's body carries the slot id as JSON.
        assertTrue(server.await("POST ads.example/check", 1000).contains("\"slot\":\"check-cached\""));
    }

    @Test
    public void adCheckAnsweringSuppressedGivesSuppressed() throws Exception {
        AdException error = (AdException) loadChecked("check-suppressed");
        // A SUPPRESSED answer reaches onLoadFailed with that error code instead of producing a
        // load.
        assertEquals(FiveAdListener.ErrorCode.SUPPRESSED, error.getErrorCode());
    }
}
