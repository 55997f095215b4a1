package com.garnevia.lagudidikempotoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network, read from its network interfaces.
 */
final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    /** True when an interface other than loopback is up. */
    static boolean isOnline() {
        return hasInterfaceUp("");
    }

    /** True when a Wi-Fi interface (wlan) is up. */
    static boolean isOnWifi() {
        return hasInterfaceUp("wlan");
    }

    private static boolean hasInterfaceUp(String namePrefix) {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback() && network.getName().startsWith(namePrefix)) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interfaces can be listed: there is no network.
        }
        return false;
    }
}
