package com.priberix.arch.sdk.comm.limit;

import com.priberix.arch.sdk.comm.BaseID;
import com.priberix.arch.sdk.comm.exception.RateLimiterNotFoundException;

/** Stand-in for the arch SDK's RateLimiterRegistry: only the members the DMG SDK calls. */
public interface RateLimiterRegistry {

    /** Creates the limiter, or sets the new rate on an existing one. */
    void regist(BaseID id, double permitsPerSecond);

    boolean contains(BaseID id);

    /** Non-blocking; throws for an unknown id. */
    boolean tryAcquire(BaseID id, int permits) throws RateLimiterNotFoundException;

    /** Blocking; returns the seconds waited (0 for an unknown id). */
    double acquire(BaseID id);

    double getRate(BaseID id) throws RateLimiterNotFoundException;

    /** Sets the rate when it differs from the current one; true when changed. */
    boolean renewRateGently(BaseID id, double permits);
}
