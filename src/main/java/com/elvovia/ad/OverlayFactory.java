/*
 * Builds the corner controls of a movie ad and the layout params that place them. Each button is
 * an ImageView whose tap goes to the LegacyAdController and reads the host player's position at
 * tap time, not when the button is built. findButtonConfig picks the format's legacy button
 * config. createButtonLayoutParams turns a ButtonPosition and a per-corner slot into margins.
 * fillSoundButton rebuilds its FrameLayout on every call from the controller's sound flag as it
 * stands then.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonDisplayConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonPosition;
import com.elvovia.ad.internal.view.ControlIcons;

/**
 * Builds the close, replay and sound buttons laid over a movie ad (320x180 and in-feed), and
 * places them in the corners of the ad.
 */
public class OverlayFactory {

    /**
     * The legacy button config of the ad's format: the in-feed format keeps it in the legacy
     * condition and the 320x180 format in the legacy object. Other formats, or a missing config,
     * give null.
     */
    @Nullable
    public static ButtonDisplayConfig findButtonConfig(@NonNull FiveAdFormat format, @Nullable FormatConfig formatConfig) {
        // The null check comes before the format switch, so every format gives null when there is
        // no config.
        if (formatConfig == null) {
            return null;
        }
        switch (format) {
            case IN_FEED:
                return formatConfig.legacyCondition != null ? formatConfig.legacyCondition.buttonConfig : null;
            case W320_H180:
                return formatConfig.legacyObject != null ? formatConfig.legacyObject.buttonConfig : null;
            default:
                return null;
        }
    }

    /**
     * The close button of a movie ad: a tap closes the ad at the current movie position.
     */
    public static View createTopRightButton(Context context, final MovieAdView host, final LegacyAdController controller) {
        ImageView button = new ImageView(context);
        button.setImageBitmap(ControlIcons.closeIcon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failures from the controller or player are reported through RemoteLogger and are
                // not thrown into the view's click dispatch.
                try {
                    controller.close(host.moviePlayer.getCurrentPosition());
                } catch (Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            }
        });
        return button;
    }

    /**
     * The replay button of a movie ad: a tap replays the movie and sends the replay beacon.
     */
    public static View createTopLeftButton(Context context, final MovieAdView host, final LegacyAdController controller) {
        ImageView button = new ImageView(context);
        button.setImageBitmap(ControlIcons.replayIcon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the close button; the true argument is what makes the controller
                // send the replay beacon.
                try {
                    controller.replayAd(host.moviePlayer.getCurrentPosition(), true);
                } catch (Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            }
        });
        return button;
    }

    /**
     * Fills the layout with the sound button for the controller's current sound state: sound on
     * shows the sound-on icon and a tap mutes, muted shows the sound-off icon and a tap turns sound
     * on. The controller calls this again after each change, so the layout is emptied first.
     */
    public static void fillSoundButton(Context context, final FrameLayout layout, final LegacyAdController controller) {
        // Emptying the layout first keeps exactly one sound button in it however often this runs.
        layout.removeAllViews();
        // The flag is read once, so the icon and the listener chosen below always agree, even if
        // the flag changes before the next call.
        final boolean soundEnabled = controller.soundEnabled.get();
        ImageView button = new ImageView(context);
        button.setImageBitmap(soundEnabled ? ControlIcons.soundOnIcon : ControlIcons.soundOffIcon);
        if (soundEnabled) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        controller.setSoundEnabledByUser(false, layout);
                    } catch (Throwable e) {
                        RemoteLogger.logThrowable(e);
                    }
                }
            });
        } else {
            // In the muted state the tap goes to OverlayClickListener, built with the same
            // controller and layout as the inline listener above.
            button.setOnClickListener(new OverlayClickListener(controller, layout));
        }
        // The button fills the layout, so the layout's own size sets the icon size and the tap
        // area.
        layout.addView(button, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * A square button of size px in the given corner of the area from (0, 0) to (right, bottom).
     * slot counts the buttons already placed in that corner, which each take one size along the
     * edge: for example, the second button at TOP_RIGHT of a 320 px wide area with size 30 has its
     * left edge at 260. NONE places it at the origin.
     */
    public static FrameLayout.LayoutParams createButtonLayoutParams(ButtonPosition position, int size, int slot, int right, int bottom) {
        // Width and height are both size, and margins start at zero. With no gravity set,
        // FrameLayout measures these margins from its top-left corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        switch (position) {
            case TOP_LEFT:
                // Slots grow rightward from the left edge: slot 2 with size 30 starts at 60.
                lp.leftMargin = slot * size;
                break;
            case TOP_RIGHT:
                // Slots grow leftward from the right edge: slot 0 with right 320 and size 30
                // starts at 290.
                lp.leftMargin = right - (slot + 1) * size;
                break;
            case BOTTOM_LEFT:
                lp.leftMargin = slot * size;
                // The bottom edge of the button sits on bottom: with bottom 180 and size 30 the
                // top margin is 150.
                lp.topMargin = bottom - size;
                break;
            case BOTTOM_RIGHT:
                lp.leftMargin = right - (slot + 1) * size;
                lp.topMargin = bottom - size;
                break;
            // NONE leaves both margins zero, so the button sits at the origin whatever the slot.
            default:
                break;
        }
        return lp;
    }
}
