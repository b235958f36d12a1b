/*
 * Runnable base whose run calls execute and logs any Throwable instead of letting it propagate.
 */
package com.elvovia.ad;

public abstract class SafeRunnable implements Runnable {
    public abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            this.execute();
        } catch (Throwable e) {
            RemoteLogger.logThrowable(e);
        }
    }
}
