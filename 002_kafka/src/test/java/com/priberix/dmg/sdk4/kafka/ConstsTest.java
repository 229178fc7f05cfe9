/*
 * Tests how Consts maps auto.offset.reset values per client version and which property names it
 * keeps per version and role. It also checks that Consts.main and LabelHelper.main print their
 * expected text.
 */
package com.priberix.dmg.sdk4.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.priberix.dmg.sdk4.comm.enums.MQVersion;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.metrics.LabelHelper;
import com.priberix.dmg.sdk4.kafka.conf.Consts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

/** Consts and the two main methods. */
public class ConstsTest {

    @Test
    public void autoOffsetResetKeepsLegalValuesElseTail() {
        // A null value, or any value under a RocketMQ version, comes back null, so callers leave
        // the property untouched.
        assertNull(Consts.autoOffsetResetHandle(MQVersion.K_V_2_3_0, null));
        assertEquals("smallest", Consts.autoOffsetResetHandle(MQVersion.K_V_0_8_2, "smallest"));
        // A value legal only for the other Kafka generation falls back to that version's tail:
        // earliest under 0.8.2 gives largest, and smallest under 2.3.0 gives latest.
        assertEquals("largest", Consts.autoOffsetResetHandle(MQVersion.K_V_0_8_2, "earliest"));
        assertEquals("earliest", Consts.autoOffsetResetHandle(MQVersion.K_V_2_3_0, "earliest"));
        assertEquals("latest", Consts.autoOffsetResetHandle(MQVersion.K_V_2_3_0, "smallest"));
        assertNull(Consts.autoOffsetResetHandle(MQVersion.R_V_4_2_0, "earliest"));
    }

    @Test
    public void propsCompatibilityKeepsTheClientsOwnNames() {
        Properties props = new Properties();
        for (String name : new String[] {"bootstrap.servers", "consumer.timeout.ms", "heartbeat.interval.ms",
                "zookeeper.session.timeout.ms"}) {
            props.setProperty(name, name + "-value");
        }
        // Of the four names, the 0.8.2 producer keeps only bootstrap.servers, and the 2.3.0
        // consumer below adds heartbeat.interval.ms; values pass through unchanged.
        Properties producer08 = Consts.processPropsCompatibility(MQVersion.K_V_0_8_2, Role.Producer, props);
        assertEquals(new HashSet<String>(Arrays.asList("bootstrap.servers")), producer08.stringPropertyNames());
        assertEquals("bootstrap.servers-value", producer08.getProperty("bootstrap.servers"));
        Properties consumer23 = Consts.processPropsCompatibility(MQVersion.K_V_2_3_0, Role.Consumer, props);
        assertEquals(new HashSet<String>(Arrays.asList("bootstrap.servers", "heartbeat.interval.ms")),
                consumer23.stringPropertyNames());
        // nothing to filter by: the props come back as they are
        assertSame(props, Consts.processPropsCompatibility(null, Role.Consumer, props));
        assertSame(props, Consts.processPropsCompatibility(MQVersion.R_V_4_2_0, Role.Consumer, props));
    }

    @Test
    public void mainsPrint() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a buffer and restored in finally, so later tests print
        // normally.
        System.setOut(new PrintStream(out, true));
        try {
            Consts.main(new String[0]);
            LabelHelper.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString();
        assertTrue(text, text.contains("## K_V_2_3_0 @@ Consumer: ") && text.contains("heartbeat.interval.ms = sdfsdf"));
        // LabelHelper.main runs last, so its output supplies the final two lines.
        assertTrue(text, text.trim().endsWith("topic" + System.lineSeparator() + "error"));
    }
}
