/*
 * Loads the playback button icons once, when the class initializes, from resources that sit beside
 * this class. The alt replay and sound fields reuse the same Bitmap objects, so the two sets share
 * them.
 */
package com.elvovia.ad.internal.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;

/**
 * Icons of the close, replay, sound and play/pause buttons. They are plain placeholder image files
 * shipped beside this class (close.png, replay.png, sound_on.png, sound_off.png, play.png,
 * pause.png): each is one solid circle whose colour tells the button and its state apart, with the
 * button's word written across it in white, since the buttons carry no text of their own. The alt
 * set is the one PlaybackControls uses for skippable ads.
 */
public final class ControlIcons {
  public static final Bitmap closeIcon = load("close.png");
  public static final Bitmap replayIcon = load("replay.png");
  public static final Bitmap soundOnIcon = load("sound_on.png");
  public static final Bitmap soundOffIcon = load("sound_off.png");
  public static final Bitmap altPlayIcon = load("play.png");
  public static final Bitmap altPauseIcon = load("pause.png");
  public static final Bitmap altReplayIcon = replayIcon;
  public static final Bitmap altSoundOnIcon = soundOnIcon;
  public static final Bitmap altSoundOffIcon = soundOffIcon;

  private ControlIcons() {}

  /**
   * getResourceAsStream resolves the name relative to this class's package. An IOException can
   * only come from closing the stream; it is rethrown, and during static initialization it
   * surfaces as ExceptionInInitializerError.
   */
  private static Bitmap load(final String name) {
    try (InputStream in = ControlIcons.class.getResourceAsStream(name)) {
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read icon " + name, e);
    }
  }
}
