/*
 * Declares a dialog lifecycle of build, show and clear, plus access to a FrameLayout that
 * implementations may leave null.
 */
package com.elvovia.ad.internal.view;

import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public interface ViewComponent {
  void buildDialog();

  void showDialog();

  void clear();

  /**
   * May return null, so callers must check before attaching the view.
   */
  @Nullable
  FrameLayout getView();
}
