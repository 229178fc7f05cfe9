/*
 * Starts a consumer with commit on destroy, receives two messages, and checks their body, id, key,
 * header, partition and consecutive offsets. It then starts a new consumer in the same group and
 * checks that it resumes after the committed offsets.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import static org.junit.Assert.assertEquals;

import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

/** Consuming from a 0.8.2 cluster through CoreKafkaConsumerImpl (Kafka08ConsumerImpl). */
public class Kafka08ConsumerTest {
    /**
     * TestEnv.topic appends the run id, so earlier runs leave no messages on this topic.
     */
    private static final String T08 = TestEnv.topic("t08");

    @Test
    public void handlerGetsMessageAndCommitOnDestroyIsKept() throws Exception {
        DefKafkaProducerWrapper producer = TestEnv.producer(T08);
        BlockingQueue<KafkaMsgExt> q = TestEnv.queue();
        CoreKafkaConsumerImpl c = start(q);
        send(producer, "o-1");
        send(producer, "o-2");
        List<KafkaMsgExt> got = TestEnv.take(q, 2);
        // With commit on destroy, destroying the consumer commits the offsets of o-1 and o-2.
        c.doDestroy();
        KafkaMsgExt m = got.get(0);
        assertEquals("o-1", m.getMessage());
        assertEquals("id-o-1", m.getMessageId());
        assertEquals("id-o-1", m.getKey());
        assertEquals("v-o-1", m.getHeaders().get("h-test"));
        assertEquals(0, m.getPartition());
        // The two sends land on partition 0 one after the other, so their offsets differ by
        // exactly 1.
        assertEquals(m.getOffset() + 1, got.get(1).getOffset());

        // the same group again: o-1 and o-2 were committed on destroy, so o-3 comes first
        c = start(q);
        // If the commit had been lost, auto.offset.reset would restart the group at the earliest
        // offset and o-1 would come first, failing the next assertion.
        send(producer, "o-3");
        assertEquals("o-3", TestEnv.take(q, 1).get(0).getMessage());
        c.doDestroy();
        producer.doDestroy();
    }

    private static void send(DefKafkaProducerWrapper producer, String body) throws Exception {
        producer.send(KafkaMsg.create().topic(T08).messageId("id-" + body).message(body)
                .header("h-test", "v-" + body).build());
    }

    private static CoreKafkaConsumerImpl start(BlockingQueue<KafkaMsgExt> q) throws Exception {
        Properties props = new Properties();
        // putAll in TestEnv.consumer overrides its default "earliest" with "smallest".
        props.setProperty("auto.offset.reset", "smallest");
        CoreKafkaConsumerImpl c = TestEnv.consumer(T08, "group_test", props, q);
        // Makes doDestroy commit the consumed offsets, which the second half of the test depends
        // on.
        c.setShutdownWithCommitOffset(true);
        c.doInit();
        c.start();
        return c;
    }
}
