/*
 * Callback pair for loading: one method receives the loaded ad, the other the failure.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.LoadedAd;

public interface LoadListener {
    void onContextLoaded(@NonNull LoadedAd loadedAd);

    void onLoadFailed(@NonNull AdException adException);
}
