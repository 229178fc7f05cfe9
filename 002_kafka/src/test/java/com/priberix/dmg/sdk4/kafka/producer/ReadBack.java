/*
 * Reads partition 0 of a topic from its start with the plain client of one Kafka generation and
 * returns message id -> headers, with the body under BODY. Each reader stops once it holds n
 * distinct ids or 30 seconds have passed, whichever comes first, and on timeout returns what it
 * has, so a caller comparing key sets gets a failure instead of a hang. kafka20 takes the id from
 * the record key and headers from record headers; kafka08 unpacks both from the key with
 * MessageId.parse.
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.dmg.kafka.clients.consumer.ConsumerRecord;
import com.priberix.dmg.kafka.clients.consumer.KafkaConsumer;
import com.priberix.dmg.kafka.common.TopicPartition;
import com.priberix.dmg.kafka.common.header.Header;
import com.priberix.dmg.kafka.common.serialization.ByteArrayDeserializer;
import com.priberix.dmg.kafka.common.serialization.StringDeserializer;
import com.priberix.dmg.sdk4.kafka.message.MessageId;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.api.FetchRequestBuilder;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;

import static org.junit.Assert.assertNotNull;

/** Reads partition 0 of a topic with a plain client of each generation: message id -> headers, the body under BODY. */
final class ReadBack {
    /**
     * Stored in the same map as the headers, after them, so a header of this name would be
     * overwritten by the body.
     */
    static final String BODY = "<body>";

    private ReadBack() {
    }

    /** 2.x: the record key is the message id, headers are record headers. */
    static Map<String, Map<String, String>> kafka20(String topic, int n) {
        Map<String, Map<String, String>> got = new HashMap<>();
        Properties props = new Properties();
        // Fixed local broker; no group.id is set since the partition is assigned directly.
        props.setProperty("bootstrap.servers", "127.0.0.1:9092");
        try (KafkaConsumer<String, byte[]> consumer =
                     new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> tp = Collections.singletonList(new TopicPartition(topic, 0));
            // assign rather than subscribe, so no consumer group or committed offset decides the
            // start; seekToBeginning makes it the earliest offset.
            consumer.assign(tp);
            consumer.seekToBeginning(tp);
            long end = System.currentTimeMillis() + 30000;
            // The check runs after each whole poll, so one poll may add more than n entries; all
            // are kept.
            while (got.size() < n && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, byte[]> r : consumer.poll(Duration.ofMillis(500))) {
                    Map<String, String> headers = new HashMap<>();
                    for (Header h : r.headers()) {
                        headers.put(h.key(), new String(h.value(), StandardCharsets.UTF_8));
                    }
                    headers.put(BODY, new String(r.value(), StandardCharsets.UTF_8));
                    // Keyed by message id, so a record seen twice counts once.
                    got.put(r.key(), headers);
                }
            }
        }
        return got;
    }

    /** 0.8.2: the key must be a packed MessageId carrying the id and the headers. */
    static Map<String, Map<String, String>> kafka08(String topic, int n) throws InterruptedException {
        Map<String, Map<String, String>> got = new HashMap<>();
        // Host, port, 10000 ms socket timeout, 1 << 20 = 1 MiB receive buffer and a client id.
        SimpleConsumer consumer = new SimpleConsumer("127.0.0.1", 9092, 10000, 1 << 20, "dmg-test");
        try {
            long end = System.currentTimeMillis() + 30000;
            // Each pass fetches again from offset 0 with a 1 MiB limit, so already seen messages
            // come back and are deduplicated by the map.
            while (true) {
                for (MessageAndOffset mo : consumer.fetch(new FetchRequestBuilder().clientId("dmg-test")
                        .addFetch(topic, 0, 0L, 1 << 20).build()).messageSet(topic, 0)) {
                    String key = utf8(mo.message().key());
                    MessageId mid = MessageId.parse(key);
                    // Any key that does not unpack as a MessageId fails the test, so the topic
                    // must hold only SDK-packed records.
                    assertNotNull("not a packed id: " + key, mid);
                    // The headers packed into the key become the map, copied so adding BODY leaves
                    // the parsed id's map untouched.
                    Map<String, String> headers = new HashMap<>(mid.getProps());
                    headers.put(BODY, utf8(mo.message().payload()));
                    got.put(mid.getRealMessageId(), headers);
                }
                // Checked after each full pass, with a 200 ms pause before fetching again.
                if (got.size() >= n || System.currentTimeMillis() > end) {
                    break;
                }
                Thread.sleep(200);
            }
        } finally {
            // Closed even when the assertion above fails.
            consumer.close();
        }
        return got;
    }

    private static String utf8(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        // Reading through a duplicate leaves the buffer's own position unchanged; only the
        // remaining bytes are decoded.
        buf.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
