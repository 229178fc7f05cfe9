package com.priberix.monitor.sdk;

/** Stand-in for the monitor SDK's Monitor: project/app codes from system properties, read at each call. */
public final class Monitor {

    private Monitor() {
    }

    public static String getProCode() {
        return System.getProperty("com.priberix.project");
    }

    public static String getAppCode() {
        return System.getProperty("com.priberix.app");
    }
}
