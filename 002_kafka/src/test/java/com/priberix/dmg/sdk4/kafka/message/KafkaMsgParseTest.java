package com.priberix.dmg.sdk4.kafka.message;

import com.priberix.dmg.kafka.clients.consumer.ConsumerRecord;
import com.priberix.dmg.kafka.common.record.TimestampType;

import java.nio.charset.StandardCharsets;

import kafka.message.Message;
import kafka.message.MessageAndMetadata;
import kafka.serializer.DefaultDecoder;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The Plain, Wrap and Mix parsers and the 0.8.2 key packing: no broker, records built as each generation's consumer delivers them. */
public class KafkaMsgParseTest {

    /** A 0.8.2 key that is no packed id (an application's own key with an '@') parses as null. */
    @Test
    public void keyThatIsNoPackedIdParsesAsNull() {
        // parse gives null for such a key rather than throwing, so a reader can tell an
        // application key from a packed one.
        assertNull(MessageId.parse("user@example.com"));
    }

    @Test
    public void parsersRoundTripBothRecordKinds() throws Exception {
        KafkaMsgParse plain = new KafkaMsgParsePlainImpl();
        KafkaMsgParse wrap = new KafkaMsgParseWrapImpl();
        KafkaMsgParse mix = new KafkaMsgParseMixImpl();
        // The shaded 2.x record class. The imported ProducerRecord is the one the 0.8.2 path
        // takes, and sendParse builds whichever class it is given.
        Class<?> kind20 = com.priberix.dmg.kafka.clients.producer.ProducerRecord.class;
        // ASCII, an accented letter and CJK text: a body encoded or decoded as anything but UTF-8
        // fails the comparison.
        String body = "plain é 你好";
        // sender, receiver: Mix receives what Wrap sends
        for (KafkaMsgParse[] pair : new KafkaMsgParse[][] {{plain, plain}, {wrap, wrap}, {wrap, mix}}) {
            // Both sendParse overloads are covered: with an explicit partition 0 and without one.
            for (boolean withPartition : new boolean[] {true, false}) {
                String name = pair[0].getClass().getSimpleName() + " to " + pair[1].getClass().getSimpleName()
                        + (withPartition ? " with partition" : "");
                Object r08 = withPartition ? pair[0].sendParse(msg("id-1", body), 0, ProducerRecord.class)
                        : pair[0].sendParse(msg("id-1", body), ProducerRecord.class);
                check(name + " 0.8.2", body, pair[1].receiveParse(to08(r08), MessageAndMetadata.class));
                Object r20 = withPartition ? pair[0].sendParse(msg("id-1", body), 0, kind20)
                        : pair[0].sendParse(msg("id-1", body), kind20);
                check(name + " 2.x", body, pair[1].receiveParse(to20(r20), ConsumerRecord.class));
            }
        }
        // Mix sends the plain body, and keeps a body that is no wrapper as it is on receive
        assertEquals(body, mix.receiveParse(to08(mix.sendParse(msg("id-1", body), 0, ProducerRecord.class)),
                MessageAndMetadata.class).getMessage());
        assertEquals(body, mix.receiveParse(to20(mix.sendParse(msg("id-1", body), 0, kind20)),
                ConsumerRecord.class).getMessage());
    }

    private static KafkaMsg msg(String id, String body) {
        KafkaMsg msg = KafkaMsg.create().topic("t").message(body).partitionKey("pk").messageId(id).header("h1", "v1").build();
        // The vendor id is set after build, and check expects 42 back through both generations.
        msg.setVendorId(42L);
        return msg;
    }

    private static void check(String name, String body, KafkaMsgExt got) {
        assertEquals(name, "id-1", got.getMessageId());
        // A parser that drops the headers fails with the case name instead of a
        // NullPointerException.
        assertEquals(name, "v1", got.getHeaders() == null ? null : got.getHeaders().get("h1"));
        assertEquals(name, Long.valueOf(42L), got.getVendorId());
        assertEquals(name, body, got.getMessage());
        // to08 and to20 put every record at offset 7, so this shows the offset comes from the
        // received record.
        assertEquals(name, 7L, got.getOffset());
    }

    /** What the 0.8.2 high-level consumer hands over: key and value bytes (the producer's keys are UTF-8 strings). */
    @SuppressWarnings("unchecked")
    private static MessageAndMetadata<byte[], byte[]> to08(Object record) {
        ProducerRecord<String, byte[]> pr = (ProducerRecord<String, byte[]>) record;
        // A record without a key stays keyless instead of failing in getBytes.
        byte[] key = pr.key() == null ? null : pr.key().getBytes(StandardCharsets.UTF_8);
        // Partition 0, offset 7. DefaultDecoder hands key and value bytes over unchanged.
        return new MessageAndMetadata<byte[], byte[]>(pr.topic(), 0, new Message(pr.value(), key), 7L,
                new DefaultDecoder(null), new DefaultDecoder(null));
    }

    /** What the SDK's 2.x consumer hands over: String key (StringDeserializer), byte[] value, the headers. */
    @SuppressWarnings("unchecked")
    private static ConsumerRecord<String, byte[]> to20(Object record) {
        com.priberix.dmg.kafka.clients.producer.ProducerRecord<String, byte[]> pr =
                (com.priberix.dmg.kafka.clients.producer.ProducerRecord<String, byte[]>) record;
        // Offset 7 as in to08, timestamp 0 of type CREATE_TIME, and -1 for both serialized sizes,
        // meaning not known.
        return new ConsumerRecord<String, byte[]>(pr.topic(), 0, 7L, 0L, TimestampType.CREATE_TIME, 0L, -1, -1,
                pr.key(), pr.value(), pr.headers());
    }
}
