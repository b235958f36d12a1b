/*
 * Shows the controller's fullscreen dialog: it resumes the player, records the screen size at that
 * moment, shows the dialog and then stretches its window to fill the screen.
 */
package com.elvovia.ad;

import android.view.WindowManager;

public class FullscreenShowTask extends SafeRunnable {

    public final FullscreenAdController controller;

    public FullscreenShowTask(final FullscreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        controller.adPlayer.resumeIfPaused();

        // このタイミングで width / height を保存しておく
        controller.savedWidth = controller.screenState.getScreenWidth();
        controller.savedHeight = controller.screenState.getScreenHeight();

        // The window is added while not focusable, and the flag is cleared right after show, so
        // the dialog can still take focus and receive key events such as back.
        controller.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        controller.dialog.show();
        controller.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // ダイアログを画面全体に広げる
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes keeps every other window setting; only width and height
        // change to match the parent.
        lp.copyFrom(controller.dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        controller.dialog.getWindow().setAttributes(lp);
    }
}
