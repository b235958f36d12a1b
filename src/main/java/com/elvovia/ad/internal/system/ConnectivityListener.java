/*
 * Callback that a connectivity monitor invokes when the device gains a network connection.
 */
package com.elvovia.ad.internal.system;

public interface ConnectivityListener {
    void onConnected();
}
