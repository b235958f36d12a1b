/*
 * Keeps one AdSdkHolder per process behind a static lock: initialize builds and starts the
 * AdContext once, and isInitialized and getInstance read it under the same lock.
 */
package com.elvovia.ad;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Holds the SDK-wide context. A host calls initialize once, before it creates any ad.
 */
public class AdSdkHolder {
    private static final Object lock = new Object();
    private static AdSdkHolder instance;

    @NonNull
    public final AdContext adContext;

    private AdSdkHolder(@NonNull AdContext adContext) {
        this.adContext = adContext;
    }

    /**
     * Starts the SDK with the host's config. Later calls keep the first start and do nothing.
     */
    public static void initialize(@NonNull Context context, @NonNull FiveAdConfig config) {
        synchronized (lock) {
            // Later calls return here even with a different config, so the first config stays in
            // force.
            if (instance != null) {
                return;
            }
            // Only the application context is kept, so an Activity passed in is not held for the
            // SDK's lifetime.
            AdContext adContext = new AdContext(context.getApplicationContext(), config);
            instance = new AdSdkHolder(adContext);
            // start runs while the lock is held, so getInstance on another thread waits until
            // start has finished.
            adContext.start();
        }
    }

    public static boolean isInitialized() {
        synchronized (lock) {
            return instance != null;
        }
    }

    /**
     * Throws IllegalStateException before initialize.
     */
    @NonNull
    public static AdSdkHolder getInstance() {
        synchronized (lock) {
            if (instance == null) {
                throw new IllegalStateException("AdSdkHolder.initialize has not been called");
            }
            return instance;
        }
    }
}
