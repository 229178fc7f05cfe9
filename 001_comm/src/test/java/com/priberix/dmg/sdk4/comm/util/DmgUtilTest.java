/*
 * Checks that a gray topic is built as topic___grayCode and split back at its last separator, so
 * an origin topic that itself contains one survives intact.
 */
package com.priberix.dmg.sdk4.comm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DmgUtilTest {

    /** Gray topics are topic___grayCode: shadow consumers and heartbeats take them apart again. */
    @Test
    public void grayTopicsAreSplitAtTheLastGraySign() {
        String grayTopic = DmgUtil.transferGrayTopic("orders___v1", "gc1");
        assertEquals("orders___v1___gc1", grayTopic);
        assertEquals("orders___v1", DmgUtil.getOriginTopic(grayTopic));
        assertEquals("gc1", DmgUtil.getGraySign(grayTopic));
        // A topic without any gray separator yields null for both parts.
        assertNull(DmgUtil.getOriginTopic("orders"));
        assertNull(DmgUtil.getGraySign("orders"));
    }
}
