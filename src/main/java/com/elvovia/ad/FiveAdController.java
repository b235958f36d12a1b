/*
 * Runs the lifecycle of one ad slot, from loading to closing, and turns events from the renderer
 * into reports. loadAd moves the state from NOT_LOADED to LOADING and asks the ad selector for an
 * ad. The selector's callback builds a movie or bitmap renderer, binds any custom layout, starts
 * the OMID session and sets the state to LOADED. Later view and playback callbacks (impression,
 * quartiles, pause, view-through, click, close) each send a server beacon through createBeacon and
 * sendBeacon, extra tracking URLs through fireBeaconEvent, Moat events, OMID calls, and a listener
 * runnable posted to the dispatcher's handler. The state field is guarded by lock, and most
 * callbacks read the renderer and loaded ad from two atomic references. handleError moves the
 * state to ERROR once and posts release, while closeAd ends trackers and deactivates the loaded
 * ad.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdEventDispatcher;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.CloseRunnable;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorRunnable;
import com.elvovia.ad.internal.ImpressionImageRunnable;
import com.elvovia.ad.internal.LoadListener;
import com.elvovia.ad.internal.LoadRunnable;
import com.elvovia.ad.internal.PauseRunnable;
import com.elvovia.ad.internal.RecoverRunnable;
import com.elvovia.ad.internal.ReplayRunnable;
import com.elvovia.ad.internal.ResumeRunnable;
import com.elvovia.ad.internal.SoundState;
import com.elvovia.ad.internal.StallRunnable;
import com.elvovia.ad.internal.StartRunnable;
import com.elvovia.ad.internal.ViewThroughRunnable;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdFormat;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.ad.ViewabilityType;
import com.elvovia.ad.internal.ad.beacon.Beacon;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconTrigger;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.beacon.ExtraTrackingBeacon;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.format_config.ReplayType;
import com.elvovia.ad.internal.ad.third_party.OMImpressionType;
import com.elvovia.ad.internal.ad.third_party.MoatAdConfig;
import com.elvovia.ad.internal.ad.third_party.MoatAdId;
import com.elvovia.ad.internal.ad.third_party.MoatTrackingStartTiming;
import com.elvovia.ad.internal.beacon.BeaconCallback;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.beacon.BeaconLog;
import com.elvovia.ad.internal.beacon.BeaconParams;
import com.elvovia.ad.internal.beacon.BeaconPresets;
import com.elvovia.ad.internal.beacon.BeaconTrackerSet;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;
import com.elvovia.ad.internal.bgtask.VastBeaconTask;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.moat.MoatException;
import com.elvovia.ad.internal.moat.MoatSdk;
import com.elvovia.ad.internal.moat.MoatState;
import com.elvovia.ad.internal.omid.OmidManager;
import com.elvovia.ad.internal.omid.OmidReflection;
import com.elvovia.ad.internal.omid.OmidSession;
import com.elvovia.ad.internal.system.RefreshListener;
import com.elvovia.ad.internal.util.Result;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The same object is handed to the renderers, the custom layout, the full-screen controller, the
 * click listener and AdLinkOpener, so callbacks from all of them arrive at one place and share the
 * state and references below.
 */
public class FiveAdController implements ViewEventListener, RefreshListener, BeaconCallback, WebAdView.WebAdListener,
        AdLinkOpener.Host {
    public static final String TAG = "com.elvovia.ad.a";

    // The context.
    public final Context context;

    // Shared SDK objects.
    public final AdContext dependencies;

    // The current ad renderer, if any.
    public final AtomicReference<AbstractAdView> adRenderer = new AtomicReference<>(null);

    // The currently loaded ad, if any.
    public final AtomicReference<LoadedAd> loadedAdContext = new AtomicReference<>(null);

    // The ad layout. a container for custom view.
    @Nullable
    public final CustomLayout adLayout;

    // Notifies the developer's listener of ad load, start, failure, close, etc.
    @NonNull
    public final AdEventDispatcher listenerNotifier;

    // The ad slot this controller serves.
    @NonNull
    public final com.elvovia.ad.internal.context.AdContext adSlotInfo;

    // Handler on the main looper thread (where the activity runs).
    // All updates to the UI must be executed in this thread.
    @NonNull
    public final Handler mainHandler;

    // Used to lock access into the states below (e.g. "state", soundEnabled).
    public final Object lock = new Object();

    // The current sound state.
    public boolean soundEnabled;

    // Record of which urls we've sent for each non-repeatable beacon trigger.
    public final EnumMap<BeaconTrigger, Set<String>> beaconUrlsByType = new EnumMap<>(BeaconTrigger.class);

    // whether we've sent a view-through beacon.
    public boolean viewThroughReported = false;

    // keep track of whether we've sent each type of beacons.
    public BeaconTrackerSet beaconTracker = null;

    // The ad state.
    // MUST hold the lock to read / write from this variable.
    public FiveAdState state = FiveAdState.NOT_LOADED;

    // moat measurement; null until tracking has started.
    public MoatSdk.MoatTracker moatTracker = null;
    /**
     * The three quartile flags are set only by onPlaybackPosition, and only while a Moat tracker
     * exists. Nothing in this class resets them, so each Moat quartile event goes out at most once
     * per controller, even after a replay.
     */
    public boolean firstQuartileReached = false;
    public boolean midpointReached = false;
    public boolean thirdQuartileReached = false;
    /**
     * The peak viewability value reported through onViewability(long, double), starting at 0.0.
     */
    public double maxVisibleRatio = 0.0;

    /**
     * Set while a full-screen dialog is shown, and cleared by handleError.
     */
    @Nullable
    public FullscreenAdController fullScreenDialog = null;
    /**
     * Created in onContextLoaded around the new renderer. It gets adLayout as content when a
     * custom layout is bound, and it is passed into each FullscreenAdController that
     * showFullScreen builds.
     */
    @Nullable
    public ContentHolder presenter;

    /**
     * Constructs a controller of an ad slot.
     *
     * @param context       the context.
     * @param dependencies  shared SDK objects.
     * @param adSlotInfo    configurable values of this specific object
     * @param adLayout      the ad layout to use for custom layout.
     * @param adInterface   the ad object the listener's callbacks hand back.
     */
    public FiveAdController(
            final Context context,
            final AdContext dependencies,
            @NonNull final com.elvovia.ad.internal.context.AdContext adSlotInfo,
            @Nullable CustomLayout adLayout,
            @NonNull final FiveAdInterface adInterface) {
        this.context = context;
        this.dependencies = dependencies;
        this.adLayout = adLayout;
        // The dispatcher wraps adInterface, so every listener callback posted through it hands
        // that object back to the developer's listener.
        this.listenerNotifier = new AdEventDispatcher(adInterface);
        this.adSlotInfo = adSlotInfo;
        // Bound to the main looper whatever thread builds the controller, so anything posted here,
        // such as release, Moat events and OMID calls, runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Only the starting value. setSoundEnabled changes it later under lock, and
        // setSoundEnabledByUser also persists the user's choice.
        this.soundEnabled = dependencies.isSoundEnabledByDefault();
    }

    /**
     * These four accessors satisfy the implemented interfaces. They give collaborators such as
     * AdLinkOpener, which receives this controller in onClick, the same context, shared objects,
     * main handler and notifier that the controller itself uses.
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
        return listenerNotifier;
    }

    /**
     * Static, with the controller passed in, because it is posted from anonymous SafeRunnables in
     * onPlaybackStart and onReady and runs later on the main thread. Each guard returns quietly,
     * so a missing config or a released renderer just means no Moat tracking.
     */
    public static void startMoatTracking(FiveAdController that, LoadedAd ctx) {
        if (ctx.ad == null) {
            return;
        }
        if (ctx.ad.thirdPartyConfig == null) {
            // there's no third party config.
            return;
        }
        if (ctx.ad.thirdPartyConfig.moatAdConfig == null) {
            return;
        }
        // adRenderer is cleared by release, so a null here means the ad was closed or failed
        // between the post and this run. An inactive renderer is skipped the same way.
        AbstractAdView adR = that.adRenderer.get();
        if (adR == null || !adR.isActive()) {
            // the ad is no more alive.
            return;
        }
        final MoatAdConfig moatConfig = ctx.ad.thirdPartyConfig.moatAdConfig;
        try {
            // The field is assigned before trackVideoAd, so the sendMoatEvent call below already
            // finds a tracker. Every later Moat event in this class also depends on this field
            // being non-null.
            that.moatTracker = new MoatSdk.MoatFactoryWrapper()
                    .createCustomTracker(new MoatSdk.ReactiveVideoTracker(moatConfig.partnerCode));
            HashMap<String, String> metadata = new HashMap<>();
            // Each key and value goes through replaceMacros. A value "{{SLOT_ID}}" becomes the
            // slot id, and a later duplicate key overwrites an earlier one in the map.
            for (MoatAdId moatAdId : moatConfig.moatAdIds) {
                metadata.put(that.replaceMacros(moatAdId.key), that.replaceMacros(moatAdId.value));
            }

            // Prefers the renderer's own duration and falls back to the ad's declared duration
            // when the renderer reports 0 or less. For example, a renderer reporting 0 with
            // ad.movieDurationMs 15000 tracks 15000 ms.
            final Integer durationMs;
            if (adR.getDuration() > 0) {
                durationMs = adR.getDuration();
            } else {
                durationMs = ctx.ad.movieDurationMs;
            }

            that.moatTracker.trackVideoAd(metadata, durationMs, adR);
            // With Impression timing the start event goes out here as soon as tracking begins.
            // With other timings, onPlaybackStart sends AD_EVT_START once the tracker exists.
            if (moatConfig.moatTrackingStartTiming == MoatTrackingStartTiming.Impression) {
                that.sendMoatEvent(MoatSdk.AdEventType.AD_EVT_START, null);
            }
        } catch (MoatException moatError) {
            RemoteLogger.logThrowable(moatError);
        }
    }

    /**
     * Frees resources associated with this view.
     */
    public final void release() {
        // getAndSet makes release idempotent: playback is stopped at most once even though both
        // closeAd and the posted release from handleError can run.
        final AbstractAdView adR = adRenderer.getAndSet(null);
        // The renderer is stopped only when this call was the one that took it out of the
        // reference. A second call finds null and does nothing to playback.
        if (adR != null) {
            // stop audio / video playback, if any.
            adR.stopPlayback();
        }
        // The parent is read before the layout is detached, so the old container can still be
        // asked to lay itself out again once the ad view is gone.
        ViewGroup layoutParent = null;
        if (adLayout != null) {
            layoutParent = (ViewGroup)adLayout.getParent();
        }
        ViewUtils.removeFromParent(adLayout);
        if (layoutParent != null) {
            // triggers relayout of the former parent.
            layoutParent.requestLayout();
        }
    }

    /**
     * playbackPosition is used only in the REPLAY beacon and the error report, and playback itself
     * restarts through renderer.replay. With rewind false, as ReplayType ordinal 2 in
     * onViewThrough uses, no REPLAY beacon or REWIND tracking URLs are sent, but the Moat PLAYING
     * event at position 0 and the listener's replay callback still go out.
     */
    public final void rewindAndPlay(int playbackPosition, boolean rewind) {
        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(
                    new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY),
                    playbackPosition);
            return;
        }
        if (rewind) {
            sendBeacon(createBeacon(BeaconType.REPLAY, playbackPosition));
            fireBeaconEvent(BeaconTrigger.REWIND);
        }
        sendMoatEvent(MoatSdk.AdEventType.AD_EVT_PLAYING, 0);
        final AbstractAdView adR = adRenderer.get();
        if (adR != null) {
            adR.replay();
        }
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new ReplayRunnable(notifier));
    }

    /**
     * Sends the extra tracking URLs that the loaded ad lists for one trigger. It does nothing when
     * no ad is loaded or the ad has no entries, so callers may invoke it in any state.
     */
    public final void fireBeaconEvent(@NonNull BeaconTrigger trigger) {
        LoadedAd ctx = loadedAdContext.get();
        if (ctx == null) {
            return;
        }
        if (ctx.ad.beaconEntries == null) {
            return;
        }
        for (final ExtraTrackingBeacon b : ctx.ad.beaconEntries) {
            if (b.eventType != trigger) {
                continue;
            }
            String url = b.url;
            // Repeatable triggers enqueue every matching URL on each call. Non-repeatable ones go
            // through beaconUrlsByType, so if two entries share a URL for a non-repeatable
            // trigger, one request is made, and a second call for that trigger makes none.
            if (trigger.repeatable) {
                final BeaconSender dispatcher = dependencies.beaconSender;
                dispatcher.taskQueue.enqueue(new VastBeaconTask(url, dispatcher.httpClient));
            } else {
                // The per-trigger set is created lazily on the first entry that matches, and
                // entries are never removed, so each URL counts as reported for the controller's
                // whole life.
                if (!beaconUrlsByType.containsKey(trigger)) {
                    beaconUrlsByType.put(trigger, new HashSet<String>());
                }
                Set<String> reportedUrls = beaconUrlsByType.get(trigger);
                // Set.add returns false when the URL is already recorded, which is what blocks a
                // repeat request.
                if (reportedUrls.add(url)) {
                    final BeaconSender dispatcher = dependencies.beaconSender;
                    dispatcher.taskQueue.enqueue(new VastBeaconTask(url, dispatcher.httpClient));
                }
            }
        }
    }

    /**
     * Returns null when nothing is loaded. Otherwise it returns whatever Ad.findFormatConfig gives
     * for this controller's slot id. showFullScreen and onViewThrough both treat null as "no
     * config".
     */
    @Nullable
    public final FormatConfig getFormatConfig() {
        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            return null;
        }
        return Ad.findFormatConfig(loadedAd.ad, adSlotInfo.slotId);
    }

    /**
     * Tries the sources in order. The full-screen dialog's activity comes first, then the context
     * when it is an Activity, and last ViewUtils.getCurrentActivity, whose Result may be a failure
     * that the caller must check.
     */
    public final Result<Activity> findActivity() {
        final FullscreenAdController fullscreen = fullScreenDialog;
        if (fullscreen != null) {
            return Result.ofValue(fullscreen.activity);
        }

        if (context instanceof Activity) {
            return Result.ofValue((Activity)context);
        }

        return ViewUtils.getCurrentActivity();
    }

    /**
     * Returns without doing anything unless there is a renderer, a loaded ad and a format config
     * with a fullScreen section. When no activity is given and none can be found, it reports the
     * error and stops, so no dialog or beacon is produced.
     */
    public final void showFullScreen(@Nullable Activity activity, int playbackPosition) {
        final AbstractAdView savedRenderer = adRenderer.get();
        final LoadedAd savedLoaded = loadedAdContext.get();
        final FormatConfig formatConfig = getFormatConfig();
        if (savedRenderer == null || savedLoaded == null || formatConfig == null) {
            return;
        }
        if (formatConfig.fullScreen == null) {
            return;
        }

        if (activity == null) {
            final Result<Activity> activityRes = findActivity();
            if (!activityRes.success) {
                dependencies.errorReporter.reportMessage(activityRes.error.getDetailedMessage());
                return;
            }
            activity = activityRes.value;
        }
        final FullscreenAdController fullscreen =
                new FullscreenAdController(
                        activity,
                        savedRenderer,
                        this,
                        savedLoaded,
                        formatConfig.fullScreen,
                        this.presenter,
                        this,
                        dependencies);
        // The field is set before the ENTER_FULL_SCREEN beacon is built below. createBeacon picks
        // BeaconLog.FULL_SCREEN while this field is non-null, so the entry beacon is already
        // logged as full screen.
        fullScreenDialog = fullscreen;
        fullscreen.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullscreen.dialog.getWindow().getDecorView().setSystemUiVisibility(fullscreen.originalUiVisibility);
        fullscreen.dialog.setContentView(fullscreen.rootLayout);
        fullscreen.dialog.setOnDismissListener(new FullscreenDismissListener(fullscreen));
        // A finished playback goes straight to the format's end content through
        // startFormatPlayback. Otherwise the primary view is shown so the video continues inside
        // the dialog.
        if (fullscreen.adPlayer.isPlaybackCompleted()) {
            fullscreen.startFormatPlayback();
        } else {
            fullscreen.showPrimaryView();
        }
        // Showing is posted to the dialog controller's handler, so it runs after the window
        // feature, content view and dismiss listener set above are in place.
        fullscreen.handler.post(new FullscreenShowTask(fullscreen));

        // send `enter full screen` beacon
        sendBeacon(createBeacon(BeaconType.ENTER_FULL_SCREEN, playbackPosition));

        // send moat event
        sendMoatEvent(MoatSdk.AdEventType.AD_EVT_ENTER_FULLSCREEN, playbackPosition);

        // The OMID expanded player state is reported only for CUSTOM_LAYOUT slots with a session.
        // The call is posted to the main handler and skipped when the session has no customData.
        if (adSlotInfo.format == FiveAdFormat.CUSTOM_LAYOUT) {
            if (savedLoaded.omidSession == null) {
                return;
            }
            // Reports the full screen player state to OMID.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final OmidSession session = savedLoaded.omidSession;
                    if (session.customData != null) {
                        final Result<Void> res = OmidReflection.invokeMethod(
                                OmidReflection.playerStateChangeMethod,
                                void.class,
                                session.customData,
                                OmidReflection.expandedPlayerState);
                        if (!res.success) {
                            session.logger.reportMessage(res.error.getDetailedMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Strings without "{{" come back unchanged and touch no state. Otherwise the four known macros
     * are replaced and any other macro text is left as it is. For example, "c={{CAMPAIGN_ID}}"
     * with campaign id 42 becomes "c=42". This path reads the loaded ad, so it expects one to be
     * present.
     */
    public final String replaceMacros(String value) {
        if (!value.contains("{{")) {
            return value;
        }

        final LoadedAd loaded = loadedAdContext.get();
        final String campaignId = Integer.toString(loaded.ad.ccId.campaignId);
        final String creativeId = Integer.toString(loaded.ad.ccId.creativeId);
        return
                value
                        .replace("{{CAMPAIGN_ID}}", campaignId)
                        .replace("{{CREATIVE_ID}}", creativeId)
                        .replace("{{APP_ID}}", adSlotInfo.appId)
                        .replace("{{SLOT_ID}}", adSlotInfo.slotId);
    }

    /**
     * Does nothing until startMoatTracking has created a tracker. Events are sent only on the main
     * thread, and the tracker's MoatException is logged rather than thrown.
     */
    public final void sendMoatEvent(@NonNull final MoatSdk.AdEventType eventType, @Nullable final Integer playbackPosition) {
        if (moatTracker == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                moatTracker.dispatchEvent(new MoatSdk.AdEvent(eventType, playbackPosition, null));
            } catch (MoatException e) {
                RemoteLogger.logThrowable(e);
            }
            return;
        }
        // Called off the main thread, the method re-posts itself to the main handler. The
        // re-posted call checks moatTracker again, so an event posted before the tracker exists is
        // dropped.
        mainHandler.post(new SafeRunnable() {
            @Override
            public void execute() {
                sendMoatEvent(eventType, playbackPosition);
            }
        });
    }

    /**
     * Creates a Beacon to send.
     * @param beaconType ad status with which to generate the Beacon
     * @return see above
     */
    public final BeaconParams createBeacon(@NonNull BeaconType beaconType, long playbackPosition) {
        // The beacon log type follows fullScreenDialog at build time. A beacon built while the
        // dialog is open is logged FULL_SCREEN, and one built after handleError clears the dialog
        // is logged NORMAL.
        final BeaconLog beaconLog = this.fullScreenDialog != null ? BeaconLog.FULL_SCREEN : BeaconLog.NORMAL;
        final LoadedAd loaded = this.loadedAdContext.get();
        final boolean soundEnabled = isSoundEnabled();
        // The peak viewability value seen so far, not the current one; see onViewability(long, double).
        final double vp = this.maxVisibleRatio;

        // A loaded ad is needed here because loaded.ad is read directly. Each caller in this class
        // checks loadedAdContext first or runs only after onContextLoaded has set it.
        final Ad ad = loaded.ad;
        // The slot info here comes from the loaded ad's request and shadows the controller's own
        // adSlotInfo field for the rest of the method.
        final com.elvovia.ad.internal.context.AdContext adSlotInfo = loaded.request;
        final boolean preload = loaded.preload;
        long lastUsedTime;
        // lastUsedTime is written under the same LoadedAd monitor in onImpression, so this read
        // sees the latest impression time.
        synchronized (loaded) {
            lastUsedTime = loaded.lastUsedTime;
        }

        // The beacon captures the ad, its request, sound state, preload flag, position, last-used
        // time and peak viewability at this moment. Callers may still set spec, params or
        // isStarted on the returned object before sending it.
        return new BeaconParams(ad, adSlotInfo, beaconType, beaconLog, soundEnabled, preload, playbackPosition, lastUsedTime, vp);
    }

    /**
     * Sends the constructed Beacon to the ad server.
     */
    public final void sendBeacon(@NonNull BeaconParams beaconP) {
        final BeaconSender dispatcher = dependencies.beaconSender;
        // The beacon is only queued here. The request is made later by the sender's task queue, so
        // this returns at once and never blocks the calling thread.
        dispatcher.taskQueue.enqueue(new AdBeaconTask(beaconP, dispatcher.urlBuilder, dispatcher.httpClient));
    }

    public boolean isSoundEnabled() {
        synchronized (lock) {
            return this.soundEnabled;
        }
    }

    /**
     * The user's choice is stored through dependencies.storage before it is applied, and then it
     * takes the same path as any other sound change.
     */
    public void setSoundEnabledByUser(boolean soundEnabled) {
        final SoundSetting setting =
            soundEnabled ? SoundSetting.ENABLED : SoundSetting.DISABLED;
        dependencies.storage.setUserSetting(new SoundState(setting));

        setSoundEnabled(soundEnabled);
    }

    /**
     * The lock covers only the compare and the write. If the value is unchanged it returns early,
     * so the renderer, Moat and OMID get no repeated volume updates. The notifications after the
     * lock run outside it.
     */
    public void setSoundEnabled(final boolean enabled) {
        synchronized (lock) {
            if (this.soundEnabled == enabled) {
                return;
            }
            this.soundEnabled = enabled;
        }
        final AbstractAdView savedRenderer = adRenderer.get();
        if (savedRenderer != null) {
            savedRenderer.setSoundEnabled(enabled);
        }
        if (moatTracker != null) {
            // Reports full volume when enabled and zero volume when muted.
            final Double volume =
                enabled ?
                    MoatSdk.AdEvent.FULL_VOLUME :
                    MoatSdk.AdEvent.ZERO_VOLUME;
            MoatSdk.runSafely("sound toggle to: " + volume, new MoatSdk.MoatAction() {
                @Override
                public void run() throws MoatException {
                    moatTracker.setPlayerVolume(volume);
                }

                @Override
                public void onError(Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            });
        }
        final LoadedAd ctx = loadedAdContext.get();
        if (ctx == null) {
            return;
        }
        if (ctx.omidSession == null) {
            return;
        }
        // The OMID volume uses 1.0 and 0.0 on the main thread. It is skipped when no ad is loaded,
        // the ad has no session, or the session has no customData.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final OmidSession session = ctx.omidSession;
                final float volume = enabled ? 1.0F : 0.0F;
                if (session.customData != null) {
                    final Result<Void> res = OmidReflection.invokeMethod(
                            OmidReflection.volumeChangeMethod, void.class, session.customData, volume);
                    if (!res.success) {
                        session.logger.reportMessage(res.error.getDetailedMessage());
                    }
                }
            }
        });
    }

    /**
     * The currently loaded ad, if any.
     */
    @Nullable
    public LoadedAd getLoadedAd() {
        return loadedAdContext.get();
    }

    public FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Does nothing when no renderer is present, for example before loading or after release.
     */
    public void togglePause() {
        AbstractAdView adR = adRenderer.get();
        if (adR != null) {
            adR.togglePause();
        }
    }

    /**
     * Replays from the renderer's current position, or from 0 when no renderer exists. In that
     * case rewindAndPlay still reports an error if no ad is loaded.
     */
    public void replay() {
        final AbstractAdView adR = adRenderer.get();
        if (adR == null) {
            rewindAndPlay(0, true);
            return;
        }
        rewindAndPlay(adR.getPlaybackPosition(), true);
    }

    /**
     * Load the ad asynchronously.
     *
     * @param preload       if true, loads the ad, but does NOT render immediately.
     */
    public void loadAd(boolean preload) {
        // loadAd runs in two phases. The state check and the switch to LOADING happen here under
        // lock, and everything else happens in the listener when the ad selector calls back.
        final FiveAdController that = this;

        final LoadListener listener = new LoadListener() {
            @Override
            public void onContextLoaded(@NonNull final LoadedAd loaded) {
                final Context loadContext = that.context;
                final AdContext loadDependencies = that.dependencies;

                AbstractAdView ad;
                // Ordinal 1 of the creative type builds a MovieAdView, ordinal 2 builds a
                // BitmapAdView, and any other value throws before any field is changed.
                switch (loaded.ad.creativeType.ordinal()) {
                    case 1:
                        ad = new MovieAdView(loadContext, loadDependencies, loaded, that, null, loaded.request.closeable);
                        break;
                    case 2:
                        ad = new BitmapAdView(loadContext, loaded, that);
                        break;
                    default:
                        throw new RuntimeException("Unknown CreativeType: " + loaded.ad.creativeType.value);
                }
                // The loaded ad is published before the beacon tracker, renderer and presenter are
                // set. Callbacks that the renderer sends during setup can therefore already find
                // it through loadedAdContext.
                loadedAdContext.set(loaded);
                beaconTracker = new BeaconTrackerSet(loaded.ad, dependencies.errorReporter, that);
                adRenderer.set(ad);
                presenter = new ContentHolder(ad);
                // The new renderer takes the controller's current sound state, which may already
                // differ from the default because of an earlier setSoundEnabled call.
                ad.setSoundEnabled(that.isSoundEnabled());
                if (adLayout != null) {
                    final FormatConfig formatConfig = Ad.findFormatConfig(loaded.ad, loaded.request.slotId);
                    // A custom-layout controller without a customLayout config fails through
                    // handleError. That happens before the view is made visible, OMID starts or
                    // the state becomes LOADED.
                    if (formatConfig == null || formatConfig.customLayout == null) {
                        that.handleError(new AdException(ErrorCode.CUSTOM_LAYOUT_CONTROLLER_NO_CONFIG), 0);
                        return;
                    }
                    final ClickActionListener clickActionListener = new ClickActionListener(that);
                    adLayout.bind(ad, loaded, that, clickActionListener, null);
                    adLayout.setLayout(formatConfig.customLayout);
                    presenter.setContent(adLayout);
                }
                ad.onViewVisible();
                final OmidSession omidSession = loaded.omidSession;
                // The renderer is registered with OMID before the session starts. A failure in
                // either call is reported to the OmidManager, but loading still continues.
                if (omidSession != null) {
                    Result<Void> res = OmidReflection.invokeMethod(
                            OmidReflection.registerAdViewMethod, void.class, omidSession.omidSdk, ad);
                    if (!res.success) {
                        ((OmidManager) omidSession.listener).reportError(
                                OmidManager.ErrorReason.ERROR_DURING_RESOURCE_LOAD,
                                omidSession.adConfig,
                                res.error);
                    }
                    final OmidSession startedSession = loaded.omidSession;
                    res = OmidReflection.invokeMethod(
                            OmidReflection.startSessionMethod, void.class, startedSession.omidSdk);
                    if (!res.success) {
                        ((OmidManager) startedSession.listener).reportError(
                                OmidManager.ErrorReason.ERROR_DURING_RESOURCE_LOAD,
                                startedSession.adConfig,
                                res.error);
                    }
                }
                // The state is checked only after the view work is done. If it is no longer
                // LOADING, for example because handleError already set ERROR, handleError returns
                // at once without a second report, and no LOAD beacon or load callback is sent.
                synchronized (lock) {
                    if (that.state != FiveAdState.LOADING) {
                        that.handleError(
                                new AdException(
                                        ErrorCode.AD_CONTROLLER_UNEXPECTED_STATE_ON_LOAD,
                                        "CurrentState: " + that.state.name()),
                                0);
                        return;
                    }
                    that.state = FiveAdState.LOADED;
                }
                // LOAD beacon, LOADED tracking URLs and the listener's load callback follow in
                // that order, and only after the state is LOADED.
                that.sendBeacon(that.createBeacon(BeaconType.LOAD, 0L));
                that.fireBeaconEvent(BeaconTrigger.LOADED);
                final AdEventDispatcher notifier = that.listenerNotifier;
                notifier.handler.post(new LoadRunnable(notifier));
            }

            @Override
            public void onLoadFailed(@NonNull final AdException exception) {
                // Only NO_CACHED_AD leads to a cache refresh check. Every failure, including that
                // one, then ends in handleError, which sets ERROR.
                if (exception.getErrorCode() == FiveAdListener.ErrorCode.NO_CACHED_AD) {
                    // refreshes the cache if it is older than its lifetime.
                    long cacheLifetime = 30 * 60 * 1000;
                    // The lifetime defaults to 1,800,000 ms, which is 30 minutes, and is replaced
                    // by the media config's durationMillis when the cache snapshot has one.
                    final CacheSnapshot cache = that.dependencies.cacheState.getState();
                    if (cache.mediaConfig != null) {
                        cacheLifetime = cache.mediaConfig.durationMillis;
                    }
                    final long now = System.currentTimeMillis();
                    // The comparison is strict. With updatedAtMillis 1,000,000 and the default
                    // lifetime, an update happens only once now exceeds 2,800,000.
                    final boolean canUpdate = now > cache.updatedAtMillis + cacheLifetime;
                    if (canUpdate) {
                        that.dependencies.cacheUpdater.update();
                    }
                }
                that.handleError(exception, 0);
            }
        };

        // Change the object state to LOADING & call the loader, or report an error if the object is not NOT_LOADED.
        synchronized (this.lock) {
            // handleError takes the same lock again. Java monitors are reentrant, so calling it while
            // holding the lock cannot deadlock.
            if (state != FiveAdState.NOT_LOADED) {
                // Calling loadAd twice, or after an error or close, reports an error and sets
                // ERROR, which also ends an ad that was already loaded.
                handleError(new AdException(
                        ErrorCode.AD_CONTROLLER_UNEXPECTED_STATE_LOAD_AD,
                        "CurrentState: " + state.name()),
                        0);
                return;
            }
            state = FiveAdState.LOADING;
        }

        // The selector gets the listener above and calls onContextLoaded or onLoadFailed later.
        // Until then the state stays LOADING.
        dependencies.adSelector.selectAd(preload, this.adSlotInfo, listener);
    }

    @Override
    public void onImpression(long playbackPosition) {
        // An impression is accepted only in the LOADED state. The lock is released before the rest
        // of the method, so the beacons and cache work below run without holding it.
        synchronized (lock) {
            if (state != FiveAdState.LOADED) {
                handleError(
                        new AdException(
                            ErrorCode.AD_CONTROLLER_UNEXPECTED_STATE_ON_IMPRESSION,
                            "CurrentState: " + state.name()),
                        0);
                return;
            }
        }

        final LoadedAd ctx = loadedAdContext.get();
        if (ctx == null) {
            handleError(
                    new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION),
                    0);
            return;
        }

        // mark as just used
        long currentTime = System.currentTimeMillis();
        // The impression time is written under the LoadedAd monitor, the same monitor createBeacon
        // reads it under, so the impression beacon built next carries this time.
        synchronized (ctx) {
            ctx.lastUsedTime = currentTime;
        }
        BeaconParams impBeacon = createBeacon(BeaconType.IMPRESSION, playbackPosition);
        // The impression beacon carries the condition from the ad's impressionBeacon as its spec.
        impBeacon.spec = ctx.ad.impressionBeacon.condition;
        sendBeacon(impBeacon);
        fireBeaconEvent(BeaconTrigger.IMPRESSION);

        final Ad ad = ctx.ad;
        // UNTIL_IMPRESSION ads are removed from the cache on impression, while START-format ads
        // are added to it. Either way the cache updater runs afterwards.
        if (ad.viewabilityType == ViewabilityType.UNTIL_IMPRESSION) {
            dependencies.cacheRepository.removeFromCache(Collections.singletonList(ad.ccId));
        } else if (ad.format == AdFormat.START) {
            dependencies.cacheRepository.addToCache(ad.ccId);
        }
        dependencies.cacheUpdater.update();

        // Only image creatives get an impression callback here.
        if (ctx.ad.creativeType == CreativeType.IMAGE) {
            final AdEventDispatcher notifier = this.listenerNotifier;
            notifier.handler.post(new ImpressionImageRunnable(notifier));
        }
    }

    @Override
    public void onViewableImpression(long playbackPosition) {
        final LoadedAd ctx = loadedAdContext.get();
        if (ctx == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION),
                    (int) playbackPosition);
            return;
        }

        // Unlike onImpression, no state check is made. Only a loaded ad is needed, and its
        // viewableImpressionBeacon condition becomes the beacon's spec.
        final BeaconParams beaconParams = createBeacon(BeaconType.VIMP, playbackPosition);
        beaconParams.spec = ctx.ad.viewableImpressionBeacon.condition;
        sendBeacon(beaconParams);
        fireBeaconEvent(BeaconTrigger.VIEWABLE_IMPRESSION);

        // update the cache.
        dependencies.cacheUpdater.update();
    }

    /**
     * A beacon condition was met.
     */
    @Override
    public void onBeaconFired(long playbackPosition, @NonNull BeaconCondition condition) {
        final LoadedAd ctx = loadedAdContext.get();
        if (ctx == null) {
            handleError(
                    new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON),
                    (int)playbackPosition);
            return;
        }

        // Handling impression beacon
        if (ctx.omidSession != null) {
            // Only the first matching branch of this chain runs. Each ratio preset fires the OMID
            // impression only for its matching impression type: ZERO_RATIO for onePixel,
            // HALF_RATIO for viewable, FULL_RATIO for other.
            if (condition.equals(BeaconPresets.ZERO_RATIO)) {
                if (ctx.omidSession.adConfig.impressionType == OMImpressionType.onePixel) {
                    ctx.omidSession.fireImpression();
                }
            } else if (condition.equals(BeaconPresets.HALF_RATIO)) {
                if (ctx.omidSession.adConfig.impressionType == OMImpressionType.viewable) {
                    ctx.omidSession.fireImpression();
                }
            } else if (condition.equals(BeaconPresets.FULL_RATIO)) {
                if (ctx.omidSession.adConfig.impressionType == OMImpressionType.other) {
                    ctx.omidSession.fireImpression();
                }
            } else if (condition.equals(beaconTracker.quarterBeacon)) {
                // Mark progress of the ad
                if (ctx.omidSession.customData != null) {
                    final Result<Void> res = OmidReflection.invokeMethod(
                            OmidReflection.firstQuartileMethod, void.class, ctx.omidSession.customData);
                    if (!res.success) {
                        ctx.omidSession.logger.reportMessage(res.error.getDetailedMessage());
                    }
                }
            } else if (condition.equals(beaconTracker.halfBeacon)) {
                if (ctx.omidSession.customData != null) {
                    final Result<Void> res = OmidReflection.invokeMethod(
                            OmidReflection.midpointMethod, void.class, ctx.omidSession.customData);
                    if (!res.success) {
                        ctx.omidSession.logger.reportMessage(res.error.getDetailedMessage());
                    }
                }
            } else if (condition.equals(beaconTracker.threeQuarterBeacon)) {
                if (ctx.omidSession.customData != null) {
                    final Result<Void> res = OmidReflection.invokeMethod(
                            OmidReflection.thirdQuartileMethod, void.class, ctx.omidSession.customData);
                    if (!res.success) {
                        ctx.omidSession.logger.reportMessage(res.error.getDetailedMessage());
                    }
                }
            }

        }

        // Separately from OMID, a server beacon is sent when the ad defines one for this
        // condition, with the condition as its spec.
        final Beacon beacon = ctx.ad.findBeacon(condition);
        if (beacon != null) {
            BeaconParams beaconP = createBeacon(beacon.type, playbackPosition);
            beaconP.spec = condition;
            sendBeacon(beaconP);
        }

        // These URLs go straight to sendUrlBeacon. They are not checked against beaconUrlsByType
        // the way fireBeaconEvent does.
        for (ExtraTrackingBeacon b : ctx.ad.getBeaconEntries(condition)) {
            dependencies.beaconSender.sendUrlBeacon(b.url);
        }
    }

    /**
     * Refresh callback, registered in onReady. It always updates the inline renderer's playback,
     * and it also refreshes the full-screen views when a dialog is open.
     */
    @Override
    public void onChanged() {
        final AbstractAdView ad = adRenderer.get();
        if (ad != null) {
            ad.updatePlayback();
        }

        final FullscreenAdController fs = fullScreenDialog;
        if (fs == null) {
            return;
        }
        final int pos = fs.adPlayer.getPlaybackPosition();

        // if the dimensions have changed, rebuild the views.
        final int width = fs.screenState.getScreenWidth();
        final int height = fs.screenState.getScreenHeight();

        // Views are rebuilt only when the screen size differs from the saved size. For example,
        // rotating from 1080x1920 to 1920x1080 rebuilds both views once, and later calls with the
        // same size only update progress.
        if (width != fs.savedWidth || height != fs.savedHeight) {
            fs.savedWidth = width;
            fs.savedHeight = height;

            if (fs.primaryView != null) fs.primaryView.setupViews();
            if (fs.secondaryView != null) fs.secondaryView.setupViews();
        }
        if (fs.primaryView != null) {
            fs.primaryView.updateProgress(pos);
        }
        if (fs.secondaryView != null) {
            fs.secondaryView.updateProgress(pos);
        }
    }

    @Override
    public void handleError(AdException exception, int playbackPosition) {
        // Only the first error takes effect. Every later call, whatever its cause, returns at
        // once, so the error beacon, listener callback and release each happen once.
        synchronized (lock) {
            if (state == FiveAdState.ERROR) {
                return;
            }
            state = FiveAdState.ERROR;
        }
        // The error info takes the loaded ad, which may be null when loading failed, along with
        // the slot info, the exception, the sound state and the position.
        final BeaconInfo info =
            new BeaconInfo(
                loadedAdContext.get(),
                adSlotInfo,
                exception,
                isSoundEnabled(),
                playbackPosition);
        dependencies.beaconSender.sendErrorBeacon(info);
        fireBeaconEvent(BeaconTrigger.ERROR);
        final AdEventDispatcher notifier = this.listenerNotifier;
        final FiveAdListener.ErrorCode code = exception.getErrorCode();
        notifier.handler.post(new ErrorRunnable(notifier, code));

        // The dialog is closed and the field cleared right away. Beacons built after this point
        // are logged as NORMAL.
        final FullscreenAdController fullscreenController = fullScreenDialog;
        if (fullscreenController != null) {
            // Removing the full screen dialog, if any
            fullscreenController.closeFullscreen();
            fullScreenDialog = null;
        }
        // release is posted to the main handler because it removes views. It runs after the error
        // callback has been queued on the dispatcher's handler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    /**
     * The position comes from the renderer when present and is 0 otherwise. onInstall uses this
     * same path with clickedByUser false.
     */
    public void onClick(final boolean clickedByUser) {
        int playbackPosition = 0;
        final AbstractAdView adR = adRenderer.get();
        if (adR != null) {
            playbackPosition = adR.getPlaybackPosition();
        }

        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK),
                    playbackPosition);
            return;
        }

        final LoadedAd loaded = loadedAdContext.get();
        if (loaded == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT),
                    playbackPosition);
        } else {
            final BeaconParams b = createBeacon(BeaconType.REDIRECT, playbackPosition);
            // isStarted on the REDIRECT beacon records whether a user made the click. onInstall
            // passes false.
            b.isStarted = clickedByUser;

            // The developer gets the click notification here when the flag asks for it before the
            // redirect; otherwise the link opener, which receives the same flag, sends it after.
            boolean notifyClickFirst = this.dependencies.notifyClickFirst.get();

            if (notifyClickFirst) {
                this.listenerNotifier.notifyClick();
            }

            fireBeaconEvent(BeaconTrigger.CLICK_BEACON);

            // The redirect beacon and link opening run on a new thread, so the caller is not
            // blocked. The opener receives notifyClickFirst to decide whether it still owes the
            // developer the click notification.
            new Thread(new AdLinkOpener(this, b, loaded, notifyClickFirst)).start();
        }

        // report the click to OpenMeasurement
        if (loadedAd.omidSession == null) {
            return;
        }
        // The OMID click interaction is posted to the main thread and skipped when the session has
        // no customData.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final OmidSession session = loadedAd.omidSession;
                if (session.customData != null) {
                    final Result<Void> res = OmidReflection.invokeMethod(
                            OmidReflection.adUserInteractionMethod,
                            void.class,
                            session.customData,
                            OmidReflection.clickInteractionType);
                    if (!res.success) {
                        session.logger.reportMessage(res.error.getDetailedMessage());
                    }
                }
            }
        });
    }

    /**
     * stops monitoring and closes the ad.
     */
    public void closeAd(int playbackPosition) {
        // Closing is allowed only from LOADED or ERROR, and moves the state to CLOSED. From any
        // other state, this raises an error through handleError instead.
        synchronized (lock) {
            // The check and the move to CLOSED happen under one lock, so a second closeAd finds
            // CLOSED and goes to handleError. Because handleError sets ERROR, a controller that
            // was closed this way can still be closed once more.
            if (state != FiveAdState.LOADED && state != FiveAdState.ERROR) {
                handleError(
                        new AdException(
                            ErrorCode.AD_CONTROLLER_UNEXPECTED_STATE_ON_CLOSE,
                            "CurrentState: " + state.name()),
                        playbackPosition);
                return;
            }
            state = FiveAdState.CLOSED;
        }

        // From here on the order matters. Beacons are built while the loaded ad is still active,
        // the Moat STOPPED event goes out before stopTracking, and deactivate runs last.
        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE),
                    playbackPosition);
            return;
        }

        // fire the close beacon.
        sendBeacon(createBeacon(BeaconType.CLOSE, playbackPosition));
        fireBeaconEvent(BeaconTrigger.CLOSE);

        // Send close event to moat sdk
        sendMoatEvent(MoatSdk.AdEventType.AD_EVT_STOPPED, playbackPosition);

        // relieve resources.
        release();

        // notify to the developer.
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new CloseRunnable(notifier));

        // close moat tracker
        if (moatTracker != null) {
            MoatSdk.runSafely("stop tracking", new MoatSdk.MoatAction() {
                @Override
                public void run() throws MoatException {
                    moatTracker.stopTracking();
                }

                @Override
                public void onError(Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            });
        }

        // close OMSession
        final OmidSession omidSession = loadedAd.omidSession;
        if (omidSession != null) {
            final Result<Void> res = OmidReflection.invokeMethod(
                    OmidReflection.finishSessionMethod, void.class, omidSession.omidSdk);
            if (!res.success) {
                omidSession.logger.reportMessage(res.error.getDetailedMessage());
            }
        }

        // relieve resources for this content.
        loadedAd.deactivate();
    }

    /**
     * Sends the start callback, then handles Moat by its start timing and OMID media start.
     * Without a loaded ad it reports an error instead of any of these.
     */
    @Override
    public void onPlaybackStart() {
        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START),
                    0);
            return;
        }
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new StartRunnable(notifier));

        // start moat tracker
        if (MoatSdk.status == MoatState.EXISTS_AND_ENABLED) {
            if (loadedAd.ad.thirdPartyConfig != null &&
                    loadedAd.ad.thirdPartyConfig.moatAdConfig != null) {
                // With Impression timing, tracking is started on the main thread if it has not
                // begun, and startMoatTracking sends AD_EVT_START itself. With any other timing,
                // START is sent directly, which does nothing if no tracker exists yet.
                if (loadedAd.ad.thirdPartyConfig.moatAdConfig.moatTrackingStartTiming ==
                        MoatTrackingStartTiming.Impression) {
                    if (moatTracker == null) {
                        mainHandler.post(new SafeRunnable() {
                            @Override
                            public void execute() throws Exception {
                                FiveAdController.startMoatTracking(FiveAdController.this, loadedAd);
                            }
                        });
                    }
                } else {
                    sendMoatEvent(MoatSdk.AdEventType.AD_EVT_START, null);
                }
            }
        }

        // report the media start to OpenMeasurement
        if (loadedAd.omidSession != null) {
            // OMID takes the duration in seconds as a float. For example, movieDurationMs 15000
            // becomes 15.0, and the volume is 1 or 0 from the current sound state.
            final float videoDuration = loadedAd.ad.movieDurationMs.intValue() / 1000.0F;
            final float volume = this.isSoundEnabled() ? 1f : 0f;
            if (loadedAd.omidSession.customData != null) {
                final Result<Void> res = OmidReflection.invokeMethod(
                        OmidReflection.startMediaMethod,
                        void.class,
                        loadedAd.omidSession.customData,
                        videoDuration,
                        volume);
                if (!res.success) {
                    loadedAd.omidSession.logger.reportMessage(res.error.getDetailedMessage());
                }
            }
        }
    }

    @Override
    public void onPlaybackPause(int playbackPosition) {
        // The beacon tracker's succession is reset before the loaded-ad check, so it happens even
        // when that check fails.
        beaconTracker.resetSuccession();

        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE),
                    playbackPosition);
            return;
        }

        // PAUSE beacon, PAUSE tracking URLs, the Moat PAUSED event and the listener's pause
        // callback all go out before the OMID pause call.
        sendBeacon(createBeacon(BeaconType.PAUSE, playbackPosition));
        fireBeaconEvent(BeaconTrigger.PAUSE);
        sendMoatEvent(MoatSdk.AdEventType.AD_EVT_PAUSED, playbackPosition);
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new PauseRunnable(notifier));

        // the media events are available only if customData is set
        if (loadedAd.omidSession != null && loadedAd.omidSession.customData != null) {
            final Result<Void> res = OmidReflection.invokeMethod(
                    OmidReflection.pauseMethod, void.class, loadedAd.omidSession.customData);
            if (!res.success) {
                loadedAd.omidSession.logger.reportMessage(res.error.getDetailedMessage());
            }
        }
    }

    /**
     * Resume callback. It mirrors onPlaybackPause with RESUME beacons, the Moat PLAYING event and the OMID
     * resume.
     */
    @Override
    public void onPlaybackResume(int playbackPosition) {
        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME),
                    playbackPosition);
            return;
        }

        sendBeacon(createBeacon(BeaconType.RESUME, playbackPosition));
        fireBeaconEvent(BeaconTrigger.RESUME);
        sendMoatEvent(MoatSdk.AdEventType.AD_EVT_PLAYING, playbackPosition);
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new ResumeRunnable(notifier));

        if (loadedAd.omidSession != null && loadedAd.omidSession.customData != null) {
            final Result<Void> res = OmidReflection.invokeMethod(
                    OmidReflection.resumeMethod, void.class, loadedAd.omidSession.customData);
            if (!res.success) {
                loadedAd.omidSession.logger.reportMessage(res.error.getDetailedMessage());
            }
        }
    }

    @Override
    public void onPlaybackPosition(int playbackPosition) {
        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE),
                    playbackPosition);
            return;
        }

        // The beacon tracker gets every position. It decides the time-based beacon conditions that
        // come back through onBeaconFired.
        beaconTracker.updateMoviePosition(playbackPosition);

        // update moat player position.
        if (moatTracker != null) {
            final LoadedAd moatContext = loadedAdContext.get();
            if (moatContext == null) {
                handleError(
                        new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON),
                        playbackPosition);
            } else {
                final Ad ad = moatContext.ad;
                // The thresholds use integer division of the declared duration, and the comparison
                // is strict. For 15000 ms they are 3750, 7500 and 11250, so position 3750 fires
                // nothing and 3751 fires the first quartile. One large jump can fire several
                // quartiles in a single call.
                if (playbackPosition > ad.movieDurationMs.intValue() * 1 / 4 && !this.firstQuartileReached) {
                    this.firstQuartileReached = true;
                    sendMoatEvent(MoatSdk.AdEventType.AD_EVT_FIRST_QUARTILE, playbackPosition);
                }
                if (playbackPosition > ad.movieDurationMs.intValue() * 2 / 4 && !this.midpointReached) {
                    this.midpointReached = true;
                    sendMoatEvent(MoatSdk.AdEventType.AD_EVT_MID_POINT, playbackPosition);
                }
                if (playbackPosition > ad.movieDurationMs.intValue() * 3 / 4 && !this.thirdQuartileReached) {
                    this.thirdQuartileReached = true;
                    sendMoatEvent(MoatSdk.AdEventType.AD_EVT_THIRD_QUARTILE, playbackPosition);
                }
            }
        }

        // The layout position is capped at the declared duration. For example, a position of 15200
        // with a 15000 ms movie is passed as 15000, so layouts never get progress past the end.
        final int customLayoutPosition = Math.min(playbackPosition, loadedAd.ad.movieDurationMs.intValue());

        if (adLayout != null) {
            adLayout.onPlaybackProgress(customLayoutPosition, loadedAd.ad.movieDurationMs.intValue());
        }

        // Each open full-screen view's custom layout gets the same capped progress as the inline
        // layout.
        FullscreenAdController fsc = fullScreenDialog;
        if (fsc != null) {
            final int duration = loadedAd.ad.movieDurationMs;

            if (fsc.primaryView != null) fsc.primaryView.customLayout.onPlaybackProgress(customLayoutPosition, duration);
            if (fsc.secondaryView != null) fsc.secondaryView.customLayout.onPlaybackProgress(customLayoutPosition, duration);
        }
    }

    @Override
    public void onViewability(final long time, final double visibleRatio) {
        // Only the peak ratio is kept, and createBeacon reports it. The raw sample still goes to
        // the beacon tracker.
        maxVisibleRatio = Math.max(maxVisibleRatio, visibleRatio);
        beaconTracker.updateViewable(time, visibleRatio);
    }

    @Override
    public void onViewThrough(final int playbackPosition) {
        final LoadedAd loadedAd = loadedAdContext.get();
        if (loadedAd == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH),
                    playbackPosition);
            return;
        }
        // Threshold checks run on every view-through, but the VIEW_THROUGH beacon and VT_100 URLs
        // are guarded by viewThroughReported, so a replayed ad reports them once.
        beaconTracker.checkThresholds(playbackPosition);

        // send view-through beacon once.
        if (!viewThroughReported) {
            viewThroughReported = true;
            sendBeacon(createBeacon(BeaconType.VIEW_THROUGH, playbackPosition));
            fireBeaconEvent(BeaconTrigger.VT_100);
        }

        final Ad ad = loadedAd.ad;
        final AdFormat format = ad.format;
        // Ads with no format, NONE or VIEW_THROUGH are added to the cache on view-through. That
        // mirrors onImpression, which handles START-format ads.
        if (format == null ||
                format == AdFormat.NONE ||
                format == AdFormat.VIEW_THROUGH)
        {
            dependencies.cacheRepository.addToCache(ad.ccId);
            dependencies.cacheUpdater.update();
        }

        if (this.fullScreenDialog != null) {
            this.fullScreenDialog.startFormatPlayback();
        }
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new ViewThroughRunnable(notifier));

        final FormatConfig formatConfig = getFormatConfig();
        final ReplayType endAction;
        if (formatConfig == null || formatConfig.playbackEnd == null) {
            endAction = ReplayType.NONE;
        } else {
            endAction = formatConfig.playbackEnd.replayType;
        }
        // The end action comes from the format config's playbackEnd, with NONE as the default.
        // Ordinal 1 replays with REPLAY and REWIND reporting, ordinal 2 replays without them, and
        // any other value leaves playback ended.
        switch (endAction.ordinal()) {
            case 1:
                rewindAndPlay(playbackPosition, true);
                break;
            case 2:
                rewindAndPlay(playbackPosition, false);
                break;
        }

        sendMoatEvent(MoatSdk.AdEventType.AD_EVT_COMPLETE, null);

        // Relays out the custom layout after playback ends, at the position of the movie's end.
        if (adLayout != null) {
            // The layout is laid out again with the renderer's movie duration as the position, so
            // children placed for the end of the movie are shown.
            AbstractAdView renderer = adLayout.adView;
            if (renderer != null) {
                adLayout.layoutChildren(renderer.getMovieDuration(), adLayout.getWidth(), adLayout.getHeight());
            }
        }

        if (loadedAd.omidSession != null && loadedAd.omidSession.customData != null) {
            final Result<Void> res = OmidReflection.invokeMethod(
                    OmidReflection.completeMethod, void.class, loadedAd.omidSession.customData);
            if (!res.success) {
                loadedAd.omidSession.logger.reportMessage(res.error.getDetailedMessage());
            }
        }
    }

    /**
     * A stall with no loaded ad is ignored, not reported as an error. Succession is still reset
     * first.
     */
    @Override
    public void onStalled(int playbackPosition) {
        beaconTracker.resetSuccession();

        final LoadedAd loaded = getLoadedAd();
        if (loaded == null) {
            return;
        }
        // STALLED beacon, the listener's stall callback and the OMID buffer start follow in that
        // order. No extra tracking URLs or Moat event are sent for a stall.
        sendBeacon(createBeacon(BeaconType.STALLED, playbackPosition));
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new StallRunnable(notifier));
        if (loaded.omidSession != null && loaded.omidSession.customData != null) {
            final Result<Void> res = OmidReflection.invokeMethod(
                    OmidReflection.bufferStartMethod, void.class, loaded.omidSession.customData);
            if (!res.success) {
                loaded.omidSession.logger.reportMessage(res.error.getDetailedMessage());
            }
        }
    }

    /**
     * Counterpart of onStalled. It sends RECOVERED, the listener's recover callback and the OMID
     * buffer finish, and it ignores the call when no ad is loaded.
     */
    @Override
    public void onRecovered(int playbackPosition) {
        final LoadedAd loaded = getLoadedAd();
        if (loaded == null) {
            return;
        }
        sendBeacon(createBeacon(BeaconType.RECOVERED, playbackPosition));
        final AdEventDispatcher notifier = this.listenerNotifier;
        notifier.handler.post(new RecoverRunnable(notifier));
        if (loaded.omidSession != null && loaded.omidSession.customData != null) {
            final Result<Void> res = OmidReflection.invokeMethod(
                    OmidReflection.bufferFinishMethod, void.class, loaded.omidSession.customData);
            if (!res.success) {
                loaded.omidSession.logger.reportMessage(res.error.getDetailedMessage());
            }
        }
    }

    @Override
    public void onInstall() {
        onClick(false);
    }

    /**
     * Closes at the renderer's current position, or at 0 when the renderer was already released.
     */
    @Override
    public void onClose() {
        int playbackPosition = 0;
        AbstractAdView adR = adRenderer.get();
        if (adR != null) {
            playbackPosition = adR.getPlaybackPosition();
        }
        closeAd(playbackPosition);
    }

    @Override
    public void onReplay() {
        replay();
    }

    @Override
    public void onChoice(int choice) {
        int playbackPosition = 0;
        AbstractAdView adR = adRenderer.get();
        if (adR != null) {
            playbackPosition = adR.getPlaybackPosition();
        }
        if (loadedAdContext.get() == null) {
            handleError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER),
                    playbackPosition);
        } else {
            // The choice goes into the QUESTIONNAIRE beacon under the key "ch" as a decimal
            // string. For example, choice 2 becomes "ch"="2".
            HashMap<String, String> q = new HashMap<>();
            q.put("ch", "" + choice);
            BeaconParams b = createBeacon(BeaconType.QUESTIONNAIRE, playbackPosition);
            b.params = q;
            sendBeacon(b);
        }
    }

    @Override
    public void onError(Throwable message) {
        int playbackPosition = 0;
        AbstractAdView adR = adRenderer.get();
        if (adR != null) {
            playbackPosition = adR.getPlaybackPosition();
        }
        // Web content errors become HTML_CONTENT_ERROR with the throwable attached, and they end
        // the ad like any other error.
        handleError(new AdException(ErrorCode.HTML_CONTENT_ERROR, null, message, null), playbackPosition);
    }

    /**
     * Needs a live renderer for its position. After release it does nothing, so no OPEN_URL beacon
     * is sent and no activity is started.
     */
    public void openUrl(final String url) {
        AbstractAdView adR = adRenderer.get();
        if (adR == null) {
            return;
        }
        int playbackPosition = adR.getPlaybackPosition();
        HashMap<String, String> q = new HashMap<>();
        q.put("to", url);
        BeaconParams b = createBeacon(BeaconType.OPEN_URL, playbackPosition);
        b.params = q;
        sendBeacon(b);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK is set because the context may not be an Activity, and Android
        // requires this flag to start an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onReady() {
        // Registering here makes onChanged start receiving refreshes. The registration comes
        // before the loaded-ad check, so it happens even when nothing is loaded.
        this.dependencies.refreshRegistry.addListener(this);

        final LoadedAd ctx = loadedAdContext.get();
        if (ctx == null) {
            return;
        }

        if (MoatSdk.status == MoatState.EXISTS_AND_ENABLED) {
            // Only OnLoad timing starts Moat here, and only if no tracker exists. The start is
            // posted to the main thread, where startMoatTracking checks the renderer again.
            if (moatTracker == null &&
                    ctx.ad.thirdPartyConfig != null &&
                    ctx.ad.thirdPartyConfig.moatAdConfig != null &&
                    ctx.ad.thirdPartyConfig.moatAdConfig.moatTrackingStartTiming ==
                            MoatTrackingStartTiming.OnLoad) {
                mainHandler.post(new SafeRunnable() {
                    @Override
                    public void execute() throws Exception {
                        FiveAdController.startMoatTracking(FiveAdController.this, ctx);
                    }
                });
            }
        }

        if (ctx.omidSession == null) {
            return;
        }
        // Unlike the other OMID calls, which go through customData or omidSdk, this one signals
        // loaded on the session's adSession, and it runs on the caller's thread.
        final Result<Void> res = OmidReflection.invokeMethod(
                OmidReflection.loadedMethod, void.class, ctx.omidSession.adSession);
        if (!res.success) {
            ctx.omidSession.logger.reportMessage(res.error.getDetailedMessage());
        }
    }
}
