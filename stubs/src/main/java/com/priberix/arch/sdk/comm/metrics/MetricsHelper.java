package com.priberix.arch.sdk.comm.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the arch SDK's MetricsHelper: only the members the DMG SDK calls.
 * Written against io.prometheus.client, relocated to com.priberix.arch.sdk.comm.metrics.prom.client by shade.
 */
public final class MetricsHelper {

    /** Built collectors by name, so a second build of the same name returns the first one. */
    private static final Map<String, Collector> BUILT = new ConcurrentHashMap<>();

    private MetricsHelper() {
    }

    /** A counter registered in the default registry. */
    public static Counter buildCounter(String name, String help, String... labelNames) {
        return (Counter) BUILT.computeIfAbsent(name,
                n -> Counter.build().name(n).help(help).labelNames(labelNames).register());
    }

    /** A histogram registered in the default registry. */
    public static Histogram buildHistogram(String name, String help, String... labelNames) {
        return (Histogram) BUILT.computeIfAbsent(name,
                n -> Histogram.build().name(n).help(help).labelNames(labelNames).register());
    }

    /** null gives "", else at most maxLen chars. */
    public static String truncate(String s, int maxLen) {
        if (s == null) {
            return "";
        }
        return s.length() <= maxLen ? s : s.substring(0, Math.max(0, maxLen));
    }
}
