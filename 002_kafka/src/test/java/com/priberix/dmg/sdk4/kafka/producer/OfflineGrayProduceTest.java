/*
 * Runs the SDK as an offline instance, setting com.priberix.shared=false and com.priberix.group=g1
 * before the producer is built, and checks that its messages land on the gray topic that
 * DmgUtil.transferGrayTopic derives from the topic and g1. It sends one message plainly and one
 * while GlobalUtils' flag cache holds g2, then reads the gray topic raw to check the _SHARED and
 * _FLAG headers. Finally a consumer on the same topic must show, inside its handler, GlobalUtils'
 * shared and flag caches set from each message's headers, in send order.
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.consumer.AckService;
import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.consumer.KafkaMessageHandler;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.infra.common.GlobalUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** An offline instance (com.priberix.shared=false, group g1) produces to and consumes from topic___g1 on the gray cluster. */
public class OfflineGrayProduceTest {

    @Test
    public void offlineInstanceRoutesToGroupTopicAndRestoresSigns() throws Exception {
        System.setProperty("com.priberix.shared", "false");
        System.setProperty("com.priberix.group", "g1");
        String t20 = TestEnv.topic("t20");
        DefKafkaProducerWrapper producer = TestEnv.producer(t20);
        // Sent with no flag in the cache, so it carries the instance's own group g1.
        String id1 = producer.send(t20, "gray-1");
        // a message sent while handling one dyed g2 keeps the g2 flag
        GlobalUtils.setFlagCache("g2");
        String id2;
        try {
            id2 = producer.send(t20, "gray-2");
        } finally {
            // Cleared in finally so later sends in this JVM do not carry g2, even when the send
            // throws.
            GlobalUtils.setFlagCache(null);
        }

        // Reads the derived gray topic; the two ids must be the only ones found there.
        Map<String, Map<String, String>> got = ReadBack.kafka20(DmgUtil.transferGrayTopic(t20, "g1"), 2);
        assertEquals(new HashSet<>(Arrays.asList(id1, id2)), got.keySet());
        // The header holds the text "false", not a boolean.
        assertEquals("false", got.get(id1).get("_SHARED"));
        assertEquals("g1", got.get(id1).get("_FLAG"));
        assertEquals("g2", got.get(id2).get("_FLAG"));

        // the handler sees the signs of each message in GlobalUtils: id shared flag
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // Subscribed by the plain topic name; the assertions below require it to read the two
        // messages that were written to the gray topic.
        CoreKafkaConsumerImpl consumer = TestEnv.consumer(t20, "group_test", new Properties(), new KafkaMessageHandler() {
            @Override
            public void onMessage(KafkaMsgExt msg, AckService ackService) {
                // Snapshots GlobalUtils while the handler runs, as "id shared flag", e.g. "<id1>
                // false g1".
                seen.add(msg.getMessageId() + " " + GlobalUtils.getSharedCache() + " " + GlobalUtils.getFlagCache());
            }
        });
        consumer.doInit();
        consumer.start();
        // Expects id1 before id2, the order they were sent in.
        for (String want : new String[] {id1 + " false g1", id2 + " false g2"}) {
            String handled = seen.poll(30, TimeUnit.SECONDS);
            assertNotNull("nothing consumed from the gray topic", handled);
            assertEquals(want, handled);
        }
        consumer.doDestroy();
        producer.doDestroy();
    }
}
