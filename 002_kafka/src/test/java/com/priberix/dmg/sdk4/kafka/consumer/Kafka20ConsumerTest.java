package com.priberix.dmg.sdk4.kafka.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: consuming from a 2.x cluster through CoreKafkaConsumerImpl (Kafka20ConsumerImpl). */
public class Kafka20ConsumerTest {
    private static final String T20 = TestEnv.topic("t20");
    private static DefKafkaProducerWrapper producer;
    private final List<CoreKafkaConsumerImpl> running = new ArrayList<CoreKafkaConsumerImpl>();

    @BeforeClass
    public static void init() throws Exception {
        producer = TestEnv.producer(T20);
    }

    @AfterClass
    public static void destroy() {
        producer.doDestroy();
    }

    @Test
    public void handlerGetsMessageAndCommitOnDestroyIsKept() throws Exception {
        BlockingQueue<KafkaMsgExt> q = TestEnv.queue();
        CoreKafkaConsumerImpl c = start("group_test", null, mine("c-", q, null), true);
        send("c-1");
        send("c-2");
        List<KafkaMsgExt> got = TestEnv.take(q, 2);
        stop(c);
        KafkaMsgExt m = got.get(0);
        assertEquals("c-1", m.getMessage());
        assertEquals("id-c-1", m.getMessageId());
        assertEquals("id-c-1", m.getKey());
        assertEquals("v-c-1", m.getHeaders().get("h-test"));
        assertEquals(0, m.getPartition());
        assertEquals(m.getOffset() + 1, got.get(1).getOffset());

        // the same group again gets only what was sent after; destroying right after a message also
        // interrupts the auto commit of a new consumer's first message, which must not lose the commit
        for (String body : new String[] {"c-3", "c-4"}) {
            c = start("group_test", null, mine("c-", q, null), true);
            send(body);
            assertEquals(body, TestEnv.take(q, 1).get(0).getMessage());
            stop(c);
        }
    }

    @Test
    public void manualAckThenDestroyWithoutCommitRedeliversUnackedTail() throws Exception {
        Properties props = new Properties();
        props.setProperty("dmg.auto.commit.enable", "false");
        BlockingQueue<KafkaMsgExt> q = TestEnv.queue();
        CoreKafkaConsumerImpl c = start("group_other", props, mine("a-", q, "a-2"), false);
        for (int i = 1; i <= 4; i++) {
            send("a-" + i);
        }
        TestEnv.take(q, 4);
        stop(c);

        c = start("group_other", props, mine("a-", q, null), false);
        List<KafkaMsgExt> again = TestEnv.take(q, 2);
        assertEquals("a-3", again.get(0).getMessage());
        assertEquals("a-4", again.get(1).getMessage());
        stop(c);
    }

    @Test
    public void pauseHoldsMessagesUntilResume() throws Exception {
        BlockingQueue<KafkaMsgExt> q = TestEnv.queue();
        CoreKafkaConsumerImpl c = start("group_test", null, mine("p-", q, null), false);
        send("p-1");
        TestEnv.take(q, 1);
        c.pause();
        send("p-2");
        assertNull("delivered while paused", q.poll(4, TimeUnit.SECONDS));
        c.resume();
        assertEquals("p-2", TestEnv.take(q, 1).get(0).getMessage());
        stop(c);
    }

    private static void send(String body) throws Exception {
        producer.send(KafkaMsg.create().topic(T20).messageId("id-" + body).message(body)
                .header("h-test", "v-" + body).build());
    }

    /** Destroys what a failed test left running, so that it keeps no partition of the group from the next test. */
    @After
    public void stopRunning() {
        for (CoreKafkaConsumerImpl c : running) {
            c.doDestroy();
        }
    }

    private void stop(CoreKafkaConsumerImpl c) {
        running.remove(c);
        c.doDestroy();
    }

    private CoreKafkaConsumerImpl start(String group, Properties props, KafkaMessageHandler handler,
                                               boolean commitOnDestroy) throws Exception {
        CoreKafkaConsumerImpl c = TestEnv.consumer(T20, group, props == null ? new Properties() : props, handler);
        c.setShutdownWithCommitOffset(commitOnDestroy);
        c.doInit();
        c.start();
        running.add(c);
        return c;
    }

    /** Queues only this test's messages (the topic is shared by the class), acking the one whose body is ackAt. */
    static KafkaMessageHandler mine(final String prefix, final BlockingQueue<KafkaMsgExt> q, final String ackAt) {
        return new KafkaMessageHandler() {
            @Override
            public void onMessage(KafkaMsgExt msg, AckService ackService) {
                if (msg.getMessage().startsWith(prefix)) {
                    q.add(msg);
                    if (msg.getMessage().equals(ackAt)) {
                        ackService.ack();
                    }
                }
            }
        };
    }
}
