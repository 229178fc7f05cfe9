/*
 * Keeps shared, flag, language and zone strings per thread, so a thread reads only its own; key
 * names are constants.
 */
package com.priberix.infra.common;

/** Stand-in for the infra GlobalUtils: thread-local shared sign, flag sign, language and zone, and their header keys. */
public final class GlobalUtils {

    private static final ThreadLocal<String> SHARED = new ThreadLocal<>();
    private static final ThreadLocal<String> FLAG = new ThreadLocal<>();
    private static final ThreadLocal<String> LANGUAGE = new ThreadLocal<>();
    private static final ThreadLocal<String> ZONE = new ThreadLocal<>();

    private GlobalUtils() {
    }

    public static String getSharedCache() { return SHARED.get(); }
    public static void setSharedCache(String v) { SHARED.set(v); }
    public static String getFlagCache() { return FLAG.get(); }
    public static void setFlagCache(String v) { FLAG.set(v); }
    public static String getLanguage() { return LANGUAGE.get(); }
    public static void setLanguage(String v) { LANGUAGE.set(v); }
    public static String getZone() { return ZONE.get(); }
    public static void setZone(String v) { ZONE.set(v); }

    public static String getSharedKey() { return "_SHARED"; }
    public static String getFlagKey() { return "_FLAG"; }
    public static String getLanguageKey() { return "_LANG"; }
    public static String getZoneKey() { return "_LZONE"; }
}
