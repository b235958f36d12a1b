package com.elvovia.ad;

import com.elvovia.ad.internal.AdException;

/**
 * Player event callbacks. There are no defaults, so implementers must provide every method.
 */
public interface ViewEventListener {
    void onStalled(int code);
    void onComplete();
    void onProgress(int p);
    void onBuffer(int p);
    void onTime(long t, double progress);
    void onDuration(int d);
    void onState(AdException code, int state);
    void onRecovered(int pos);
    void onIndex(int pos);

    void onReset();
}
