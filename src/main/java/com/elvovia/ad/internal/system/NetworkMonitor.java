/*
 * Tracks when the device gets an internet connection and fans that event out to registered
 * listeners. The constructor registers exactly one system hook, either a default network callback
 * or a connectivity broadcast receiver. Both hooks call notifyListeners. Listeners are held
 * weakly, so the monitor does not keep them alive. A shared lock guards the list because system
 * notifications and registrations can come from different threads.
 */
package com.elvovia.ad.internal.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.util.WeakList;

import java.util.List;

/**
 * A class that monitors if the device has an internet connection.
 */
public class NetworkMonitor {
    /**
     * Non-null only below API 24, when the broadcast route is registered.
     */
    @Nullable public BroadcastReceiver receiver;

    /**
     * Non-null only from API 24 on. At most one of this field and the receiver is set.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Nullable public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Weak entries, so a caller must keep its own strong reference to a listener or the listener
     * is dropped silently.
     */
    @NonNull public final WeakList<ConnectivityListener> listeners;
    @NonNull public final Context context;
    /**
     * Guards listeners. Even snapshot changes the list, because it prunes cleared entries.
     */
    @NonNull public final Object lock = new Object();
    @NonNull public final ConnectivityManager connectivityManager;
    @NonNull public final ErrorReporter errorSink;

    public NetworkMonitor(@NonNull final Context context, @NonNull final ErrorReporter errorSink) {
        this.listeners = new WeakList<>();
        this.context = context;
        this.connectivityManager =
                (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.errorSink = errorSink;
        // From API 24 the default network callback tells of a connection, before it the
        // connectivity broadcast does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.networkCallback = new NetworkAvailableCallback(this);
            this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
        } else {
            this.receiver = new NetworkChangeReceiver(this);
            context.registerReceiver(this.receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void addListener(@NonNull ConnectivityListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * Copies the live listeners under the lock, then calls them outside it. A slow listener
     * therefore does not block addListener on other threads. Listeners added during the loop are
     * not called this round.
     */
    public final void notifyListeners() {
        final List<ConnectivityListener> actions;
        synchronized (lock) {
            actions = listeners.snapshot();
        }
        for (final ConnectivityListener listener : actions) {
            listener.onConnected();
        }
    }

}
