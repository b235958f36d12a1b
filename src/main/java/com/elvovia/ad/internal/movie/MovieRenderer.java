/*
 * Owns a TextureView and turns its SurfaceTexture lifecycle into RendererCallback events posted to
 * the player's handler. requestSurface and onSurfaceTextureAvailable both lead to deliverSurface,
 * which sends the surface only once it is both requested and available, so their order does not
 * matter. The TextureView listener and the player's thread both touch the fields, so they are read
 * and written under lock, and the callback is always run by posting, outside it.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;

/**
 * The movie's view. It hands the players a Surface on their callback handler once one is asked
 * for and the view's SurfaceTexture exists, and tells them when it goes away.
 */
public class MovieRenderer implements TextureView.SurfaceTextureListener {

    public interface RendererCallback {
        void onSurfaceCreated(@NonNull Surface surface);

        void onSurfaceDestroyed();
    }

    /**
     * Guards the mutable fields below. No callback is posted and no surface is released while it
     * is held.
     */
    public final Object lock = new Object();
    @NonNull public final TextureView textureView;
    @Nullable public Surface surface;
    @Nullable public RendererCallback callback;
    @Nullable public Handler callbackHandler;
    @Nullable public SurfaceTexture surfaceTexture;
    // Once asked for, a surface is handed over whenever one becomes available.
    public boolean surfaceRequested;

    public MovieRenderer(@NonNull Context context, @NonNull ErrorReporter errorReporter) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
    }

    @NonNull
    public View getView() {
        return textureView;
    }

    /**
     * A callback set after the surface was delivered gets nothing until the next requestSurface or
     * a new texture.
     */
    public void setCallback(@NonNull RendererCallback callback, @NonNull Handler callbackHandler) {
        synchronized (lock) {
            this.callback = callback;
            this.callbackHandler = callbackHandler;
        }
    }

    // Asks for onSurfaceCreated; a surface that already exists is handed over again.
    public void requestSurface() {
        synchronized (lock) {
            surfaceRequested = true;
        }
        deliverSurface();
    }

    final void deliverSurface() {
        final Surface surface;
        final RendererCallback callback;
        final Handler callbackHandler;
        synchronized (lock) {
            if (!surfaceRequested || surfaceTexture == null) {
                return;
            }
            // One Surface is made per SurfaceTexture and reused, so repeated requests hand the
            // player the same object. A new one is made only after the texture is destroyed.
            if (this.surface == null) {
                this.surface = new Surface(surfaceTexture);
            }
            surface = this.surface;
            callback = this.callback;
            callbackHandler = this.callbackHandler;
        }
        // Without a callback and handler the surface is created but nobody is told. A later
        // setCallback followed by requestSurface delivers it.
        if (callback != null && callbackHandler != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSurfaceCreated(surface);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (lock) {
            this.surfaceTexture = surfaceTexture;
        }
        deliverSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        final Surface surface;
        final RendererCallback callback;
        final Handler callbackHandler;
        synchronized (lock) {
            this.surfaceTexture = null;
            surface = this.surface;
            this.surface = null;
            callback = this.callback;
            callbackHandler = this.callbackHandler;
        }
        // The player lets go of the surface before it is released.
        if (surface != null) {
            if (callback != null && callbackHandler != null) {
                callbackHandler.post(new SurfaceDestroyedNotifier(this, callback, surface));
            } else {
                surface.release();
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback, so the Surface made from it must not be drawn to afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }
}
