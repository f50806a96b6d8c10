/*
 * Reports whether the device has a connected network, from the active network that
 * ConnectivityManager gives.
 */
package com.ellador.lagudianpiesesha;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, asked of the app's ConnectivityManager. Its callers
 * have no Context, so the app's Application is taken from ActivityThread.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager this returns null, and isAvailable then gives false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        // A network that is present but only connecting or disconnected counts as unavailable.
        return network != null && network.isConnected();
    }
}
