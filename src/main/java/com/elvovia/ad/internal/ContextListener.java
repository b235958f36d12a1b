/*
 * Single-method callback that receives the LoadedAd once its context is ready.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.LoadedAd;

public interface ContextListener {
    void onContextReady(@NonNull LoadedAd loadedAd);
}
