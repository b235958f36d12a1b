/*
 * Stacks a CircleProgressView ring under a centered TextView that shows the whole seconds left,
 * forming one countdown widget. Each progress update writes the text and pushes the same durations
 * straight into the ring's fields before invalidating it. The text height is a fraction of the
 * view height, chosen once from the movie length and applied once the size is known.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.RemoteLogger;
import com.elvovia.ad.ViewUtils;
import com.elvovia.ad.internal.PlaybackProgressListener;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectCountCircle;

import java.util.Locale;

public class CountdownView extends FrameLayout implements PlaybackProgressListener {
  @NonNull public final ErrorReporter errorReporter;
  public final TextView timerText;
  public final CircleProgressView ringView;
  /**
   * Fraction of the view height used as the text size in pixels, fixed in the constructor.
   */
  public final float textScale;

  public CountdownView(
      final Context context,
      final CustomLayoutObjectCountCircle obj,
      final int movieLengthMs,
      @NonNull final ErrorReporter errorReporter) {
    super(context);
    this.errorReporter = errorReporter;
    this.ringView = new CircleProgressView(context, obj, this.errorReporter);
    this.addView(
        ringView,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    this.timerText = new TextView(context);
    final FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);
    // NOTE: getHeight() is undefined until after the layout pass; onSizeChanged() sets the
    // actual text size.
    timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.8f);
    timerText.setTextColor(ViewUtils.parseColor(obj.countTextColorArgb));
    timerText.setSingleLine();
    this.addView(this.timerText, lp);
    // Longer movies start with more digits, so they get smaller text. A 120000 ms movie starts at
    // 120 s and uses 0.5, a 45000 ms movie uses 0.65, and a 9000 ms movie uses 0.8.
    if (movieLengthMs >= 100000) {
      this.textScale = 0.5f;
    } else if (movieLengthMs >= 10000) {
      this.textScale = 0.65f;
    } else {
      this.textScale = 0.8f;
    }
  }

  @Override
  public void onPlaybackProgress(final int currentDuration, final int totalDuration) {
    // Integer division truncates, so 10000 - 2500 = 7500 ms shows as 7. Locale.ENGLISH keeps ASCII
    // digits whatever the device locale is.
    timerText.setText(String.format(Locale.ENGLISH, "%d", (totalDuration - currentDuration) / 1000));
    // Sets the ring's fields directly rather than calling its listener method, so the invalidate
    // below is what makes the ring redraw.
    ringView.progress = currentDuration;
    ringView.duration = totalDuration;
    ringView.invalidate();
    invalidate();
  }

  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    try {
      // Example: a height of 100 px with a scale of 0.65 gives 65 px text.
      timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * textScale);
    } catch (final Throwable t) {
      RemoteLogger.logThrowable(t);
    }
  }
}
