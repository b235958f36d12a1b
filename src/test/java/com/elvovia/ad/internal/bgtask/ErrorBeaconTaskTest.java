/*
 * Builds an ErrorBeaconTask for a storage error that wraps a closed-file-writer error, runs it off
 * the test thread against a local AdServer, and inspects the one request the server records. The
 * checks tie each beacon field to where it comes from. The outer error code goes into dc, the
 * nested code into cause, the slot id from the AdContext into s, and the recorded text must end
 * with the cause's detailed message.
 */
package com.elvovia.ad.internal.bgtask;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconParamBuilder;
import com.elvovia.ad.internal.DeviceInfo;
import com.elvovia.ad.internal.DeviceInfoProvider;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.http.connection.HttpUrlConnectionFactory;
import com.elvovia.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ErrorBeaconTaskTest {
    @Test
    public void errorBeaconPostsTheDetailedMessageWithItsCodes() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final BeaconParamBuilder builder =
                new BeaconParamBuilder(new DeviceInfoProvider(context), DeviceInfo.fromContext(context));
        // Two levels of error: the assertions expect the outer code and the nested code to be
        // reported as two separate parameters.
        final AdException cause = new AdException(ErrorCode.STORAGE_ERROR, "disk full", null,
                new AdException(ErrorCode.FILE_WRITER_ALREADY_CLOSED));
        final BeaconInfo info = new BeaconInfo(null,
                new AdContext("ctx-1", "app-5", "slot-9", FiveAdFormat.IN_FEED, false, true), cause, false, 1200, null);
        final ErrorBeaconTask task = new ErrorBeaconTask(info, builder,
                new HttpSender(new HttpUrlConnectionFactory()), new ErrorReporter());

        try (AdServer server = AdServer.start()) {
            // Tasks run on a worker thread, which the advertising id lookup needs.
            assertTrue(Executors.newSingleThreadExecutor().submit(task::execute).get());
            // Waits up to 5000 for a request to that path; a null result means none arrived in
            // time.
            final String request = server.await("beacon.example/err", 5000);
            assertNotNull(request);
            assertTrue(request.startsWith("POST "));
            assertTrue(request.contains("dc=" + ErrorCode.STORAGE_ERROR.value));
            assertTrue(request.contains("cause=" + ErrorCode.FILE_WRITER_ALREADY_CLOSED.value));
            assertTrue(request.contains("s=slot-9"));
            assertTrue(request.endsWith(" " + cause.getDetailedMessage()));
        }
    }
}
