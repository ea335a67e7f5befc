/*
 * Walks the device's network interfaces on each call. A SocketException while listing or checking
 * them counts as not connected, so the answer is false rather than an exception.
 */
package com.fennorex.Craig.David.music;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker {
    /**
     * True when the device has a network interface that is up and not loopback.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
