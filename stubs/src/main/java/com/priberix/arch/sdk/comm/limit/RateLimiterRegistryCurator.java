package com.priberix.arch.sdk.comm.limit;

import com.google.common.util.concurrent.RateLimiter;
import com.priberix.arch.sdk.comm.BaseID;
import com.priberix.arch.sdk.comm.exception.RateLimiterNotFoundException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the arch SDK's RateLimiterRegistryCurator: one JVM-wide registry of Guava RateLimiters. */
public final class RateLimiterRegistryCurator {

    private static final RateLimiterRegistry REGISTRY = new DefRateLimiterRegistry();

    private RateLimiterRegistryCurator() {
    }

    public static RateLimiterRegistry get() {
        return REGISTRY;
    }

    private static final class DefRateLimiterRegistry implements RateLimiterRegistry {

        private static final Logger LOG = LoggerFactory.getLogger(DefRateLimiterRegistry.class);

        private final ConcurrentMap<BaseID, RateLimiter> limiters = new ConcurrentHashMap<>();

        @Override
        public void regist(BaseID id, double permitsPerSecond) {
            limiters.compute(id, (k, old) -> {
                if (old == null) {
                    return RateLimiter.create(permitsPerSecond);
                }
                old.setRate(permitsPerSecond);
                return old;
            });
        }

        @Override
        public boolean contains(BaseID id) {
            return limiters.containsKey(id);
        }

        @Override
        public boolean tryAcquire(BaseID id, int permits) throws RateLimiterNotFoundException {
            return find(id).tryAcquire(permits);
        }

        @Override
        public double acquire(BaseID id) {
            RateLimiter limiter = limiters.get(id);
            if (limiter == null) {
                LOG.warn("no rate limiter for {}", id);
                return 0;
            }
            return limiter.acquire();
        }

        @Override
        public double getRate(BaseID id) throws RateLimiterNotFoundException {
            return find(id).getRate();
        }

        @Override
        public boolean renewRateGently(BaseID id, double permits) {
            RateLimiter limiter = limiters.get(id);
            if (limiter == null || !(permits > 0) || Double.compare(limiter.getRate(), permits) == 0) {
                return false;
            }
            limiter.setRate(permits);
            return true;
        }

        private RateLimiter find(BaseID id) throws RateLimiterNotFoundException {
            RateLimiter limiter = limiters.get(id);
            if (limiter == null) {
                throw new RateLimiterNotFoundException("no rate limiter for " + id);
            }
            return limiter;
        }
    }
}
