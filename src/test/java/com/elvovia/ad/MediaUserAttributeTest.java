/*
 * Checks that starting the SDK reports the host's configured user attributes to the collector only
 * while they differ from what storage last recorded. The test registers one attribute and confirms
 * storage sees it as changed. It then starts the SDK against AdServer, waits for the collector
 * request carrying the pair as k0/v0, and waits for storage to record the set as sent.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.media_user_attribute.MediaUserAttribute;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributeSet;
import com.elvovia.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK start sends the host's user attributes to the stand-in when they differ from the last sent. */
@RunWith(RobolectricTestRunner.class)
public class MediaUserAttributeTest {
    @Test
    public void sdkStartSendsChangedAttributes() throws Exception {
        try (AdServer server = AdServer.start()) {
            FiveAdConfig config = new FiveAdConfig("app1");
            config.mediaUserAttributes.add(new MediaUserAttribute("age", "30"));
            AdContext sdk = new AdContext(RuntimeEnvironment.getApplication(), config);
            MediaUserAttributeSet attributes = new MediaUserAttributeSet(config.mediaUserAttributes);
            // Before start nothing has been recorded, so the set must count as changed.
            assertTrue(!sdk.storage.isAttributeUnchanged(attributes));
            sdk.start();
            String sent = server.await("collector.example/mua?", 5000);
            assertTrue(sent, sent != null && sent.contains("k0=age") && sent.contains("v0=30"));
            AdFormatsTest.waitFor(() -> sdk.storage.isAttributeUnchanged(attributes));
            assertTrue(sdk.storage.isAttributeUnchanged(attributes));
        }
    }
}
