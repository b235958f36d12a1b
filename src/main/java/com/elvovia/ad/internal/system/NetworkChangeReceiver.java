/*
 * Broadcast-based route to NetworkMonitor's listeners: on each connectivity broadcast it checks
 * the active network and notifies listeners only when one is connected.
 */
package com.elvovia.ad.internal.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.elvovia.ad.RemoteLogger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public final NetworkMonitor monitor;

    public NetworkChangeReceiver(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NetworkInfo activeNetworkInfo = monitor.connectivityManager.getActiveNetworkInfo();
            // The connectivity broadcast also fires when a connection is lost, so this check
            // filters that out. A null NetworkInfo means there is no active network.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                monitor.notifyListeners();
            }
        } catch (Exception e) {
            RemoteLogger.logThrowable(e);
        }
    }
}
