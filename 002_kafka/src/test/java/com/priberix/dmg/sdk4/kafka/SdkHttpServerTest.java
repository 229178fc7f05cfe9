/*
 * Drives the SDK's HTTP server end to end against one live consumer and producer on the run's t20
 * topic. Each operation is a JSON body built by op or shadow, which oper encrypts with the test
 * key and posts. Its effect is checked in two places: the messages the consumer's handler puts in
 * RECEIVED, and the clients that KafkaRuntimeContext lists. The static clients are shared by all
 * test methods, so each check waits for its own message text through await rather than expecting
 * an empty queue. The server port is read from the runtime context on every request.
 */
package com.priberix.dmg.sdk4.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.priberix.arch.sdk.comm.BaseRsp;
import com.priberix.arch.sdk.comm.utils.CryptoUtil;
import com.priberix.dmg.kafka.clients.producer.KafkaProducer;
import com.priberix.dmg.kafka.clients.producer.ProducerRecord;
import com.priberix.dmg.sdk4.comm.client.ClientTemplate;
import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Operations pushed to /dmg/sdk/oper, and /metrics and /health, on the SDK's own HTTP port. */
public class SdkHttpServerTest {
    /**
     * TestEnv.topic appends this JVM's run id, so the name differs from one run to the next.
     */
    private static final String T20 = TestEnv.topic("t20");
    /**
     * The consumer's handler fills this queue and await drains it. Because all tests share it, it
     * can still hold messages from an earlier step, or redeliveries.
     */
    private static final BlockingQueue<KafkaMsgExt> RECEIVED = TestEnv.queue();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static DefKafkaProducerWrapper producer;
    private static CoreKafkaConsumerImpl consumer;

    @BeforeClass
    public static void startClients() throws Exception {
        producer = TestEnv.producer(T20);
        consumer = TestEnv.consumer(T20, "group_test", new Properties(), RECEIVED);
        consumer.doInit();
        consumer.start();
        sendAndAwait("warm-up");
    }

    @Test
    public void operationsDriveConsumersAndProducers() throws Exception {
        // The message sent while paused must not arrive within 3 seconds. queryAll then answers
        // with data "true", and after resumeAll the held message must still arrive.
        assertTrue(oper(op("pauseAll")).isSuccess());
        producer.send(T20, "while-paused");
        assertNull(RECEIVED.poll(3, TimeUnit.SECONDS));
        assertEquals("true", oper(op("queryAll")).getData());
        assertTrue(oper(op("resumeAll")).isSuccess());
        await("while-paused");

        // a restart replaces the registered clients of its role by new ones
        Set<ClientTemplate> before = registered(Role.Consumer);
        // assertReplaced checks that the consumer count is unchanged and that no old instance
        // survived the restart.
        assertTrue(oper(op("restartConsumers")).isSuccess());
        assertReplaced(before, registered(Role.Consumer));
        sendAndAwait("after-consumers-restart");
        // a send made while the producers restart waits for the restart and goes through
        final Set<ClientTemplate> producers = registered(Role.Producer);
        // Holds either send's return value or the exception it threw, so the assertion after join
        // can print whichever happened.
        final AtomicReference<Object> sent = new AtomicReference<Object>();
        // The thread spins until the registered producers differ from the snapshot, meaning the
        // restart has started replacing them. It then sends, so the send falls inside the restart
        // window.
        Thread sender = new Thread(() -> {
            while (registered(Role.Producer).equals(producers)) {
                Thread.onSpinWait();
            }
            try {
                sent.set(producer.send(T20, "during-producers-restart"));
            } catch (Exception e) {
                sent.set(e);
            }
        });
        sender.start();
        assertTrue(oper(op("restartProducers")).isSuccess());
        // The join waits at most 30 seconds; if the thread is still spinning then, sent stays null
        // and the next assertion fails.
        sender.join(30000);
        // Only a String result counts as success; a stored exception fails the check with its text
        // as the message.
        assertTrue(String.valueOf(sent.get()), sent.get() instanceof String);
        assertReplaced(producers, registered(Role.Producer));
        sendAndAwait("after-producers-restart");

        // the shadow consumer reads t20___gc1 of the gray cluster into the original handler
        assertTrue(oper(shadow("group_test", "gc1")).isSuccess());
        // A plain producer writes straight to topic + "___gc1", bypassing the SDK. The message
        // reaching RECEIVED with that topic therefore shows that the shadow consumer fed the
        // original handler.
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", "127.0.0.1:9092");
        props.setProperty("key.serializer", "com.priberix.dmg.kafka.common.serialization.StringSerializer");
        props.setProperty("value.serializer", "com.priberix.dmg.kafka.common.serialization.StringSerializer");
        try (KafkaProducer<String, String> plain = new KafkaProducer<String, String>(props)) {
            // get() blocks until the broker acknowledges the record, and try-with-resources closes
            // the producer afterwards.
            plain.send(new ProducerRecord<String, String>(T20 + "___gc1", "to-shadow")).get();
        }
        assertEquals(T20 + "___gc1", await("to-shadow").getTopic());
    }

    @Test
    public void refusalsAndRepeatedShadowRequests() throws Exception {
        // not encrypted under the app's key, or empty: 403 and nothing done
        assertEquals(403, post(CryptoUtil.encrypt("other-key", op("pauseAll"))).statusCode());
        // post is called directly here because oper would assert HTTP 200.
        assertEquals(403, post("").statusCode());
        // paused still being false shows that the refused pauseAll changed nothing.
        assertFalse(consumer.paused);
        // An unknown operation still gets HTTP 200 (oper asserts it), but the BaseRsp reports
        // failure.
        assertFalse(oper(op("dropAll")).isSuccess());
        // a shadow for a consumer that does not run here
        assertFalse(oper(shadow("group_other", "gc2")).isSuccess());
        // the same shadow asked twice runs once
        assertTrue(oper(shadow("group_test", "gc2")).isSuccess());
        // The repeated request also reports success; shadowClients returning 1 shows that no
        // second shadow client was created for it.
        assertTrue(oper(shadow("group_test", "gc2")).isSuccess());
        assertEquals(1, shadowClients(T20 + "___gc2"));
    }

    @Test
    public void metricsAndHealth() throws Exception {
        // sendAndAwait returns only after both the send and the consume have happened, so both
        // counters for this topic can be checked right away.
        sendAndAwait("metered");
        String metrics = get("/metrics").body();
        // [^}]* lets any other labels inside the braces come before topic. For example,
        // send_total{app="x",topic="t20_run"} 3 matches, as long as the topic value is exact.
        String topic = "[^}]*topic=\"" + T20 + "\"";
        // [1-9] requires the sample value to start with a non-zero digit, so a count of 0 fails.
        assertTrue(metrics, find(metrics, "dmg_sdk_send_message_nums_total\\{" + topic + "[^}]*\\} [1-9]"));
        assertTrue(metrics, find(metrics,
                "dmg_sdk_consume_message_nums_total\\{" + topic + "[^}]*group=\"group_test\"[^}]*\\} [1-9]"));
        assertEquals(200, get("/health").statusCode());
    }

    private static boolean find(String text, String regex) {
        // (?m) makes ^ match at the start of every line, so the metric name must begin a line of
        // the scraped text.
        return Pattern.compile("(?m)^" + regex).matcher(text).find();
    }

    private static String op(String oper) {
        return new JSONObject().fluentPut("oper", oper).toJSONString();
    }

    private static String shadow(String group, String grayCode) {
        return new JSONObject().fluentPut("oper", "shadowConsumer").fluentPut("topic", T20)
                .fluentPut("group", group).fluentPut("grayCode", grayCode).toJSONString();
    }

    /** The clients registered in the context in this role, shadow consumers left out. */
    private static Set<ClientTemplate> registered(Role role) {
        // Collects a fresh set on each call, so snapshots taken before an operation are not
        // changed by a later call.
        Set<ClientTemplate> found = new HashSet<ClientTemplate>();
        for (ClientTemplate c : KafkaRuntimeContext.get().getClients()) {
            // Shadow consumers are left out, so a shadow started by another test does not change
            // the consumer count that assertReplaced compares.
            if (c.getRole() == role && !(c instanceof ConsumerClientTemplate && ((ConsumerClientTemplate) c).isShadowConsumer())) {
                found.add(c);
            }
        }
        return found;
    }

    private static void assertReplaced(Set<ClientTemplate> before, Set<ClientTemplate> after) {
        // retainAll modifies the after set. Whatever is left is an instance present both before
        // and after, so an empty set means every client is new.
        assertEquals(before.size(), after.size());
        after.retainAll(before);
        assertTrue("not replaced: " + after, after.isEmpty());
    }

    private static long shadowClients(String topic) {
        // Counts only shadow consumers whose topic equals the given name exactly, such as T20 +
        // "___gc2".
        long n = 0;
        for (ClientTemplate c : KafkaRuntimeContext.get().getClients()) {
            if (c instanceof ConsumerClientTemplate && ((ConsumerClientTemplate) c).isShadowConsumer()
                    && topic.equals(((ConsumerClientTemplate) c).getTopic())) {
                n++;
            }
        }
        return n;
    }

    /** Posts the operation encrypted with the test key; expects HTTP 200 and returns the BaseRsp. */
    private static BaseRsp<String> oper(String json) throws Exception {
        // The response body doubles as the assertion message, so a non-200 reply shows the
        // server's text.
        HttpResponse<String> rsp = post(CryptoUtil.encrypt(TestEnv.SECRET_KEY, json));
        assertEquals(rsp.body(), 200, rsp.statusCode());
        return BaseRsp.fromJson(rsp.body());
    }

    private static HttpResponse<String> post(String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(uri("/dmg/sdk/oper")).POST(HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static URI uri(String path) {
        // The port is looked up on every call from the running HTTP server that the runtime
        // context holds.
        return URI.create("http://127.0.0.1:" + KafkaRuntimeContext.get().getArchHttpServer().getServerPort() + path);
    }

    private static void sendAndAwait(String text) throws Exception {
        producer.send(T20, text);
        await(text);
    }

    /** Waits for the message with this text, skipping redeliveries of earlier ones. */
    private static KafkaMsgExt await(String text) throws Exception {
        // Every take waits up to 30 seconds and throws AssertionError if nothing comes, so a
        // missing message fails the test rather than looping forever.
        while (true) {
            KafkaMsgExt msg = TestEnv.take(RECEIVED, 1).get(0);
            if (text.equals(msg.getMessage())) {
                return msg;
            }
        }
    }
}
