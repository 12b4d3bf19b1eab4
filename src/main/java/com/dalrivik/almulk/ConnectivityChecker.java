/*
 * Checks the active network through the static context, which has to be set before the first call.
 */
package com.dalrivik.almulk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
    /**
     * The application context, which AudioCacheService hands over in onCreate.
     */
    static Context context;

    /**
     * True while the device has a connected network.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as not
        // connected.
        return info != null && info.isConnected();
    }
}
