package com.priberix.dmg.sdk4.comm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LimitUtilTest {

    /** A topic's total produce limit is shared by its instances, within the bounds of 5 and 100000 permits. */
    @Test
    public void permitsAreTheTotalLimitSharedByInstancesWithinBounds() {
        // 100 over 3 instances is 33.33, kept to two decimals. Zero instances gets the whole
        // limit.
        assertEquals(33.33, LimitUtil.computePermits("t", 100, 3), 0.0);
        assertEquals(100, LimitUtil.computePermits("t", 100, 0), 0.0);
        // A zero total is raised to the lower bound of 5.
        assertEquals(5, LimitUtil.computePermits("t", 0, 3), 0.0);

        assertEquals(5, LimitUtil.checkPermits("t", 0.5), 0.0);
        assertEquals(100000, LimitUtil.checkPermits("t", 2000000), 0.0);
        assertEquals(42, LimitUtil.checkPermits("t", 42), 0.0);
    }
}
