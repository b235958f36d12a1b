/*
 * Carries a renderer, its callback and the surface, so that both steps of tearing down the surface
 * run together on whatever thread the task is posted to.
 */
package com.elvovia.ad.internal.movie;

import android.view.Surface;

import androidx.annotation.NonNull;

/** Tells a player that its surface is gone, then releases the surface. */
public class SurfaceDestroyedNotifier implements Runnable {
    @NonNull public final MovieRenderer renderer;
    @NonNull public final MovieRenderer.RendererCallback callback;
    @NonNull public final Surface surface;

    public SurfaceDestroyedNotifier(@NonNull MovieRenderer renderer,
                                    @NonNull MovieRenderer.RendererCallback callback,
                                    @NonNull Surface surface) {
        this.renderer = renderer;
        this.callback = callback;
        this.surface = surface;
    }

    @Override
    public void run() {
        // The callback runs before release, so the player stops using the surface while it is
        // still valid.
        callback.onSurfaceDestroyed();
        surface.release();
    }
}
