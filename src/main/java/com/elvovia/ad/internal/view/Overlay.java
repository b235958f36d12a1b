package com.elvovia.ad.internal.view;

import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public interface Overlay {
  void show();

  void hide();

  void clear();

  /**
   * May return null, so callers must check before attaching the view.
   */
  @Nullable
  FrameLayout getView();
}
