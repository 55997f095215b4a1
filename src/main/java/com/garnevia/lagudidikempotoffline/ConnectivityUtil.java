package com.garnevia.lagudidikempotoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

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
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            // Null when the device has no interfaces at all.
            if (networks == null) {
                return false;
            }
            for (NetworkInterface network : Collections.list(networks)) {
                if (network.isUp() && !network.isLoopback() && network.getName().startsWith(namePrefix)) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: there is no network.
        }
        return false;
    }
}
