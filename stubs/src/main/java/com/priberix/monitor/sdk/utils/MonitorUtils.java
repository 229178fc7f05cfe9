package com.priberix.monitor.sdk.utils;

import com.priberix.arch.sdk.comm.utils.NetUtil;

/** Stand-in for the monitor SDK's MonitorUtils: local IP and pid. */
public final class MonitorUtils {

    private MonitorUtils() {
    }

    public static String getLocalIP() {
        return NetUtil.getLocalHostIP();
    }

    public static int getPid() {
        return (int) ProcessHandle.current().pid();
    }
}
