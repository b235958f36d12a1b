/*
 * Drives an optional analytics SDK only through reflection, so the app runs whether or not its
 * classes are present. initialize checks the context type, the API level and whether the class
 * exists. It then reads the Moat flag from MediaConfig, starts the SDK through the shared
 * MoatAnalyticsHolder and records the outcome in the static status. The nested wrappers each look
 * up SDK classes and members by name and turn every reflective or SDK failure into a
 * MoatException. runSafely runs a MoatAction on the main thread and passes anything it throws to
 * onError.
 */
package com.elvovia.ad.internal.moat;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reflection-based wrapper around the optional Moat analytics SDK, so that the app also runs
 * without it.
 */
public class MoatSdk {
    public static final String TAG = "com.elvovia.ad.internal.moat.c";
    /*
        Status of Moat SDK integration
     */
    public static MoatState status = MoatState.UNSPECIFIED;

    /**
     * Action run on the main thread; any failure is handed to {@link #onError(Throwable)}.
     */
    public interface MoatAction {
        /**
         * Receives either the MoatException or any other Throwable thrown by run, on the main
         * thread.
         */
        void onError(Throwable t);

        void run() throws MoatException;
    }

    /**
     * Mirrors the SDK's event type enum constant by constant; toMoatEventType maps each constant
     * to the SDK constant with the same name.
     */
    public enum AdEventType {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE;

        /**
         * Loads the SDK enum class by name on every call; the unchecked cast lets Enum.valueOf
         * accept it. A missing class becomes a MoatException.
         */
        public static Class<Enum> getEventTypeClass() throws MoatException {
            try {
                return (Class<Enum>) Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Each case asks Enum.valueOf for the identically named SDK constant. For example,
         * AD_EVT_MID_POINT maps to the SDK's AD_EVT_MID_POINT. A missing class, or a missing name
         * for which valueOf throws IllegalArgumentException, ends as a MoatException.
         */
        public Object toMoatEventType() throws MoatException {
            try {
                switch (this) {
                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_COMPLETE");
                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN");
                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN");
                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_FIRST_QUARTILE");
                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_MID_POINT");
                    case AD_EVT_PAUSED:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_PAUSED");
                    case AD_EVT_PLAYING:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_PLAYING");
                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_SKIPPED");
                    case AD_EVT_START:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_START");
                    case AD_EVT_STOPPED:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_STOPPED");
                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_THIRD_QUARTILE");
                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_VOLUME_CHANGE");
                    // Reached only by a constant that has no case above; the catch turns it into a
                    // MoatException.
                    default:
                        throw new RuntimeException();
                }
            } catch (Throwable t) {
                // MoatExceptions from getEventTypeClass are caught too and wrapped a second time.
                throw new MoatException(t);
            }
        }
    }

    /**
     * Event to report: a type, an optional playhead position and an optional volume. toMoatEvent
     * turns it into an SDK event object.
     */
    public static class AdEvent {
        public static final Double FULL_VOLUME = 1.;
        public static final Double ZERO_VOLUME = 0.;

        @NonNull
        public final AdEventType type;
        @Nullable
        public final Integer position;
        @Nullable
        public final Double volume;

        public AdEvent(@NonNull final AdEventType type,
                       @Nullable final Integer position,
                       @Nullable final Double volume) {
            this.type = type;
            this.position = position;
            // The volume argument is not kept; events are dispatched without a volume.
            this.volume = null;
        }

        /**
         * Resolves the SDK event class by name; a missing class becomes a MoatException.
         */
        public static Class<?> getEventClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Chooses the SDK constructor with the most arguments whose values are all non-null: type,
         * position and volume, then type and position, then type alone. Because the constructor
         * stores volume as null, an event with a position uses the two-argument form, and one
         * without a position uses the one-argument form.
         */
        public Object toMoatEvent() throws MoatException {
            try {
                if (type != null && position != null && volume != null) {
                    return getEventClass().getConstructor(
                            AdEventType.getEventTypeClass(), Integer.class, Double.class)
                            .newInstance(type.toMoatEventType(), position, volume);
                } else if (type != null && position != null) {
                    return getEventClass().getConstructor(
                            AdEventType.getEventTypeClass(), Integer.class)
                            .newInstance(type.toMoatEventType(), position);
                } else if (type != null) {
                    return getEventClass().getConstructor(
                            AdEventType.getEventTypeClass())
                            .newInstance(type.toMoatEventType());
                } else {
                    // Reached only if a null type was passed despite the annotation; it surfaces
                    // as a MoatException.
                    throw new RuntimeException();
                }
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Builds the SDK options object by reflection. Only disableLocationServices can be set by
     * callers; the other three public fields always get fixed values.
     */
    public static class MoatOptionsBuilder {
        public boolean disableLocationServices = false;

        /**
         * Needs a public no-argument constructor and public boolean fields with these exact names.
         * If any member is missing, the method throws a MoatException and returns no partly filled
         * object.
         */
        public Object build() throws MoatException {
            try {
                Class<?> clazz = Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
                Object options = clazz.getConstructor().newInstance();
                options.getClass().getField("autoTrackGMAInterstitials").setBoolean(options, false);
                options.getClass().getField("disableAdIdCollection").setBoolean(options, false);
                options.getClass().getField("disableLocationServices")
                        .setBoolean(options, disableLocationServices);
                options.getClass().getField("loggingEnabled").setBoolean(options, false);
                return options;
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    public static class MoatAnalyticsHolder {
        /**
         * Guards lazy creation of instance in initialize.
         */
        public static final Object LOCK = new Object();
        public static MoatAnalyticsHolder instance;

        /**
         * Gets the SDK singleton through its static getInstance and calls start with freshly built
         * options and the application. status becomes EXISTS_AND_ENABLED only after both the build
         * and the start succeed.
         */
        public void start(MoatOptionsBuilder optionsBuilder, Application application)
                throws MoatException {
            try {
                Class<?> clazz = Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
                Object instance = clazz.getMethod("getInstance").invoke(null);
                instance.getClass().getMethod("start",
                        Class.forName("com.moat.analytics.mobile.fiv.MoatOptions"),
                        Application.class)
                        .invoke(instance, optionsBuilder.build(), application);
                status = MoatState.EXISTS_AND_ENABLED;
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Holds the factory returned by the SDK's static create method.
     */
    public static class MoatFactoryWrapper {
        public final Object factory;

        /**
         * Never throws. If the class lookup or create fails, factory is null, and
         * createCustomTracker later fails with a MoatException when factory.getClass() throws.
         */
        public MoatFactoryWrapper() {
            Object returnObject;
            try {
                returnObject = getFactoryClass()
                        .getMethod("create")
                        .invoke(null);

            } catch (Throwable t) {
                returnObject = null;
            }
            factory = returnObject;
        }

        public static Class<?> getFactoryClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Looks up createCustomTracker on the factory's runtime class, with the SDK plugin class
         * as its parameter type. It calls it with the plugin object held by rvt and wraps the
         * result in a MoatTracker.
         */
        public MoatTracker createCustomTracker(ReactiveVideoTracker rvt) throws MoatException {
            try {
                Class<?> moatPluginClazz = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
                Method method = factory.getClass()
                        .getMethod("createCustomTracker", moatPluginClazz);
                if (rvt.tracker == null) {
                    // A wrapper whose plugin could not be created is rejected here, before the
                    // reflective call; the catch below wraps this exception again.
                    throw new MoatException((Throwable) null);
                }
                Object returnObject = method.invoke(factory, rvt.tracker);

                return new MoatTracker(returnObject);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Creates the SDK's video plugin from a partner code. If creation fails, tracker is null, and
     * createCustomTracker rejects the wrapper.
     */
    public static class ReactiveVideoTracker {
        @NonNull
        public final Object tracker;

        public ReactiveVideoTracker(String partnerCode) {
            Object returnObject;
            try {
                returnObject = getPluginClass()
                        .getConstructor(String.class)
                        .newInstance(partnerCode);
            } catch (Throwable t) {
                returnObject = null;
            }
            tracker = returnObject;
        }

        public static Class<?> getPluginClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Wraps a tracker object returned by the factory. Each method finds the SDK method by name and
     * exact parameter types on the object's runtime class and calls it. Any failure, including an
     * exception thrown inside the SDK, becomes a MoatException.
     */
    public static class MoatTracker {
        @NonNull
        public final Object tracker;

        public MoatTracker(Object object) {
            tracker = object;
        }

        /**
         * The Boolean result is unboxed on return; a null result would throw during unboxing, and
         * the catch turns that into a MoatException as well.
         */
        public boolean trackVideoAd(Map<String, String> metadata,
                                    Integer assetDuration,
                                    View view)
                throws MoatException {
            try {
                return (Boolean) tracker.getClass()
                        .getMethod("trackVideoAd", Map.class, Integer.class, View.class)
                        .invoke(tracker, metadata, assetDuration, view);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * The event is converted with toMoatEvent first, so a conversion failure is wrapped once
         * more here.
         */
        public void dispatchEvent(AdEvent event) throws MoatException {
            try {
                tracker.getClass()
                        .getMethod("dispatchEvent", AdEvent.getEventClass())
                        .invoke(tracker, event.toMoatEvent());
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * The volume is passed through as given, null included.
         */
        public void setPlayerVolume(Double volume) throws MoatException {
            try {
                tracker.getClass()
                        .getMethod("setPlayerVolume", Double.class)
                        .invoke(tracker, volume);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        public void stopTracking() throws MoatException {
            try {
                tracker.getClass()
                        .getMethod("stopTracking")
                        .invoke(tracker);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Returns at once. The action runs later on the main thread, and failures from run never leave
     * the posted Runnable; they go to onError.
     */
    public static void runSafely(final String msg, final MoatAction action) {
        // Each call creates a new Handler on the main Looper. Actions posted from one thread run
        // in posting order.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            action.run();
                        } catch (MoatException e) {
                            action.onError(e);
                        } catch (Throwable t) {
                            action.onError(t);
                        }
                    }
                });
    }

    /**
     * Runs on the caller's thread and leaves status as NO_MOAT_SDK, EXISTS_BUT_DISABLED or
     * EXISTS_AND_ENABLED. Example: with an Application context on API 21, the classes present and
     * moatMediaConfig.enabled true, the SDK starts and status is EXISTS_AND_ENABLED. The same call
     * with a null mediaConfig only records EXISTS_BUT_DISABLED.
     */
    public static void initialize(Context context,
                                  @Nullable MediaConfig mediaConfig) {
        try {
            // Moat is only started with an Application context on API 16 and above
            if (!(context instanceof Application)) {
                MoatSdk.status = MoatState.NO_MOAT_SDK;
                return;
            }
            if (Build.VERSION.SDK_INT < 16) {
                MoatSdk.status = MoatState.NO_MOAT_SDK;
                return;
            }

            try {
                // Check if Moat exists at runtime
                Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable t) {
                // A missing class goes straight to the outer catch, which records NO_MOAT_SDK.
                throw new MoatException(t);
            }

            // A null anywhere along mediaConfig, thirdPartyMediaFeature or moatMediaConfig leaves
            // enable false.
            boolean enable = false;
            if (mediaConfig != null && mediaConfig.thirdPartyMediaFeature != null) {
                if (mediaConfig.thirdPartyMediaFeature.moatMediaConfig != null) {
                    enable = mediaConfig.thirdPartyMediaFeature.moatMediaConfig.enabled;
                }
            }

            if (enable) {
                // Location services are disabled for Moat
                MoatOptionsBuilder optionsBuilder = new MoatOptionsBuilder();
                optionsBuilder.disableLocationServices = true;
                MoatAnalyticsHolder holder;
                // Only creating and reading the shared holder happen under the lock. start runs
                // outside it, so concurrent initialize calls can each reach start.
                synchronized (MoatAnalyticsHolder.LOCK) {
                    if (MoatAnalyticsHolder.instance == null) {
                        MoatAnalyticsHolder.instance = new MoatAnalyticsHolder();
                    }
                    holder = MoatAnalyticsHolder.instance;
                }
                holder.start(optionsBuilder, (Application) context);
                status = MoatState.EXISTS_AND_ENABLED;
            } else {
                status = MoatState.EXISTS_BUT_DISABLED;
            }
        } catch (MoatException e) {
            // A failed start also ends here, so status reads NO_MOAT_SDK rather than
            // EXISTS_BUT_DISABLED.
            status = MoatState.NO_MOAT_SDK;
        }
    }
}
