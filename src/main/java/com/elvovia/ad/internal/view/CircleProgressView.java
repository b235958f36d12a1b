/*
 * Draws a circular playback indicator: a filled disc with two stroked arcs on top, one for elapsed
 * time and one for remaining time. Progress arrives through onPlaybackProgress, which stores the
 * two durations and requests a redraw, and onDraw turns them into angles. The arc bounds depend on
 * the view size, so onSizeChanged rebuilds them, inset 5 px so the 5 px progress stroke is not
 * clipped at the edges.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.RemoteLogger;
import com.elvovia.ad.ViewUtils;
import com.elvovia.ad.internal.PlaybackProgressListener;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectCountCircle;

public class CircleProgressView extends View implements PlaybackProgressListener {
  @NonNull public final ErrorReporter errorReporter;
  public final Paint remainingPaint;
  public final Paint progressPaint;
  public final Paint backgroundPaint;
  public RectF arcBounds;
  /**
   * Both start at 1 so onDraw has a nonzero divisor before any progress is reported, and duration
   * must stay nonzero afterwards, since integer division by zero throws.
   */
  public int progress = 1, duration = 1;

  public CircleProgressView(
      final Context context,
      final CustomLayoutObjectCountCircle obj,
      @NonNull final ErrorReporter errorReporter) {
    super(context);
    this.errorReporter = errorReporter;
    remainingPaint = new Paint();
    remainingPaint.setColor(ViewUtils.parseColor(obj.circleRemainingColorArgb));
    remainingPaint.setStyle(Paint.Style.STROKE);
    progressPaint = new Paint();
    progressPaint.setColor(ViewUtils.parseColor(obj.circleProgressColorArgb));
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(5f);
    backgroundPaint = new Paint();
    backgroundPaint.setColor(ViewUtils.parseColor(obj.circleBackgroundColorArgb));
    // The view has not been laid out at construction, so width and height are 0 here and these
    // bounds are negative until onSizeChanged replaces them.
    arcBounds = new RectF(5, 5, getWidth() - 5, getHeight() - 5);
  }

  @Override
  public void onPlaybackProgress(final int currentDuration, final int totalDuration) {
    progress = currentDuration;
    duration = totalDuration;
    invalidate();
  }

  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    try {
      arcBounds = new RectF(5, 5, w - 5, h - 5);
      invalidate();
    } catch (final Throwable t) {
      RemoteLogger.logThrowable(t);
    }
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    // background
    canvas.drawOval(arcBounds, backgroundPaint);
    // foreground
    // within [0, 360]
    final int progressAngle = 360 * progress / duration;
    final int remainingAngle = 360 - progressAngle;
    // 270 and -90 are the same point at the top. The remaining arc sweeps counterclockwise from
    // there and the progress arc sweeps clockwise, so together they close the circle. With 90
    // done, this sweep is -270.
    canvas.drawArc(arcBounds, 270, -remainingAngle, false, remainingPaint);
    canvas.drawArc(arcBounds, -90, progressAngle, false, progressPaint);
  }
}
