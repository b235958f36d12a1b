/*
 * Runs one legacy-format ad from load to close. loadAd sets LOADING and asks adSelector for an ad;
 * the LoadListener stores the LoadedAd and a BeaconTrackerSet, then moves to LOADED. After that
 * the movie view, the overlay buttons and the web page report events through the listener methods:
 * each builds BeaconParams with createBeacon, queues them, fires matching tracking URLs with
 * sendBeaconsFor, mirrors the event to Moat and posts the host callback. state changes only under
 * viewLock, loadedAd and adPresenter are atomics read from several threads, and view work is
 * posted to mainHandler.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdEventDispatcher;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdSizeInfo;
import com.elvovia.ad.internal.SoundState;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.CloseRunnable;
import com.elvovia.ad.internal.ContextListener;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorRunnable;
import com.elvovia.ad.internal.ImpressionImageRunnable;
import com.elvovia.ad.internal.LoadListener;
import com.elvovia.ad.internal.LoadRunnable;
import com.elvovia.ad.internal.PauseRunnable;
import com.elvovia.ad.internal.RecoverRunnable;
import com.elvovia.ad.internal.ReplayRunnable;
import com.elvovia.ad.internal.ResumeRunnable;
import com.elvovia.ad.internal.StallRunnable;
import com.elvovia.ad.internal.StartRunnable;
import com.elvovia.ad.internal.ViewThroughRunnable;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdFormat;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.ad.ViewabilityType;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.beacon.ExtraTrackingBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconTrigger;
import com.elvovia.ad.internal.ad.format_config.ReplayType;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonDisplayConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonPosition;
import com.elvovia.ad.internal.ad.legacy_config.ShowButtonType;
import com.elvovia.ad.internal.ad.third_party.MoatAdConfig;
import com.elvovia.ad.internal.ad.third_party.MoatAdId;
import com.elvovia.ad.internal.ad.third_party.MoatTrackingStartTiming;
import com.elvovia.ad.internal.beacon.BeaconCallback;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.beacon.BeaconLog;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.beacon.BeaconTrackerSet;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;
import com.elvovia.ad.internal.bgtask.VastBeaconTask;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.moat.MoatException;
import com.elvovia.ad.internal.moat.MoatSdk;
import com.elvovia.ad.internal.moat.MoatState;
import com.elvovia.ad.internal.system.RefreshListener;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.ViewComponent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Controller of the legacy formats (320x180 and in-feed), whose views it owns in its container.
 * Drives a single ad through NOT_LOADED, LOADING, LOADED and CLOSED, with ERROR reachable from any
 * state. It turns view, playback and web events into beacons, listener callbacks and Moat events.
 */
public class LegacyAdController implements
        ViewEventListener,
        RefreshListener,
        BeaconCallback,
        WebAdView.WebAdListener,
        AdLinkOpener.Host {

    // context and dependencies.
    public static final String TAG = "com.elvovia.ad.d0";

    /**
     * The SDK-wide context; its beacon sender, cache repository, cache updater, storage and
     * refresh registry are all used from here.
     */
    public final AdContext dependencies;
    public final Context context;
    /**
     * Built once per controller for this slot and format; its slotId picks the format config and
     * fills {{SLOT_ID}}, and its appId fills {{APP_ID}}.
     */
    @NonNull
    public final com.elvovia.ad.internal.context.AdContext requestContext;


    /**
     * The host's ad view itself: the movie view and corner buttons are added to it, and close and
     * errors remove it from its parent.
     */
    public final FrameLayout adContainer;

    /**
     * Posts the host callbacks on its own handler and holds the listener reference that the ad
     * views set.
     */
    @NonNull
    public final AdEventDispatcher uiEvents;


    /**
     * Null before showAd and after close or an error; every reader checks for null before using
     * the player.
     */
    public final AtomicReference<MovieAdView> adPresenter = new AtomicReference<>(null);
    /**
     * Holds true when sound is enabled: applySoundState stores the enabled flag here, showAd
     * passes it to setSoundEnabled, and createBeacon reads it.
     */
    public final AtomicBoolean soundEnabled;
    /**
     * Set in onContextLoaded; most event handlers turn a null here into an error carrying their
     * own error code.
     */
    public final AtomicReference<LoadedAd> loadedAd = new AtomicReference<>(null);
    /**
     * The geometry given to showAd, reused by replayAd to rebuild the overlays.
     */
    public final AtomicReference<AdSizeInfo> adLayout = new AtomicReference<>(null);

    // The internal state of the controller
    public final Object viewLock = new Object();

    /**
     * Bound to the main looper, so runnables posted here may change views and talk to Moat.
     */
    @NonNull
    public final Handler mainHandler;


    /**
     * URLs already enqueued, keyed by event type. Only non-VAST types are recorded, so each of
     * their URLs goes out once per controller.
     */
    public final EnumMap<BeaconTrigger, Set<String>> firedBeacons = new EnumMap<>(BeaconTrigger.class);

    /**
     * Guards the single VIEW_THROUGH beacon and VT_100 tracking. Later completions after a replay
     * skip them but still run the threshold checks.
     */
    public boolean viewThroughSent = false;

    /**
     * Created in onContextLoaded; the pause, stall, position, view-through and viewability
     * handlers call it directly, so they need a completed load.
     */
    public BeaconTrackerSet beaconTracker = null;
    public double maxVisibleRatio = 0;


    /**
     * Read and written only under viewLock, because load, close and error callbacks can come from
     * different threads.
     */
    public FiveAdState state;

    /**
     * Reads under viewLock, so the caller sees the state of the last finished transition.
     */
    public FiveAdState getState() {
        synchronized (viewLock) {
            return state;
        }
    }

    // Views
    @Nullable
    public View topLeftView = null;
    @Nullable
    public View topRightView = null;
    @Nullable
    public FrameLayout bottomRightLayout = null;
    /**
     * The overlay component; replayAd clears it and sets it to null before rebuilding the corner
     * buttons.
     */
    @Nullable
    public ViewComponent overlayView = null;

    /**
     * Builds the request and reads the default sound setting once; a later change of the stored
     * setting reaches this controller only through applySoundState.
     */
    public LegacyAdController(
            final Context context,
            final AdContext dependencies,
            final String slotId,
            final FiveAdFormat adFormat,
            final FrameLayout container,
            final FiveAdInterface adInterface) {


        // NOT_LOADED is the only state from which loadAd goes on to request an ad.
        this.state = FiveAdState.NOT_LOADED;
        this.context = context;
        this.dependencies = dependencies;
        this.adContainer = container;


        uiEvents = new AdEventDispatcher(adInterface);

        // The request is fixed for this controller's life; every format lookup and macro
        // replacement uses it.
        requestContext = dependencies.adContextFactory.createAdRequest(slotId, adFormat, false, true);


        mainHandler = new Handler(Looper.getMainLooper());


        // The initial sound flag comes from the dependencies' default.
        this.soundEnabled = new AtomicBoolean(dependencies.isSoundEnabledByDefault());
    }

    /**
     * These getters serve AdLinkOpener.Host, through which AdLinkOpener reaches the context, the
     * dependencies, the main handler, the dispatcher and the current activity while it opens a
     * link.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public AdContext getDependencies() {
        return dependencies;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public AdEventDispatcher getNotifier() {
        return uiEvents;
    }

    @Override
    public Result<Activity> findActivity() {
        return ViewUtils.getCurrentActivity();
    }

    /**
     * Called when FiveAdState transitions into to {@link FiveAdState#ERROR}
     *
     * @param exception the reason we're transitioning into state ERROR.
     * @param playbackPosition The playback position in milliseconds
     */
    @Override
    public void handleError(final AdException exception, final int playbackPosition) {
        // this method may be called from several threads.
        synchronized (viewLock) {
            // The first error wins: later calls return here, so the error beacon, the ERROR
            // tracking URLs and the listener's error callback each fire at most once.
            if (state == FiveAdState.ERROR) {
                return;
            }
            state = FiveAdState.ERROR;
        }
        // This is null when the failure happened before onContextLoaded ran, for example a failed
        // load, so BeaconInfo receives a null ad.
        final LoadedAd loadedAd = this.loadedAd.get();
        // send error beacons.
        final BeaconInfo errorBeacon = new BeaconInfo(loadedAd, requestContext, exception, Boolean.valueOf(soundEnabled.get()), playbackPosition);
        // The error beacon carries the ad, which may be null, the request, the exception, the
        // sound flag and the position.
        dependencies.beaconSender.sendErrorBeacon(errorBeacon);
        // sendBeaconsFor returns at once without a loaded ad, so a failed load sends only the
        // error beacon.
        sendBeaconsFor(BeaconTrigger.ERROR);
        // handle UI.
        final FiveAdListener.ErrorCode errorCode = exception.getErrorCode();
        // The host's error callback goes to the dispatcher's handler before the view teardown is
        // posted to mainHandler.
        uiEvents.handler.post(new ErrorRunnable(uiEvents, errorCode));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // getAndSet hands the view to only one of close or this runnable, so the player is
                // released once. The release and removal are posted because Android views may only
                // be changed on the main thread.
                final MovieAdView adView = adPresenter.getAndSet(null);
                if (adView != null) {
                    adView.moviePlayer.stop();
                }
                // The whole ad view leaves its parent, so an ad in error disappears from the
                // host's layout.
                ViewUtils.removeFromParent(adContainer);
            }
        });
    }

    /**
     * video is forwarded to selectAd, and listener is the format's renderer or loader; the
     * selector answers through the LoadListener built here, possibly on another thread.
     */
    public void loadAd(final boolean video, final ContextListener listener) {
        final LoadListener loadListener = new LoadListener() {
            @Override
            public void onContextLoaded(final @NonNull LoadedAd loadedAd) {
                // The loaded ad and beacon tracker are stored before the state check, so an error
                // raised for an unexpected state still carries the ad in its error beacon.
                LegacyAdController.this.loadedAd.set(loadedAd);
                beaconTracker = new BeaconTrackerSet(loadedAd.ad, dependencies.errorReporter, LegacyAdController.this);
                // The context listener is told about the ad before the state check, so it also
                // hears about an ad that is then rejected.
                listener.onContextReady(loadedAd);

                LegacyAdController wrapped = LegacyAdController.this;
                synchronized (viewLock) {
                    if (state != FiveAdState.LOADING) {
                        // handleError takes viewLock again while this thread already holds it;
                        // Java monitors are reentrant, so the call sets ERROR here instead of
                        // blocking.
                        wrapped.handleError(new AdException(
                                ErrorCode.LEGACY_AD_CONTROLLER_UNEXPECTED_STATE_ON_LOAD,
                                "CurrentState: " + state.name()), 0);
                        return;
                    }
                    // Only a LOADING controller becomes LOADED; after that only close or an error
                    // change the state.
                    state = FiveAdState.LOADED;
                }
                // LOAD is sent with position 0, then the LOADED tracking URLs, and the host's
                // onFiveAdLoad is posted last.
                wrapped.sendBeacon(wrapped.createBeacon(BeaconType.LOAD, 0L));
                wrapped.sendBeaconsFor(BeaconTrigger.LOADED);
                uiEvents.handler.post(new LoadRunnable(uiEvents));
            }

            @Override
            public void onLoadFailed(final @NonNull AdException exception) {
                // The Ad request failed because of the lack of cached ad.
                if (exception.getErrorCode() == FiveAdListener.ErrorCode.NO_CACHED_AD) {
                    final CacheSnapshot cacheSnapshot = dependencies.cacheState.getState();
                    // If the cache has no media config, 1800000 ms (30 minutes) is used as the
                    // retention period.
                    long cacheLifetime = 1800000L;
                    if (cacheSnapshot.mediaConfig != null) {
                        cacheLifetime = cacheSnapshot.mediaConfig.durationMillis;
                    }
                    // if the retention period has passed
                    if (System.currentTimeMillis() > cacheSnapshot.updatedAtMillis + cacheLifetime) {
                        // For example, with updatedAtMillis 1000000 and the default lifetime
                        // 1800000, an update is requested only once the clock passes 2800000; a
                        // fresher cache triggers none, and the error is reported either way.
                        dependencies.cacheUpdater.update();
                    }
                }
                // now we handle the loading failure by transitioning to the error state.
                handleError(exception, 0);
            }
        };
        // this method may be called from several threads.
        synchronized (viewLock) {
            // A controller loads once. A second call, or a call after an error, goes through
            // handleError. If the state is already ERROR, that call returns without another
            // beacon.
            if (state != FiveAdState.NOT_LOADED) {
                handleError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_UNEXPECTED_STATE_LOAD_AD,
                        "CurrentState: " + state.name()), 0);
                return;
            }
            // LOADING is set before the request starts, so onContextLoaded finds the expected
            // state even if the loader calls back right away.
            state = FiveAdState.LOADING;
        }
        // Called after viewLock is released, so the selection does not hold the lock that state
        // checks on other threads need.
        dependencies.adSelector.selectAd(video, requestContext, loadListener);
    }

    @Override
    public void onImpression(final long milliseconds) {
        // the only possible case for the state is LOADED here;
        synchronized (viewLock) {
            // Impressions are accepted only in LOADED; after CLOSED or ERROR this call reports an
            // unexpected state instead.
            if (state != FiveAdState.LOADED) {
                handleError(new AdException(
                        ErrorCode.LEGACY_AD_CONTROLLER_UNEXPECTED_STATE_ON_IMPRESSION,
                        "CurrentState: " + state.name()), 0);
                return;
            }
        }
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                    ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
            return;
        }
        final long systemTime = System.currentTimeMillis();
        // update the session state
        synchronized (loadedAd) {
            loadedAd.lastUsedTime = systemTime;
        }
        // The impression time stored just above is read back by createBeacon, so this beacon and
        // every later one carry it.
        final BeaconParams beaconParams = createBeacon(BeaconType.IMPRESSION, milliseconds);
        // spec is the ad's impression condition, the same way onBeaconFired sets the condition it
        // was called with.
        beaconParams.spec = loadedAd.ad.impressionBeacon.condition;
        sendBeacon(beaconParams);
        sendBeaconsFor(BeaconTrigger.IMPRESSION);

        // remove the ad from the cache if the ad should not be kept after the first impression;
        final Ad ad = loadedAd.ad;
        // UNTIL_IMPRESSION ads leave the cache at their first impression. START-format ads are
        // added to the cache at this point instead.
        if (ad.viewabilityType == ViewabilityType.UNTIL_IMPRESSION) {
            // removeFromCache takes a list, so the one ccId is wrapped with singletonList.
            this.dependencies.cacheRepository.removeFromCache(Collections.singletonList(ad.ccId));
        } else if (ad.format == AdFormat.START) {
            this.dependencies.cacheRepository.addToCache(ad.ccId);
        }
        // An update is asked for after every impression; CacheUpdater drops it while a request is
        // still pending and active.
        dependencies.cacheUpdater.update();


        // Only image creatives notify the listener of the impression here.
        if (loadedAd.ad.creativeType == CreativeType.IMAGE) {
            uiEvents.handler.post(new ImpressionImageRunnable(uiEvents));
        }
    }

    @Override
    public void onViewableImpression(final long time) {
        // Unlike onImpression there is no state check here; only a loaded ad is required.
        final LoadedAd loadedAd = this.loadedAd.get();

        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION),
                    (int) time);
            return;
        }

        final BeaconParams beaconParams = createBeacon(BeaconType.VIMP, time);
        // spec is the ad's viewable impression condition.
        beaconParams.spec = loadedAd.ad.viewableImpressionBeacon.condition;

        sendBeacon(beaconParams);

        sendBeaconsFor(BeaconTrigger.VIEWABLE_IMPRESSION);

        this.dependencies.cacheUpdater.update();
    }


    @Override
    public void onBeaconFired(final long playbackPosition, @NonNull final BeaconCondition spec) {
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON),
                    (int) playbackPosition);
            return;
        }
        // The condition is looked up among the ad's beacons, and the beacon's own type becomes the
        // beacon type sent.
        final Beacon beacon = loadedAd.ad.findBeacon(spec);
        // findBeacon may return null for this condition. Extra tracking URLs are still sent
        // directly, without the once-per-URL bookkeeping.
        if (beacon != null) {
            final BeaconParams beaconParams = createBeacon(beacon.type, playbackPosition);
            beaconParams.spec = spec;
            sendBeacon(beaconParams);
        }
        for (final ExtraTrackingBeacon extraTrackingBeacon : loadedAd.ad.getBeaconEntries(spec)) {
            dependencies.beaconSender.sendUrlBeacon(extraTrackingBeacon.url);
        }
    }

    @Override
    public void onChanged() {
        // Reached through the refresh registry that onReady registers this controller with;
        // without a movie view it does nothing.
        final MovieAdView moviePresenter = adPresenter.get();
        if (moviePresenter != null) {
            moviePresenter.updatePlayback();
        }
    }


    public final void replayAd(final int playbackPosition, final boolean rewind) {
        // playbackPosition only feeds the REPLAY beacon and the error; the player is restarted
        // through restart(), which takes no position.
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY),
                    playbackPosition);
            return;
        }
        // The overlay is rebuilt on replay. setupOverlays recreates only buttons whose fields are
        // null, which onViewThrough clears.
        if (this.overlayView != null) {
            this.overlayView.clear();
        }
        this.overlayView = null;
        this.setupOverlays(loadedAd, adLayout.get());
        // Only replays with this flag set send the REPLAY beacon and REWIND tracking URLs.
        if (rewind) {
            sendBeacon(createBeacon(BeaconType.REPLAY, playbackPosition));
            sendBeaconsFor(BeaconTrigger.REWIND);
        }
        // Moat is told PLAYING with 0 on every replay, with or without rewind.
        trackMoatEvent(MoatSdk.AdEventType.AD_EVT_PLAYING, Integer.valueOf(0));
        final MovieAdView moviePresenter = this.adPresenter.get();
        if (moviePresenter != null) {
            // The player state and user-pause flag are reset before restart, so the replay is
            // not held as paused.
            moviePresenter.state = MovieAdView.PlayerState.PREPARING_FOR_REPLAY;
            // reset the user-pause state.
            moviePresenter.pausedByUser = false;
            moviePresenter.moviePlayer.restart();
        }
        // The host's onFiveAdReplay is posted for every replay, with or without rewind.
        uiEvents.handler.post(new ReplayRunnable(uiEvents));
    }

    public final void sendBeaconsFor(final BeaconTrigger eventType) {
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            return;
        }
        // An ad without extra tracking entries has null here, and nothing is sent.
        final List<ExtraTrackingBeacon> entries = loadedAd.ad.beaconEntries;
        if (entries == null) {
            return;
        }
        // Entries are matched by trigger, so an ad can list several URLs for one trigger and each
        // of them is considered.
        for (final ExtraTrackingBeacon entry : entries) {
            if (entry.eventType != eventType) {
                continue;
            }
            final String url = entry.url;
            // VAST event types skip de-duplication and are enqueued every time the event happens,
            // for example on each pause. Other types are tracked in firedBeacons.
            if (eventType.repeatable) {
                final BeaconSender sender = dependencies.beaconSender;
                sender.taskQueue.enqueue(new VastBeaconTask(url, sender.httpClient));
                continue;
            }
            // For other event types, each URL is sent only once.
            if (!firedBeacons.containsKey(eventType)) {
                firedBeacons.put(eventType, new HashSet<String>());
            }
            Set<String> set = firedBeacons.get(eventType);
            // add returns false for a URL already sent for this event type, so a repeated event
            // does not enqueue it again.
            if (set.add(url)) {
                final BeaconSender sender = dependencies.beaconSender;
                sender.taskQueue.enqueue(new VastBeaconTask(url, sender.httpClient));
            }
        }
    }

    public final String replaceMacros(final String beacon) {
        // Fast path: strings without "{{" are returned untouched and need no loaded ad. Otherwise
        // a loaded ad is required. For example, "c={{CAMPAIGN_ID}}" with campaignId 42 becomes
        // "c=42".
        if (!beacon.contains("{{")) {
            return beacon;
        }
        final LoadedAd loadedAd = this.loadedAd.get();
        // String.replace swaps every occurrence of each macro, and any other "{{...}}" text stays
        // as it is.
        return beacon.replace("{{CAMPAIGN_ID}}", Integer.toString(loadedAd.ad.ccId.campaignId))
                .replace("{{CREATIVE_ID}}", Integer.toString(loadedAd.ad.ccId.creativeId))
                .replace("{{APP_ID}}", requestContext.appId)
                .replace("{{SLOT_ID}}", requestContext.slotId);
    }

    /**
     * Null until startMoatTracking creates a tracker; every Moat call here checks it first, and
     * close stops tracking but leaves the field set.
     */
    public MoatSdk.MoatTracker moatSession = null;

    public final void trackMoatEvent(@NonNull final MoatSdk.AdEventType adEventType, @Nullable final Integer volume) {
        // Events before a session exists are dropped, not queued.
        if (moatSession == null) {
            return;
        }
        // Moat events are dispatched on the main thread. A call from another thread reposts itself
        // and, on re-entry, takes the first branch; the session is checked again at that point.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                moatSession.dispatchEvent(new MoatSdk.AdEvent(adEventType, volume, null));
            } catch (MoatException e) {
                RemoteLogger.logThrowable(e);
            }
        } else {
            mainHandler.post(new SafeRunnable() {
                @Override
                public void execute() {
                    trackMoatEvent(adEventType, volume);
                }
            });
        }
    }

    /**
     * Nothing in this class clears these flags, so each quartile event goes to Moat at most once
     * per controller, replays included.
     */
    public boolean firstQuartileSent = false;
    public boolean midPointSent = false;
    public boolean thirdQuartileSent = false;

    public static void startMoatTracking(final LegacyAdController adController, final LoadedAd loadedAd) {
        final Ad ad = loadedAd.ad;
        // Ads without a Moat config are never tracked, which also keeps the later moatAdConfig
        // accesses non-null.
        if (ad == null || ad.thirdPartyConfig == null || ad.thirdPartyConfig.moatAdConfig == null) {
            return;
        }
        // check existence of view and view presentation state
        final MovieAdView moviePresenter = adController.adPresenter.get();
        // Tracking needs a player that has left IDLE and is not in ERROR. Otherwise nothing
        // starts, and moatSession stays null, so a later onPlaybackStart or onReady can try again.
        boolean viewPresented = moviePresenter != null && moviePresenter.state != MovieAdView.PlayerState.IDLE && moviePresenter.state != MovieAdView.PlayerState.ERROR;
        if (!viewPresented) {
            return;
        }
        final MoatAdConfig adConfig = loadedAd.ad.thirdPartyConfig.moatAdConfig;
        try {
            // The session is assigned only if createCustomTracker returns. If it throws,
            // moatSession stays null and no events are dispatched.
            adController.moatSession = new MoatSdk.MoatFactoryWrapper().createCustomTracker(new MoatSdk.ReactiveVideoTracker(adConfig.partnerCode));

            final HashMap<String, String> adIds = new HashMap<>();
            for (final MoatAdId moatAdId : adConfig.moatAdIds) {
                // Keys and values both go through replaceMacros, so a value of "{{SLOT_ID}}"
                // becomes this request's slot id.
                adIds.put(adController.replaceMacros(moatAdId.key), adController.replaceMacros(moatAdId.value));
            }
            // use the player's duration when known, otherwise the one given by the ad
            final Integer durationMs = moviePresenter.moviePlayer.getDuration() > 0 ? Integer.valueOf(moviePresenter.moviePlayer.getDuration()) : loadedAd.ad.movieDurationMs;
            adController.moatSession.trackVideoAd(adIds, durationMs, moviePresenter);

            // With Impression timing, onPlaybackStart posts this method instead of sending START, so
            // START is sent here once the session exists. With OnLoad timing, onReady starts the session
            // and onPlaybackStart sends START later.
            if (adConfig.moatTrackingStartTiming == MoatTrackingStartTiming.Impression) {
                adController.trackMoatEvent(MoatSdk.AdEventType.AD_EVT_START, null);
            }
        } catch (MoatException e) {
            RemoteLogger.logThrowable(e);
        }
    }

    /**
     * Requires a loaded ad; with none, loadedAd.ad throws. Every caller checks getLoadedAd or
     * loadedAd.get first.
     */
    public final BeaconParams createBeacon(@NonNull final BeaconType beaconType, final long playbackPosition) {
        final LoadedAd loadedAd = this.loadedAd.get();
        // The sound flag and the highest visible ratio are sampled now, so a beacon reports the
        // values at the moment it is built, not when it is sent.
        final boolean soundEnabled = this.soundEnabled.get();
        final double visibleRatio = this.maxVisibleRatio;
        final Ad ad = loadedAd.ad;
        final com.elvovia.ad.internal.context.AdContext adRequestContext = loadedAd.request;
        final boolean loadedFromCache = loadedAd.preload;
        final long impressionTimeMillis;
        // Read under the same LoadedAd monitor that onImpression writes under, so a beacon never
        // sees a partly published impression time.
        synchronized (loadedAd) {
            impressionTimeMillis = loadedAd.lastUsedTime;
        }
        return new BeaconParams(
                ad,
                adRequestContext,
                beaconType,
                BeaconLog.NORMAL,
                soundEnabled,
                loadedFromCache,
                playbackPosition,
                impressionTimeMillis,
                visibleRatio);
    }

    public final void sendBeacon(@NonNull final BeaconParams beaconParams) {
        final BeaconSender sender = this.dependencies.beaconSender;
        // Only queues the task; the URL is built and the request is made later, when the sender's
        // queue runs it.
        sender.taskQueue.enqueue(new AdBeaconTask(beaconParams, sender.urlBuilder, sender.httpClient));
    }


    /**
     * Unlike setSoundEnabledByUser, this does not store the user's sound setting. It targets the
     * overlay's sound button when an overlay exists, otherwise the bottom-right layout.
     */
    public void setSoundEnabled(final boolean enabled) {
        final FrameLayout overlay;
        // The overlay's view wins over bottomRightLayout when both exist.
        if (this.overlayView != null) {
            overlay = this.overlayView.getView();
        } else {
            overlay = this.bottomRightLayout;
        }
        applySoundState(enabled, overlay);
    }

    public void setSoundEnabledByUser(final boolean enabled, @Nullable final FrameLayout frameLayout) {
        final SoundSetting soundState = enabled ? SoundSetting.ENABLED : SoundSetting.DISABLED;
        // Unlike setSoundEnabled, the choice is also handed to storage as a SoundState before it
        // is applied.
        dependencies.storage.setUserSetting(new SoundState(soundState));
        applySoundState(enabled, frameLayout);
    }

    public final void applySoundState(final boolean enabled, @Nullable final FrameLayout soundButton) {
        final MovieAdView movieAdView = adPresenter.get();
        // Stored even with no view attached, so showAd applies it to a view attached
        // later.
        soundEnabled.set(enabled);
        // The player is touched only when its flag differs from the requested one.
        if (movieAdView != null && movieAdView.soundEnabled != enabled) {
            movieAdView.soundEnabled = enabled;
            movieAdView.moviePlayer.setAudioEnabled(enabled);
        }
        if (soundButton != null) {
            // The button is refilled from this controller after soundEnabled has been updated.
            OverlayFactory.fillSoundButton(context, soundButton, this);
        }
        if (moatSession != null) {
            // Moat gets full or zero volume; a failure is only logged through onError.
            final Double volume = enabled ? MoatSdk.AdEvent.FULL_VOLUME : MoatSdk.AdEvent.ZERO_VOLUME;
            MoatSdk.runSafely("sound toggle to: " + volume, new MoatSdk.MoatAction() {
                @Override
                public void run() throws MoatException {
                    moatSession.setPlayerVolume(volume);
                }

                @Override
                public void onError(Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            });
        }
    }

    @Nullable
    public LoadedAd getLoadedAd() {
        return this.loadedAd.get();
    }

    public void showAd(OverlayMovieAdView adView, AdSizeInfo sizeInfo) {
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            // Before a load completes this is a no-op; neither the layout nor the view is stored.
            return;
        }
        // The size info is kept so replayAd can rebuild overlays with the same geometry.
        this.adLayout.set(sizeInfo);
        // The view is stored before setupOverlays runs below, which returns early without it.
        this.adPresenter.set(adView);

        // The stored sound flag is applied before the view is attached, so playback starts with
        // the current setting.
        adView.setSoundEnabled(soundEnabled.get());
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizeInfo.movieUnitArea.width, sizeInfo.movieUnitArea.height);
        final int left = sizeInfo.movieUnitArea.x;
        final int top = sizeInfo.movieUnitArea.y;
        // The right and bottom margins fill what the crop area leaves. For a 320x180 unit, movie
        // area at (10, 20) and a 300x150 crop, right = 320 - 10 - 300 = 10 and bottom = 180 - 20 -
        // 150 = 10.
        final int right = sizeInfo.adUnitSize.width - left - sizeInfo.cropArea.width;
        final int bottom = sizeInfo.adUnitSize.height - top - sizeInfo.cropArea.height;
        layoutParams.setMargins(left, top, right, bottom);
        // The movie view is added first, so the corner buttons added later by setupOverlays are
        // drawn above it.
        this.adContainer.addView(adView, layoutParams);

        adView.addOverlayViews();
        // Taps on the movie content go to the movie view's own click handler.
        adView.contentView.setOnClickListener(adView);
        adView.requestLayout();

        setupOverlays(loadedAd, sizeInfo);
    }

    public final void setupOverlays(final LoadedAd loadedAd, final AdSizeInfo sizes) {

        final MovieAdView moviePresenter = this.adPresenter.get();
        // If the size info or the view are not set up, then we can't perform the initialization.
        if (sizes == null || moviePresenter == null) {
            return;
        }

        // Obtain a proper button configuration from the ad configuration;
        final ButtonDisplayConfig buttonConfig = OverlayFactory.findButtonConfig(loadedAd.request.format,
                Ad.findFormatConfig(loadedAd.ad, requestContext.slotId));
        // Now, we show the top left button if the button configuration is found, and enabled in the configuration
        if (this.topLeftView == null && buttonConfig != null && (buttonConfig.replayButtonType == ShowButtonType.ALL_TIME
                || buttonConfig.replayButtonType == ShowButtonType.BEFORE_VIEW_THROUGH)) {
            // The margin is the unit width times the configured scale, truncated. For example, 320
            // * 0.1 gives 32.
            final int leftMargin = (int) (sizes.adUnitSize.width * buttonConfig.sideMargin);
            // viewLock guards the corner view fields against onViewThrough, which clears them
            // under the same lock.
            synchronized (viewLock) {
                this.topLeftView = OverlayFactory.createTopLeftButton(context, moviePresenter, LegacyAdController.this);
                this.adContainer.addView(this.topLeftView, OverlayFactory.createButtonLayoutParams(ButtonPosition.TOP_LEFT, leftMargin, 0, sizes.adUnitSize.width, sizes.adUnitSize.height));
            }
        }
        if (this.topRightView == null && buttonConfig != null && (buttonConfig.closeButtonType == ShowButtonType.ALL_TIME
                || buttonConfig.closeButtonType == ShowButtonType.BEFORE_VIEW_THROUGH)) {
            // The close button's offset is the unit width times buttonConfig.topMargin, truncated
            // like the replay button's.
            int rightMargin = (int) (sizes.adUnitSize.width * buttonConfig.topMargin);
            synchronized (viewLock) {
                this.topRightView = OverlayFactory.createTopRightButton(context, moviePresenter, LegacyAdController.this);
                this.adContainer.addView(this.topRightView, OverlayFactory.createButtonLayoutParams(ButtonPosition.TOP_RIGHT, rightMargin, 0, sizes.adUnitSize.width, sizes.adUnitSize.height));
            }
        }
        if (this.bottomRightLayout == null && buttonConfig != null && (buttonConfig.ctaButtonType == ShowButtonType.ALL_TIME
                || buttonConfig.ctaButtonType == ShowButtonType.BEFORE_VIEW_THROUGH)) {
            int rightMargin = (int) (sizes.adUnitSize.width * buttonConfig.bottomMargin);
            // This corner holds the sound button; it is created and filled outside viewLock and
            // only added to the container under it.
            this.bottomRightLayout = new FrameLayout(this.context);
            OverlayFactory.fillSoundButton(this.context, this.bottomRightLayout, LegacyAdController.this);
            synchronized (viewLock) {
                // The bottom-right button is bounded by the movie area's offset plus the crop
                // size, not by the whole ad unit.
                this.adContainer.addView(this.bottomRightLayout, OverlayFactory.createButtonLayoutParams(ButtonPosition.BOTTOM_RIGHT, rightMargin, 0, sizes.movieUnitArea.x + sizes.cropArea.width, sizes.movieUnitArea.y + sizes.cropArea.height));
            }
        }
    }

    @Override
    public void onViewThrough(final int playbackPosition) {
        final LoadedAd loadedAd = LegacyAdController.this.loadedAd.get();
        if (loadedAd == null) {
            LegacyAdController.this.handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH),
                    playbackPosition);
            return;
        }
        final long position = playbackPosition;
        // The tracker sees every completion, before the once-only VIEW_THROUGH block, so replays
        // still advance it.
        this.beaconTracker.checkThresholds(position);
        // send 100 percent progress beacon, only once.
        if (!viewThroughSent) {
            viewThroughSent = true;
            sendBeacon(createBeacon(BeaconType.VIEW_THROUGH, position));
            sendBeaconsFor(BeaconTrigger.VT_100);
        }

        final LoadedAd currentLoadedAd = LegacyAdController.this.loadedAd.get();
        final MovieAdView moviePresenter = adPresenter.get();
        // After the view-through, every corner button is removed, including ALL_TIME ones.
        // Clearing the fields lets a replay create them again.
        if (currentLoadedAd != null && moviePresenter != null) {
            synchronized (viewLock) {
                if (this.topLeftView != null) {
                    this.adContainer.removeView(this.topLeftView);
                    this.topLeftView = null;
                }
            }
            synchronized (viewLock) {
                if (this.topRightView != null) {
                    this.adContainer.removeView(this.topRightView);
                    this.topRightView = null;
                }
            }
            synchronized (viewLock) {
                if (this.bottomRightLayout != null) {
                    this.adContainer.removeView(this.bottomRightLayout);
                    this.bottomRightLayout = null;
                }
            }
        }
        final Ad ad = loadedAd.ad;
        // Ads with no format, NONE or VIEW_THROUGH format are kept in the cache once watched
        // through, and expired ads are purged.
        if (ad.format == null || ad.format == AdFormat.NONE || ad.format == AdFormat.VIEW_THROUGH) {
            // The cache update request follows the cache change, and CacheUpdater drops it while a
            // request is still active.
            dependencies.cacheRepository.addToCache(ad.ccId);
            dependencies.cacheUpdater.update();
        }
        // Posted before any replay starts, so the host gets onFiveAdViewThrough before
        // onFiveAdReplay.
        uiEvents.handler.post(new ViewThroughRunnable(uiEvents));

        FormatConfig adConfig = LegacyAdController.this.getAdFormatConfig();
        // Without a format config or completion config, the completion action defaults to NONE.
        final ReplayType action = adConfig != null && adConfig.playbackEnd != null ? adConfig.playbackEnd.replayType : ReplayType.NONE;
        final int ordinal = action.ordinal();
        // The branch depends on ReplayType's declaration order, so reordering that enum
        // changes which completion action replays. Ordinal 1 replays with the REPLAY beacon and
        // REWIND tracking; ordinal 2 replays without them. Any other value, including NONE, does
        // nothing.
        if (ordinal == 1) {
            LegacyAdController.this.replayAd(playbackPosition, true);
        } else if (ordinal == 2) {
            LegacyAdController.this.replayAd(playbackPosition, false);
        }
        // COMPLETE goes to Moat after any replay has started, at every completion.
        trackMoatEvent(MoatSdk.AdEventType.AD_EVT_COMPLETE, null);

    }

    @Override
    public void onInstall() {
        final MovieAdView moviePresenter = this.adPresenter.get();
        // The install button counts as a click at the player's current position, or 0 without a
        // movie view.
        final int position = moviePresenter != null ? moviePresenter.moviePlayer.getCurrentPosition() : 0;
        handleClick(position);
    }


    public void handleClick(final int playbackPosition) {
        if (loadedAd.get() == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK),
                    playbackPosition);
            return;
        }
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT),
                    playbackPosition);
            return;
        }
        // The REDIRECT beacon is built here and handed to AdLinkOpener together with the loaded ad
        // and the click flag.
        final BeaconParams beaconParams = createBeacon(BeaconType.REDIRECT, playbackPosition);
        // Clicks always report the beacon as not finished.
        beaconParams.isFinished = false; // the condition is always false, on clicks

        // The click callback fires here when the flag asks for it before the redirect; otherwise
        // AdLinkOpener, which receives the same flag, fires it after opening the link.
        final boolean notifyClickFirst = dependencies.notifyClickFirst.get();
        if (notifyClickFirst) {
            uiEvents.notifyClick();
        }
        // The CLICK_BEACON tracking URLs are queued on this thread before the link opens.
        sendBeaconsFor(BeaconTrigger.CLICK_BEACON);

        // The redirect runs on a new thread, so the calling thread is not held up by it.
        new Thread(new AdLinkOpener(this, beaconParams, loadedAd, notifyClickFirst)).start();
    }

    public void close(final int playbackPosition) {
        // the state may only transition to CLOSED from LOADED or ERROR.
        synchronized (viewLock) {
            // CLOSED is reachable only from LOADED or ERROR. A second close goes through
            // handleError and leaves the controller in ERROR.
            if (state != FiveAdState.LOADED && state != FiveAdState.ERROR) {
                handleError(new AdException(
                        ErrorCode.LEGACY_AD_CONTROLLER_UNEXPECTED_STATE_ON_CLOSE,
                        "CurrentState: " + state.name()), playbackPosition);
                return;
            }
            // A close from ERROR also passes, so an ad in error still sends the CLOSE beacon and
            // the host's close callback.
            state = FiveAdState.CLOSED;
        }
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE),
                    playbackPosition);
            return;
        }
        // CLOSE beacon, tracking URLs and the Moat stop event all go out before the player is
        // stopped and the view is removed.
        sendBeacon(createBeacon(BeaconType.CLOSE, playbackPosition));
        sendBeaconsFor(BeaconTrigger.CLOSE);
        trackMoatEvent(MoatSdk.AdEventType.AD_EVT_STOPPED, Integer.valueOf(playbackPosition));
        // close should work if there is no movie view, so, we use getAndSet instead of get.
        final MovieAdView adView = adPresenter.getAndSet(null);
        if (adView != null) {
            adView.moviePlayer.stop();
        }
        ViewUtils.removeFromParent(adContainer);
        // onFiveAdClose is posted after the player is stopped and the view has left its parent.
        uiEvents.handler.post(new CloseRunnable(uiEvents));
        if (moatSession != null) {
            MoatSdk.runSafely("stop tracking", new MoatSdk.MoatAction() {
                @Override
                public void run() throws MoatException {
                    moatSession.stopTracking();
                }

                @Override
                public void onError(Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            });
        }
        // Deactivated last, after every beacon built from this ad has been created.
        loadedAd.deactivate();
    }

    @Override
    public void onPlaybackStart() {
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START),
                    0);
            return;
        }
        // The host's onFiveAdStart is posted on every playback start, including after a replay.
        uiEvents.handler.post(new StartRunnable(uiEvents));

        // Notify moat about video start, depending on the configured start timing
        if (MoatSdk.status == MoatState.EXISTS_AND_ENABLED) {
            if (loadedAd.ad.thirdPartyConfig != null && loadedAd.ad.thirdPartyConfig.moatAdConfig != null) {
                if (loadedAd.ad.thirdPartyConfig.moatAdConfig.moatTrackingStartTiming == MoatTrackingStartTiming.Impression) {
                    // If a session already exists, a second one is not started.
                    if (this.moatSession == null) {

                        mainHandler.post(new SafeRunnable() {
                            @Override
                            public void execute() throws Exception {
                                startMoatTracking(LegacyAdController.this, loadedAd);
                            }
                        });
                    }
                } else {
                    // For any other timing START goes through trackMoatEvent, which drops it while
                    // no session exists.
                    trackMoatEvent(MoatSdk.AdEventType.AD_EVT_START, null);
                }
            }
        }
    }

    @Override
    public void onPlaybackPause(final int playbackPosition) {
        // The succession count is reset before the loaded-ad check, so it happens even when the
        // pause then fails.
        beaconTracker.resetSuccession();

        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE),
                    playbackPosition);
            return;
        }
        // PAUSE beacon, tracking URLs, the Moat event and the host callback follow in that order.
        sendBeacon(createBeacon(BeaconType.PAUSE, playbackPosition));
        sendBeaconsFor(BeaconTrigger.PAUSE);
        trackMoatEvent(MoatSdk.AdEventType.AD_EVT_PAUSED, Integer.valueOf(playbackPosition));
        uiEvents.handler.post(new PauseRunnable(uiEvents));

    }

    @Override
    public void onPlaybackResume(final int playbackPosition) {
        if (loadedAd.get() == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME),
                    playbackPosition);
            return;
        }
        // The same order as a pause: beacon, tracking URLs, Moat PLAYING at this position, then
        // the host callback.
        sendBeacon(createBeacon(BeaconType.RESUME, playbackPosition));
        sendBeaconsFor(BeaconTrigger.RESUME);
        trackMoatEvent(MoatSdk.AdEventType.AD_EVT_PLAYING, Integer.valueOf(playbackPosition));
        uiEvents.handler.post(new ResumeRunnable(uiEvents));
    }

    @Override
    public void onViewability(final long time, final double visibleRatio) {
        // maxVisibleRatio only grows. Every beacon built after this point reports the highest
        // visible ratio seen so far.
        maxVisibleRatio = Math.max(maxVisibleRatio, visibleRatio);
        // The tracker gets this sample's ratio as measured, not the maximum.
        this.beaconTracker.updateViewable(time, visibleRatio);
    }

    @Override
    public void onPlaybackPosition(final int playbackPosition) {
        if (loadedAd.get() == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE),
                    playbackPosition);
            return;
        }
        // The tracker follows every position update; the Moat quartiles below are checked only
        // while a session exists.
        beaconTracker.updateMoviePosition(playbackPosition);
        if (moatSession != null) {
            final LoadedAd loadedAd = this.loadedAd.get();
            if (loadedAd == null) {
                handleError(new AdException(
                                ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON),
                        playbackPosition);
                return;
            }
            // Integer division and a strict comparison. For ad.movieDurationMs 30000 the thresholds are
            // 7500, 15000 and 22500, and a position of exactly 7500 does not send the first
            // quartile.
            if (playbackPosition > loadedAd.ad.movieDurationMs * 1 / 4 && !firstQuartileSent) {
                firstQuartileSent = true;
                trackMoatEvent(MoatSdk.AdEventType.AD_EVT_FIRST_QUARTILE, Integer.valueOf(playbackPosition));
            }
            if (playbackPosition > loadedAd.ad.movieDurationMs * 2 / 4 && !midPointSent) {
                midPointSent = true;
                trackMoatEvent(MoatSdk.AdEventType.AD_EVT_MID_POINT, Integer.valueOf(playbackPosition));
            }
            if (playbackPosition > loadedAd.ad.movieDurationMs * 3 / 4 && !thirdQuartileSent) {
                thirdQuartileSent = true;
                trackMoatEvent(MoatSdk.AdEventType.AD_EVT_THIRD_QUARTILE, Integer.valueOf(playbackPosition));
            }
        }
    }

    @Override
    public void onStalled(final int playbackPosition) {
        // A stall resets the succession count. The STALLED beacon is sent only when an ad is
        // loaded.
        this.beaconTracker.resetSuccession();
        final LoadedAd loadedAd = getLoadedAd();
        if (loadedAd != null) {
            sendBeacon(createBeacon(BeaconType.STALLED, playbackPosition));
            uiEvents.handler.post(new StallRunnable(uiEvents));
        }
    }

    @Override
    public void onRecovered(final int playbackPosition) {
        // Unlike onStalled, the tracker's succession count is left alone.
        final LoadedAd loadedAd = getLoadedAd();
        if (loadedAd != null) {
            sendBeacon(createBeacon(BeaconType.RECOVERED, playbackPosition));
            uiEvents.handler.post(new RecoverRunnable(uiEvents));
        }
    }

    @Override
    public void onClose() {
        final MovieAdView moviePresenter = this.adPresenter.get();
        // Closes at the player's current position, or 0 without a movie view; close decides
        // whether the state allows it.
        final int position = moviePresenter != null ? moviePresenter.moviePlayer.getCurrentPosition() : 0;
        close(position);
    }

    @Override
    public void onReplay() {
        final MovieAdView moviePresenter = this.adPresenter.get();
        // A user replay always rewinds, so it sends the REPLAY beacon and the REWIND tracking
        // URLs.
        replayAd(moviePresenter != null ? moviePresenter.moviePlayer.getCurrentPosition() : 0, true);
    }

    @Override
    public void onChoice(final int choice) {
        final MovieAdView moviePresenter = this.adPresenter.get();
        final int position = moviePresenter != null ? moviePresenter.moviePlayer.getCurrentPosition() : 0;
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            handleError(new AdException(
                            ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER),
                    position);
            return;
        }
        final HashMap<String, String> query = new HashMap<>();
        // The choice is sent as the "ch" query parameter of the QUESTIONNAIRE beacon.
        query.put("ch", "" + choice);
        final BeaconParams beaconParams = createBeacon(BeaconType.QUESTIONNAIRE, position);
        // For example, choice 3 adds ch=3 to this beacon's query.
        beaconParams.params = query;
        sendBeacon(beaconParams);
    }

    @Override
    public void onError(final Throwable throwable) {
        final MovieAdView moviePresenter = this.adPresenter.get();
        final int position = moviePresenter != null ? moviePresenter.moviePlayer.getCurrentPosition() : 0;
        // A failure of the HTML content becomes HTML_CONTENT_ERROR wrapping the throwable, at the
        // player's current position.
        handleError(new AdException(ErrorCode.HTML_CONTENT_ERROR, null, throwable, null), position);
    }

    @Nullable
    public FormatConfig getAdFormatConfig() {
        // Null before an ad is loaded.
        final LoadedAd loadedAd = this.loadedAd.get();
        if (loadedAd == null) {
            return null;
        }
        // The slot is taken from this controller's request context, not the loaded ad's.
        return Ad.findFormatConfig(loadedAd.ad, requestContext.slotId);
    }

    /*
       Registers this controller again and starts a moat session
       if the ad is configured to be tracked from load.
    */
    @Override
    public void onReady() {
        // Registers again with the refresh registry. With OnLoad timing, the Moat session is
        // started on the main thread.
        dependencies.refreshRegistry.addListener(this);
        final LoadedAd loadedAd = this.loadedAd.get();
        // A session is started only when none exists yet, and the loaded ad is read without a null
        // check, so onReady needs a completed load; with Impression timing, onPlaybackStart starts
        // the session instead.
        if (MoatSdk.status == MoatState.EXISTS_AND_ENABLED && this.moatSession == null && loadedAd.ad.thirdPartyConfig != null && loadedAd.ad.thirdPartyConfig.moatAdConfig != null) {
            if (loadedAd.ad.thirdPartyConfig.moatAdConfig.moatTrackingStartTiming == MoatTrackingStartTiming.OnLoad) {
                mainHandler.post(new SafeRunnable() {
                    @Override
                    public void execute() throws Exception {
                        startMoatTracking(LegacyAdController.this, loadedAd);
                    }
                });
            }
        }
    }

}
