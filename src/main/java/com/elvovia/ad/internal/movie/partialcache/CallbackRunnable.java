/*
 * Runs a result callback against the data manager's request as it stands when the runnable runs,
 * not when it was posted. Any throwable from the callback becomes an uncaught-exception
 * AdException that is passed to the manager's handleError.
 */
package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;

public class CallbackRunnable implements Runnable {
    public final PartialCacheDataManager manager;
    public final ResultHandler callback;

    public CallbackRunnable(PartialCacheDataManager manager, ResultHandler callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.onResult(manager.request);
        } catch (Throwable e) {
            manager.handleError(
                    manager.request,
                    new AdException(
                            ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_UNCAUGHT_EXCEPTION,
                            null,
                            e,
                            null));
        }
    }
}
