/*
 * Polls every 200 ms on the controller's main-thread handler until the app leaves the foreground,
 * then closes the fullscreen. After a fixed number of checks it stops silently.
 */
package com.elvovia.ad;

public class FullscreenCloseRetryTask extends SafeRunnable {

    public final FullscreenAdController controller;

    public int attempts = 0;

    public FullscreenCloseRetryTask(final FullscreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        // 試行回数が十分に多い場合
        if (attempts++ > 25) {
            return;
        }

        // アプリがフォアグラウンドにいない場合
        if (!FullscreenAdController.isAppForeground(controller.activity)) {
            controller.closeFullscreen();
        } else {
            // アプリがフォアグラウンドにいるが、リトライ回数が十分に多くない場合、
            // このタスクをHandler経由で再実行する。自分自身の繰り返し。200ミリ秒後に実行する
            controller.handler.postDelayed(this, 200);
        }
    }

}
