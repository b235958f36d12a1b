/*
 * Base type for background requests: each subclass supplies execute(), and each task carries a
 * RequestType plus an optional RequestState that cancel() marks inactive.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.RequestState;

public abstract class BackgroundTask {

    /**
     * Codes are not unique: AdBeaconRequest and VastBeaconRequest both map to 1, so the code alone
     * cannot tell those two apart.
     */
    public enum RequestType {
        AdBeaconRequest(1),
        VastBeaconRequest(1),
        AdRequest(2),
        OmidJsLibRequest(3),
        MediaUserAttributeRequest(4),
        ErrorBeaconRequest(5);

        public final int code;

        RequestType(int code) {
            this.code = code;
        }
    }

    @NonNull
    public final RequestType requestType;
    // if not null, it is marked inactive on cancel()
    @Nullable
    public final RequestState state;

    public BackgroundTask(@NonNull RequestType requestType) {
        // Tasks made through this constructor have a null state, which turns cancel() into a
        // no-op.
        this(requestType, null);
    }

    public BackgroundTask(@NonNull RequestType requestType, @Nullable RequestState state) {
        this.requestType = requestType;
        this.state = state;
    }

    // returns true if successful, false otherwise.
    public abstract boolean execute() throws Exception;

    public void cancel() {
        if (state != null) {
            // The flag is written under state.lock so that code reading isActive under the same
            // lock sees the change.
            synchronized (state.lock) {
                state.isActive = false;
            }
        }
    }

}
