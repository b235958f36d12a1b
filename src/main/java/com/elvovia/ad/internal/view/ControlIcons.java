package com.elvovia.ad.internal.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Icons of the close, replay, sound and play/pause buttons. They are plain placeholders drawn in
 * code: each is one solid circle whose colour tells the button and its state apart, with the
 * button's word written across it, since the buttons carry no text of their own. The alt set is
 * the one PlaybackControls uses for skippable ads.
 */
public final class ControlIcons {
  private static final int SIZE_PX = 96;

  public static final Bitmap closeIcon = draw(Color.rgb(0xD3, 0x2F, 0x2F), "CLOSE");
  public static final Bitmap replayIcon = draw(Color.rgb(0x19, 0x76, 0xD2), "REPLAY");
  public static final Bitmap soundOnIcon = draw(Color.rgb(0x38, 0x8E, 0x3C), "SOUND");
  public static final Bitmap soundOffIcon = draw(Color.rgb(0x75, 0x75, 0x75), "MUTED");
  public static final Bitmap altPlayIcon = draw(Color.rgb(0xF5, 0x7C, 0x00), "PLAY");
  public static final Bitmap altPauseIcon = draw(Color.rgb(0x7B, 0x1F, 0xA2), "PAUSE");
  public static final Bitmap altReplayIcon = replayIcon;
  public static final Bitmap altSoundOnIcon = soundOnIcon;
  public static final Bitmap altSoundOffIcon = soundOffIcon;

  private ControlIcons() {}

  private static Bitmap draw(final int color, final String word) {
    final Bitmap bitmap = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    fill.setColor(color);
    canvas.drawCircle(SIZE_PX / 2f, SIZE_PX / 2f, SIZE_PX / 2f, fill);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    text.setColor(Color.WHITE);
    text.setTypeface(Typeface.DEFAULT_BOLD);
    text.setTextAlign(Paint.Align.CENTER);
    text.setTextSize(SIZE_PX / 5f);
    // Centred vertically on the baseline: half the ascent plus descent above the middle.
    final float y = SIZE_PX / 2f - (text.ascent() + text.descent()) / 2f;
    canvas.drawText(word, SIZE_PX / 2f, y, text);
    return bitmap;
  }
}
