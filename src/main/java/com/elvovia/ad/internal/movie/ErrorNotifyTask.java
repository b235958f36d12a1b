/*
 * Runnable that hands the error held by an ErrorHandler to the player's listener, cast to
 * MovieAdView, through onError.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MovieAdView;

public class ErrorNotifyTask implements Runnable {

    public final ErrorHandler handler;

    public ErrorNotifyTask(ErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        ((MovieAdView) handler.movie.listener).onError(handler.error);
    }
}
