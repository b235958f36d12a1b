/*
 * Manages the layers shown over a movie: an optional thumbnail, the renderer's view, a
 * paused-frame screenshot and a loading spinner, all added to overlayContainer. Every view change
 * is posted to a main-looper Handler, so callers on any thread can report playback events. The
 * posts run in order, which fixes the stacking order set by the constructor's addOverlay calls. On
 * pause, the current frame is copied from the renderer's TextureView into screenshotView, which
 * sits above the movie. On start, the screenshot and spinner are hidden and keep-screen-on is set
 * on viewGroup.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.MovieAdView;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.cache.ImageCache;
import com.elvovia.ad.internal.movie.MovieRenderer;
import com.elvovia.ad.internal.util.Result;

public class PlaybackOverlay {
  /**
   * Marker type with no methods. takeScreenshot casts it to MovieAdView to report errors, so the
   * sink passed in must be one.
   */
  public interface ErrorSink {}

  @NonNull public final ErrorSink errorSink;
  @NonNull public final ViewGroup viewGroup;
  @NonNull public final ViewGroup overlayContainer;
  @NonNull public final MovieRenderer movieRenderer;
  @NonNull public final Handler handler;
  @NonNull public final ImageView screenshotView;
  @NonNull public final ProgressBar loadingView;

  public PlaybackOverlay(
      @NonNull final Context context,
      @NonNull final ErrorSink errorHandler,
      @NonNull final ViewGroup viewGroup,
      @NonNull final ViewGroup overlayContainer,
      @NonNull final ImageCache imageCache,
      @Nullable final Resource thumbnail,
      @NonNull final MovieRenderer movieRenderer) {
    this.errorSink = errorHandler;
    this.viewGroup = viewGroup;
    this.overlayContainer = overlayContainer;
    this.movieRenderer = movieRenderer;
    // Bound to the main looper, so posted work runs on the UI thread whatever thread the caller is
    // on.
    this.handler = new Handler(Looper.getMainLooper());
    this.screenshotView = new ImageView(context);
    // Both start hidden, and the screenshot becomes visible only after a successful capture.
    this.screenshotView.setVisibility(View.GONE);
    this.loadingView = new ProgressBar(context);
    this.loadingView.setVisibility(View.GONE);
    // Stacked bottom to top: thumbnail, movie view, screenshot, loading indicator.
    if (thumbnail != null) {
      addOverlay(imageCache.createView(context, thumbnail));
    }
    addOverlay(this.movieRenderer.getView());
    addOverlay(this.screenshotView);
    addOverlay(this.loadingView);
  }

  public static void disableKeepScreenOn(final PlaybackOverlay overlay) {
    overlay.viewGroup.setKeepScreenOn(false);
  }

  public static void takeScreenshot(final PlaybackOverlay overlay) {
    final MovieRenderer renderer = overlay.movieRenderer;
    // Stays null on the success path, so a null after the try means no exception was thrown.
    Result<Bitmap> result = null;
    Bitmap bitmap = null;
    try {
      // RGB_565 uses 2 bytes per pixel, half of ARGB_8888. If the TextureView has zero width or
      // height, createBitmap throws and the other-exception error is reported.
      final Bitmap buffer =
          Bitmap.createBitmap(
              renderer.textureView.getWidth(),
              renderer.textureView.getHeight(),
              Bitmap.Config.RGB_565);
      bitmap = renderer.textureView.getBitmap(buffer);
    } catch (final OutOfMemoryError e) {
      result =
          Result.ofError(
              new AdException(
                  ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY,
                  null,
                  e,
                  null));
    } catch (final Exception e) {
      result =
          Result.ofError(
              new AdException(
                  ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION,
                  null,
                  e,
                  null));
    }
    if (result == null) {
      // TextureView.getBitmap returns null when its surface texture is not available.
      if (bitmap == null) {
        result =
            Result.ofError(
                new AdException(
                    ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
      } else {
        result = Result.ofValue(bitmap);
      }
    }
    if (!result.success) {
      ((MovieAdView) overlay.errorSink).onError(result.error);
    } else {
      // The screenshot view sits above the movie view, so the frozen frame stays on top until
      // onPlaybackStarted hides it.
      overlay.screenshotView.setImageBitmap(result.value);
      overlay.screenshotView.setVisibility(View.VISIBLE);
    }
  }

  public void onPlaybackStarted() {
    // This should be done on UI thread, so we post it.
    this.handler.post(
        new Runnable() {
          @Override
          public void run() {
            viewGroup.setKeepScreenOn(true);
            loadingView.setVisibility(View.GONE);
            screenshotView.setVisibility(View.GONE);
          }
        });
  }

  public void onPlaybackPaused() {
    // NOTE: This should be done on UI thread, so we post it.
    this.handler.post(
        new Runnable() {
          @Override
          public void run() {
            // Keep-screen-on is released before the capture, so it is cleared even when the
            // capture fails.
            disableKeepScreenOn(PlaybackOverlay.this);
            takeScreenshot(PlaybackOverlay.this);
          }
        });
  }

  /**
   * Views are appended to the container, so each later call draws above the earlier ones.
   */
  public final void addOverlay(@NonNull final View view) {
    // NOTE: This should be done on UI thread, so we post it.
    this.handler.post(
        new Runnable() {
          @Override
          public void run() {
            overlayContainer.addView(view);
          }
        });
  }
}
