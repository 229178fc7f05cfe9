package com.priberix.arch.sdk.comm.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Stand-in for the arch SDK's NetUtil: only the members the DMG SDK calls. */
public final class NetUtil {

    private NetUtil() {
    }

    /** This host's IPv4 address: first non-loopback site-local one, else the local host's, else 127.0.0.1. */
    public static String getLocalHostIP() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (local instanceof Inet4Address) {
                return local.getHostAddress();
            }
        } catch (Exception ignored) {
            // fall through
        }
        return "127.0.0.1";
    }
}
