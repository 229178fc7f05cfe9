/*
 * Works out a producer's share of a topic's total rate limit by dividing it across the instances,
 * then clamps any permit rate to between 5 and 100000.
 */
package com.priberix.dmg.sdk4.comm.util;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产限流工具类.
 *
 */
public abstract class LimitUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LimitUtil.class);

    private static final double PRODUCER_RATE_LIMIT_PERMITS_MAX = 100000d;
    private static final double PRODUCER_RATE_LIMIT_PERMITS_MIN = 5d;

    /**
     * Divides with BigDecimal to two places, rounding half up, so a total of 100 over 3 instances
     * gives 33.33. With zero or negative instances the whole total is returned, and a non-positive
     * total gives the minimum of 5. Neither result is clamped here.
     */
    public static double computePermits(String topic, int totalLimit, int instNums) {
        if (instNums <= 0) {
            LOGGER.warn("produce rate limit instNums is 0. topic: {}", topic);
            return totalLimit;
        }
        if (totalLimit <= 0) {
            LOGGER.warn("produce totalLimit <= 0. topic: {}, totalLimit: {}", topic, totalLimit);
            return PRODUCER_RATE_LIMIT_PERMITS_MIN;
        }
        BigDecimal tot = new BigDecimal(totalLimit);
        BigDecimal num = new BigDecimal(instNums);
        return tot.divide(num, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * For example, 2.5 becomes 5 and 250000 becomes 100000; values already inside the range pass
     * through unchanged, and each reset is logged.
     */
    public static double checkPermits(String topic, double permits) {
        if (permits < PRODUCER_RATE_LIMIT_PERMITS_MIN) {
            double oriPermits = permits;
            permits = PRODUCER_RATE_LIMIT_PERMITS_MIN;
            LOGGER.warn("producer rate limit is too small, reset to default min permits. topic: {}, reset from {} to {}.", topic, oriPermits, permits);
        }
        if (permits > PRODUCER_RATE_LIMIT_PERMITS_MAX) {
            double oriPermits = permits;
            permits = PRODUCER_RATE_LIMIT_PERMITS_MAX;
            LOGGER.warn("producer rate limit is too large, reset to default max permits. topic: {}, reset from {} to {}.", topic, oriPermits, permits);
        }
        return permits;
    }
}
