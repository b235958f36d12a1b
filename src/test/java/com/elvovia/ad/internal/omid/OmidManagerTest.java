/*
 * Starts an AdContext while a local AdServer is running and pushes a media config whose OMSDK
 * feature is enabled. It then checks that the OmidManager turns from INACTIVE to ACTIVE with a
 * Partner. It also checks that the JS library at JS_URL ends up in storage with the same content
 * as stubs/data/omid.js.
 */
package com.elvovia.ad.internal.omid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.internal.cache.CacheSnapshot;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.OmsdkFeature;
import com.elvovia.ad.internal.media_config.ThirdPartyMediaFeature;
import com.elvovia.stubs.AdServer;
import com.iab.omid.library.linecorp1.adsession.Partner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OmidManagerTest {
    static final String JS_URL = "https://cdn.example/omid.js";

    static void pushMediaConfig(AdContext sdk, boolean omidEnabled) {
        MediaConfig config = new MediaConfig("{}", Collections.emptyList(), true, null,
                new ThirdPartyMediaFeature(null, new OmsdkFeature(omidEnabled, JS_URL)), false, 0, 0, false);
        // Keeps the snapshot's bundle and timestamp and swaps only the media config.
        sdk.cacheState.update(s -> new CacheSnapshot(s.bundle, config, s.updatedAtMillis));
        // Runs what the update posted to the main looper, so the state can be asserted right after
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String awaitScript(AdContext sdk) throws InterruptedException {
        // The script arrives on another thread; this polls for up to 10 s and returns null if it
        // never comes.
        for (int i = 0; i < 200 && sdk.storage.getOmidScript(JS_URL) == null; i++) {
            Thread.sleep(50);
        }
        return sdk.storage.getOmidScript(JS_URL);
    }

    @Test
    public void sdkStartsOmidOnMediaConfigAndItsJsLibraryIsDownloadedAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdContext sdk = new AdContext(context, new FiveAdConfig("app1"));
        OmidManager omid = sdk.omidManager;
        assertEquals(OmidState.INACTIVE, omid.state);
        try (AdServer server = AdServer.start()) {
            sdk.start();
            pushMediaConfig(sdk, true);
            // ACTIVE is already set once the main looper has been idled; only the script download
            // needs waiting for.
            assertEquals(OmidState.ACTIVE, omid.state);
            assertTrue(omid.partner instanceof Partner);
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/omid.js"))), awaitScript(sdk));
        }
    }
}
