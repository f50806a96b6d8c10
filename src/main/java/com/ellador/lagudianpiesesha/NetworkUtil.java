/*
 * Decides from the active network's connectivity and type whether queued tracks may download on
 * their own.
 */
package com.ellador.lagudianpiesesha;

import android.net.ConnectivityManager;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * Queued tracks are downloaded by themselves only over Wi-Fi, not over mobile data.
     */
    static boolean isAutoDownloadAllowed() {
        return ConnectivityChecker.isAvailable()
                && ConnectivityChecker.activeNetwork().getType() == ConnectivityManager.TYPE_WIFI;
    }
}
