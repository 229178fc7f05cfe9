package com.priberix.dmg.sdk4.kafka.consumer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.kafka.TestEnv;

import java.util.Properties;

import org.junit.Test;

/** The rules a consumer's doInit applies before any message flows. */
public class ConsumerRulesTest {

    @Test
    public void badGroupAndTopicWithoutReadPermissionAreRefused() throws Exception {
        try {
            // The group "test" lacks the group_ prefix and is refused in doInit with an
            // IllegalArgumentException.
            TestEnv.consumer(TestEnv.topic("t20"), "test", new Properties(), TestEnv.queue()).doInit();
            fail("group without the group_ prefix accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            // doInit refuses a topic the app may not read with a DMGException.
            TestEnv.consumer(TestEnv.topic("writeonly"), "group_test", new Properties(), TestEnv.queue()).doInit();
            fail("topic without read permission accepted");
        } catch (DMGException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("read permission"));
            // The error message names the missing permission and must not carry the app's secret
            // key.
            assertFalse(expected.getMessage(), expected.getMessage().contains(TestEnv.SECRET_KEY));
        }
    }
}
