package com.elvovia.ad.internal.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.elvovia.ad.ErrorReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    @Test
    public void listenersHearOfAConnectionThroughTheRegisteredCallback() {
        final Context context = RuntimeEnvironment.getApplication();
        final NetworkMonitor monitor = new NetworkMonitor(context, new ErrorReporter());
        final AtomicInteger connected = new AtomicInteger();
        final ConnectivityListener listener = connected::incrementAndGet;
        monitor.addListener(listener);

        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }

        assertEquals(1, connected.get());
    }
}
