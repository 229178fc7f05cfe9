package com.priberix.dmg.sdk4.kafka.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priberix.dmg.sdk4.comm.enums.MQVersion;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.kafka.TestEnv;

import java.util.Properties;

import org.junit.Test;

/** The rules a consumer's doInit applies before any message flows. */
public class ConsumerRulesTest {

    /** The value each generation understands is written back into the props (the branches: ConstsTest). */
    @Test
    public void autoOffsetResetIsMadeValidForTheClusterVersion() {
        assertEquals("smallest", reset(MQVersion.K_V_0_8_2, "smallest"));
        assertEquals("largest", reset(MQVersion.K_V_0_8_2, "earliest"));
        assertEquals("latest", reset(MQVersion.K_V_2_3_0, "smallest"));
        // unset stays unset (each client fills its own default), and no props at all is no error
        Properties props = new Properties();
        new CoreKafkaConsumerImpl().propertiesCompatibility(MQVersion.K_V_2_3_0, props);
        assertFalse(props.containsKey("auto.offset.reset"));
        new CoreKafkaConsumerImpl().propertiesCompatibility(MQVersion.K_V_0_8_2, null);
    }

    @Test
    public void badGroupAndTopicWithoutReadPermissionAreRefused() throws Exception {
        try {
            TestEnv.consumer(TestEnv.topic("t20"), "test", new Properties(), TestEnv.queue()).doInit();
            fail("group without the group_ prefix accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            TestEnv.consumer(TestEnv.topic("writeonly"), "group_test", new Properties(), TestEnv.queue()).doInit();
            fail("topic without read permission accepted");
        } catch (DMGException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("read permission"));
        }
    }

    private static String reset(MQVersion version, String value) {
        Properties props = new Properties();
        props.setProperty("auto.offset.reset", value);
        new CoreKafkaConsumerImpl().propertiesCompatibility(version, props);
        return props.getProperty("auto.offset.reset");
    }
}
