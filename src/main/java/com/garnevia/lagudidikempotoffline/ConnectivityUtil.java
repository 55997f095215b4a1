package com.garnevia.lagudidikempotoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network, as its ConnectivityManager tells. AudioCacheService hands
 * over the app's context when it is created.
 */
final class ConnectivityUtil {
    private static ConnectivityManager connectivityManager;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when the active network is connected. */
    static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
