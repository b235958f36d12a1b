/*
 * Relays the default network's availability from ConnectivityManager to a NetworkMonitor, so that
 * monitor's listeners hear of each new connection.
 */
package com.elvovia.ad.internal.system;

import android.net.ConnectivityManager;
import android.net.Network;

import com.elvovia.ad.RemoteLogger;

public class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;
    public NetworkAvailableCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // Listener failures are logged remotely instead of propagating into the system callback.
        try {
            monitor.notifyListeners();
        } catch (Exception e) {
            RemoteLogger.logThrowable(e);
        }
    }
}
