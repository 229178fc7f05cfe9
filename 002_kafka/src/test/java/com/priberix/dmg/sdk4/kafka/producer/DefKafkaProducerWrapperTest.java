/*
 * Exercises one DefKafkaProducerWrapper built for two topics, T20 and T08, which the metric labels
 * place on a 2.x and a 0.8.2 cluster. The first test sends with every public send form, records
 * per message id the body and headers the record must carry, then reads each topic back with
 * ReadBack's plain client of the matching generation and compares; it also checks the rate
 * registered for the topic and the success counter. The second test checks what sending refuses:
 * header characters that clash with the 0.8.2 key packing, reserved header names, batches spanning
 * topics, and sends past a rate limit on a separate topic.
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.arch.sdk.comm.limit.RateLimiterRegistryCurator;
import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.exception.DMGFlowControlException;
import com.priberix.dmg.sdk4.comm.exception.DMGSendException;
import com.priberix.dmg.sdk4.comm.metrics.MetricHolder;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;
import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.priberix.dmg.sdk4.kafka.producer.ReadBack.BODY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** One DefKafkaProducerWrapper over a 2.x topic and a 0.8.2 topic, and the rules of sending. */
public class DefKafkaProducerWrapperTest {
    private static final String T20 = TestEnv.topic("t20");
    private static final String T08 = TestEnv.topic("t08");
    /**
     * Built once in init and shared by both tests.
     */
    private static DefKafkaProducerWrapper producer;

    @BeforeClass
    public static void init() throws Exception {
        producer = TestEnv.producer(T20, T08);
    }

    @Test
    public void everySendFormReachesBothGenerations() throws Exception {
        for (String topic : new String[] {T20, T08}) {
            Map<String, Map<String, String>> sent = sendEveryForm(topic);
            // Each topic is read back with the client of its own generation, since the 0.8.2
            // reader expects packed keys.
            Map<String, Map<String, String>> got = topic.equals(T20)
                    ? ReadBack.kafka20(topic, sent.size()) : ReadBack.kafka08(topic, sent.size());
            assertEquals(topic, sent.keySet(), got.keySet());
            for (String id : sent.keySet()) {
                Map<String, String> record = got.get(id);
                // Only the expected entries are compared; the record may carry further headers the
                // SDK adds.
                for (Map.Entry<String, String> want : sent.get(id).entrySet()) {
                    assertEquals(topic + " " + id + " " + want.getKey(), want.getValue(), record.get(want.getKey()));
                }
                // _IP is added by the SDK itself and its value depends on the host, so only its
                // presence is checked.
                assertNotNull(record.get("_IP"));
            }
            // the decorators: rate registered from the permission (100000/1), each success counted once
            assertEquals(100000d, RateLimiterRegistryCurator.get().getRate(
                    KafkaRuntimeContext.get().getBaseID(topic, "test", "test-app")), 0d);
            String[] labels = MetricHolder.buildSuccSendLabelVals(topic, "test", "test-app",
                    Constants.DEF_INST_ID_VAL, topic.equals(T20) ? "kfk23" : "kfk08", "z1", "default");
            // sendEveryForm sends nine messages per topic (m1 to m9, counting the two in the batch
            // and the async one), so the success counter for these labels must read 9.
            assertEquals(sent.size(), MetricHolder.sendMessageNumsCounter.labels(labels).get(), 0d);
        }
        // Building a producer for a topic without write permission must fail at construction,
        // before any send.
        try {
            TestEnv.producer(TestEnv.topic("readonly"));
            fail("a topic without write permission was accepted");
        } catch (DMGException expected) {
        }
    }

    /** Sends with every form; returns message id -> the headers and body the record must carry. */
    private static Map<String, Map<String, String>> sendEveryForm(String topic) throws Exception {
        Map<String, Map<String, String>> sent = new HashMap<>();
        // send(topic, body) generates the id and returns it; the returned id becomes the key of
        // the expectations.
        expect(sent, producer.send(topic, "m1"), "m1");
        expect(sent, producer.send(topic, "m2", "pk"), "m2");
        // An id supplied by the caller is returned unchanged.
        assertEquals("id-3", producer.send(topic, "m3", "pk", "id-3"));
        expect(sent, "id-3", "m3");
        // The vendor id 42 must arrive as header "vid" with value "42".
        expect(sent, producer.send(topic, "m4", "pk", "id-4", 42L), "m4", "vid", "42");
        // Language and zone travel as the headers _LANG and _LZONE.
        expect(sent, producer.send(topic, "m5", "pk", "id-5", 43L, "en", "UTC8"),
                "m5", "vid", "43", "_LANG", "en", "_LZONE", "UTC8");
        expect(sent, producer.send(KafkaMsg.create().topic(topic).message("m6").header("h1", "v1").build()),
                "m6", "h1", "v1");
        // The batch send returns the ids in the order of the list, so ids.get(0) belongs to m7.
        List<String> ids = producer.send(Arrays.asList(msg(topic, "m7"), msg(topic, "m8")));
        expect(sent, ids.get(0), "m7");
        expect(sent, ids.get(1), "m8");

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<KafkaMsg> acked = new AtomicReference<>();
        String asyncId = producer.sendAsync(msg(topic, "m9"), new KafkaCallback() {
            // An empty onError leaves the latch at 1, so a failed async send shows up as the await
            // below timing out after 30 seconds.
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onSucc(KafkaMsg msgVo) {
                acked.set(msgVo);
                done.countDown();
            }
        });
        assertTrue("sendAsync did not succeed", done.await(30, TimeUnit.SECONDS));
        // The message passed to onSucc carries the same id that sendAsync returned.
        assertEquals(asyncId, acked.get().getMessageId());
        expect(sent, asyncId, "m9");
        return sent;
    }

    /**
     * Every record must also carry _PROCODE "test" and _APPCODE "test-app", the project and app
     * the producer runs as. The headers varargs are name/value pairs, so their count must be even.
     */
    private static void expect(Map<String, Map<String, String>> sent, String id, String body, String... headers) {
        Map<String, String> want = new HashMap<>();
        want.put(BODY, body);
        want.put("_PROCODE", "test");
        want.put("_APPCODE", "test-app");
        for (int i = 0; i < headers.length; i += 2) {
            want.put(headers[i], headers[i + 1]);
        }
        sent.put(id, want);
    }

    /**
     * No id is set, so the id comes from the send call.
     */
    private static KafkaMsg msg(String topic, String body) {
        return KafkaMsg.create().topic(topic).message(body).build();
    }

    /**
     * The refusals here never reach the broker, so only the rate test sends anything.
     */
    @Test
    public void refusesBadHeadersMixedBatchesAndSendsPastTheRate() throws Exception {
        // a packing character of MessageId in a header value (2.x producer) and in a header name (0.8.2 producer)
        for (String[] header : new String[][] {{T20, "h", "a@b"}, {T08, "h=", "v"}}) {
            try {
                producer.send(KafkaMsg.create().topic(header[0]).message("x").header(header[1], header[2]).build());
                fail("accepted header " + Arrays.toString(header));
            } catch (DMGSendException expected) {
            }
        }
        // a name the SDK sets itself
        try {
            // The builder refuses the reserved name already at header(), with
            // IllegalArgumentException rather than the DMGSendException of send.
            KafkaMsg.create().topic(T20).message("x").header("_IP", "1");
            fail("built-in header name accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A batch must name a single topic; mixing T20 and T08 is refused as a whole.
            producer.send(Arrays.asList(msg(T20, "a"), msg(T08, "b")));
            fail("a batch of two topics was accepted");
        } catch (DMGSendException expected) {
        }

        // A separate topic and producer, so the 5/s limit named below does not touch the shared
        // producer's topics.
        String slow = TestEnv.topic("slow");
        DefKafkaProducerWrapper slowProducer = TestEnv.producer(slow);
        try {
            // 30 sends in a tight loop outrun 5 per second, and the limiter must refuse with
            // DMGFlowControlException before the loop ends rather than slow it down.
            for (int i = 0; i < 30; i++) {
                slowProducer.send(slow, "m" + i);
            }
            fail("30 quick sends passed a limit of 5/s");
        } catch (DMGFlowControlException expected) {
        }
    }
}
