package com.priberix.arch.sdk.comm.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Stand-in for the arch SDK's MetricsHelper: only the members the DMG SDK calls.
 * Written against io.prometheus.client, relocated to com.priberix.arch.sdk.comm.metrics.prom.client by shade.
 */
public final class MetricsHelper {

    private MetricsHelper() {
    }

    /** A counter registered in the default registry. */
    public static Counter buildCounter(String name, String help, String... labelNames) {
        return Counter.build().name(name).help(help).labelNames(labelNames).register();
    }

    /** A histogram registered in the default registry. */
    public static Histogram buildHistogram(String name, String help, String... labelNames) {
        return Histogram.build().name(name).help(help).labelNames(labelNames).register();
    }

    /** null gives "", else at most maxLen chars. */
    public static String truncate(String s, int maxLen) {
        if (s == null) {
            return "";
        }
        return s.length() <= maxLen ? s : s.substring(0, Math.max(0, maxLen));
    }
}
