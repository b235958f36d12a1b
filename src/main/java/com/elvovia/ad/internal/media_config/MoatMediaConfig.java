/*
 * Immutable flag from the media configuration; MoatSdk.initialize starts the Moat integration only
 * when it is true.
 */
package com.elvovia.ad.internal.media_config;

public class MoatMediaConfig {
    public final boolean enabled;
    public MoatMediaConfig(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "MoatMediaConfig{" +
                "enabled=" + enabled +
                '}';
    }
}
