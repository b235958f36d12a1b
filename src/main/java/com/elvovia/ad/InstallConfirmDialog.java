/*
 * Confirmation dialog for an overlay movie ad. buildDialog creates an alert with the configured
 * title, message and button labels, and showDialog shows it only after it has been built. The
 * positive button passes the movie player's current position to the controller's click handling,
 * while the negative button and the back key close the ad at that position. getView returns null
 * and clear does nothing, so this component exists only as a dialog.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.legacy_config.DialogConfig;
import com.elvovia.ad.internal.view.ViewComponent;

public class InstallConfirmDialog implements ViewComponent {

    public final Context context;
    @Nullable
    public Dialog dialog;
    public final OverlayMovieAdView adView;
    public final LegacyAdController controller;
    public final DialogConfig dialogConfig;

    public InstallConfirmDialog(Context context, OverlayMovieAdView adView, LegacyAdController controller, DialogConfig dialogConfig) {
        this.context = context;
        this.adView = adView;
        this.controller = controller;
        this.dialogConfig = dialogConfig;
    }

    @Override
    public void buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogConfig.title);
        TextView messageView = new TextView(context);
        messageView.setText(dialogConfig.message);
        builder.setView(messageView);
        // Only a null label falls back to the fixed English text.
        String okLabel = dialogConfig.positiveLabel != null ? dialogConfig.positiveLabel : "Install";
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Errors from the controller or the player are logged and go no further than the
                // click handler.
                try {
                    controller.handleClick(adView.moviePlayer.getCurrentPosition());
                } catch (Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            }
        });
        String cancelLabel = dialogConfig.negativeLabel != null ? dialogConfig.negativeLabel : "Cancel";
        builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    controller.close(adView.moviePlayer.getCurrentPosition());
                } catch (Throwable e) {
                    RemoteLogger.logThrowable(e);
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                // 戻るキー
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    try {
                        // Returning true consumes the back key, so the dialog is dismissed here
                        // before the ad is closed.
                        dialog.dismiss();
                        controller.close(adView.moviePlayer.getCurrentPosition());
                        return true;
                    } catch (Throwable e) {
                        RemoteLogger.logThrowable(e);
                        // On failure the key is not consumed, which leaves it to the dialog's
                        // default handling.
                        return false;
                    }
                // Keys other than back are not consumed.
                return false;
            }
        });
        this.dialog = builder.create();
        // Touches outside do not close it, so only the buttons or the back key end the dialog.
        this.dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void clear() {}

    @Override
    public FrameLayout getView() {
        return null;
    }

    @Override
    public void showDialog() {
        // Called before buildDialog, this does nothing.
        if (null == this.dialog)
            return;
        this.dialog.show();
    }
}
