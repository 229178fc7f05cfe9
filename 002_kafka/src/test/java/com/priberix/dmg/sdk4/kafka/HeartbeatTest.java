/*
 * Starts a producer for two topics, then a consumer and its shadow consumer, against the test
 * control center, and waits until a shadow heartbeat arrives. It then checks what the first
 * ordinary heartbeat and the shadow heartbeat carried. It also checks that the produce rate for
 * RENEW changed once the heartbeat answer came back.
 */
package com.priberix.dmg.sdk4.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priberix.arch.sdk.comm.limit.RateLimiterRegistryCurator;
import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The heartbeat (first one 30 s after the context starts), the rate renewed from its answer, shadow heartbeats. */
public class HeartbeatTest {
    private static final String T20 = TestEnv.topic("t20");
    private static final String RENEW = TestEnv.topic("renew");
    private static double rateBefore;

    @BeforeClass
    public static void startClientsAndAwaitFirstBeat() throws Exception {
        DefKafkaProducerWrapper producer = TestEnv.producer(T20, RENEW);
        BlockingQueue<KafkaMsgExt> received = TestEnv.queue();
        CoreKafkaConsumerImpl consumer = TestEnv.consumer(T20, "group_test", new Properties(), received);
        consumer.doInit();
        consumer.start();
        // consume before the shadow starts: a shadow shares the consumer's perm key and would map it to the gray cluster
        producer.send(T20, "before shadow");
        TestEnv.take(received, 1);
        ConsumerClientTemplate shadow = consumer.cloneNewShadowConsumer(DmgUtil.transferGrayTopic(T20, "gc1"));
        shadow.doInit();
        shadow.start();
        // Read before any heartbeat can have renewed the rate.
        rateBefore = rate(RENEW);
        // the shadow beat follows the beat and the rate renewal in the same run
        long deadline = System.currentTimeMillis() + 50_000;
        while (TestEnv.center().getReceived("/dmg/heartbeats/shadow").isEmpty()) {
            assertTrue("no shadow heartbeat within 50 s", System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
    }

    @Test
    public void heartbeatNamesClientsAndRenewsTheRate() throws Exception {
        List<String> beats = TestEnv.center().getReceived("/dmg/heartbeats");
        JSONObject beat = JSON.parseObject(beats.get(0));
        String producers = beat.getString("producerTopics");
        String consumers = beat.getString("consumerTopics");
        // Each client appears as topic@kfk23@default followed by a comma; consumers insert #group
        // before the @.
        assertTrue(producers, producers.contains(T20 + "@kfk23@default,"));
        assertTrue(producers, producers.contains(RENEW + "@kfk23@default,"));
        assertTrue(consumers, consumers.contains(T20 + "#group_test@kfk23@default,"));
        // The shadow's gray topic, ending in ___gc1, must not appear among ordinary consumer
        // topics.
        assertFalse("shadow consumer left out: " + consumers, consumers.contains("___gc1"));
        // The advertised port must equal the port of the runtime context's HTTP server.
        assertEquals(KafkaRuntimeContext.get().getArchHttpServer().getServerPort(), beat.getIntValue("httpExposePort"));
        // registered at 100 / 2 instances; the answer counts 1 instance
        assertEquals(50, rateBefore, 0.001);
        assertEquals(100, rate(RENEW), 0.001);
    }

    @Test
    public void shadowConsumerSendsShadowHeartbeat() {
        JSONObject beat = JSON.parseObject(TestEnv.center().getReceived("/dmg/heartbeats/shadow").get(0));
        // The shadow heartbeat names the origin topic and the gray code separately, not the
        // combined gray topic.
        assertEquals(T20, beat.getString("topic"));
        assertEquals("group_test", beat.getString("consumeGroup"));
        assertEquals("gc1", beat.getString("grayCode"));
    }

    private static double rate(String topic) throws Exception {
        // The limiter is looked up by the base ID built from the topic with the fixed test and
        // test-app arguments.
        return RateLimiterRegistryCurator.get().getRate(KafkaRuntimeContext.get().getBaseID(topic, "test", "test-app"));
    }
}
