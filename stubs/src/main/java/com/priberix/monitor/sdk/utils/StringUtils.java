package com.priberix.monitor.sdk.utils;

/** Stand-in for the monitor SDK's StringUtils: only the members the DMG SDK calls. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
