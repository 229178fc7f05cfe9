/*
 * Runs four scenarios against CoreKafkaConsumerImpl on the 2.x broker: commit on destroy, manual
 * ack without auto commit, pause and resume, and offsets committed across a rebalance between two
 * instances. All of them except the rebalance test share one producer on T20. Each test filters
 * the shared topic by its own message prefix through mine. start and stop track live consumers in
 * running, so the @After method can destroy whatever a failed test left behind.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priberix.dmg.kafka.clients.admin.AdminClient;
import com.priberix.dmg.kafka.clients.admin.MemberDescription;
import com.priberix.dmg.kafka.clients.admin.NewTopic;
import com.priberix.dmg.kafka.clients.consumer.OffsetAndMetadata;
import com.priberix.dmg.kafka.clients.producer.KafkaProducer;
import com.priberix.dmg.kafka.clients.producer.ProducerRecord;
import com.priberix.dmg.kafka.common.TopicPartition;
import com.priberix.dmg.kafka.common.serialization.StringSerializer;
import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Consuming from a 2.x cluster through CoreKafkaConsumerImpl (Kafka20ConsumerImpl). */
public class Kafka20ConsumerTest {
    /**
     * The topic is shared by every test in the class, which is why each handler filters on its own
     * message prefix.
     */
    private static final String T20 = TestEnv.topic("t20");
    private static DefKafkaProducerWrapper producer;
    /**
     * JUnit creates a new instance for each test, so this list only holds the current test's
     * consumers.
     */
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
        // The last argument enables commit on destroy, so stopping the consumer commits what it
        // consumed.
        CoreKafkaConsumerImpl c = start(T20, "group_test", null, mine("c-", q, null), true);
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
        // c-1 and c-2 are sent back to back to partition 0, so their offsets differ by 1.
        assertEquals(m.getOffset() + 1, got.get(1).getOffset());

        // the same group again gets only what was sent after; destroying right after a message also
        // interrupts the auto commit of a new consumer's first message, which must not lose the commit
        for (String body : new String[] {"c-3", "c-4"}) {
            // Each pass starts a new consumer in the group, sends one message, and stops right
            // after it arrives. Any earlier message left uncommitted would be delivered first and
            // fail the equality check.
            c = start(T20, "group_test", null, mine("c-", q, null), true);
            send(body);
            assertEquals(body, TestEnv.take(q, 1).get(0).getMessage());
            stop(c);
        }
    }

    @Test
    public void manualAckThenDestroyWithoutCommitRedeliversUnackedTail() throws Exception {
        Properties props = new Properties();
        // With auto commit off, only ackService.ack() in the handler can move the group's offset.
        props.setProperty("dmg.auto.commit.enable", "false");
        BlockingQueue<KafkaMsgExt> q = TestEnv.queue();
        // The handler acks only at a-2, and commit on destroy is off. Since group_other starts at
        // the earliest offset, it also reads other tests' messages, which the "a-" prefix filters
        // out.
        CoreKafkaConsumerImpl c = start(T20, "group_other", props, mine("a-", q, "a-2"), false);
        for (int i = 1; i <= 4; i++) {
            send("a-" + i);
        }
        TestEnv.take(q, 4);
        stop(c);

        c = start(T20, "group_other", props, mine("a-", q, null), false);
        // Four messages were sent and acked up to a-2, so the restarted consumer gets exactly a-3
        // and a-4 again.
        List<KafkaMsgExt> again = TestEnv.take(q, 2);
        assertEquals("a-3", again.get(0).getMessage());
        assertEquals("a-4", again.get(1).getMessage());
        stop(c);
    }

    @Test
    public void pauseHoldsMessagesUntilResume() throws Exception {
        BlockingQueue<KafkaMsgExt> q = TestEnv.queue();
        CoreKafkaConsumerImpl c = start(T20, "group_test", null, mine("p-", q, null), false);
        send("p-1");
        TestEnv.take(q, 1);
        c.pause();
        send("p-2");
        // Waits 4 seconds to show that p-2 is held while the consumer is paused.
        assertNull("delivered while paused", q.poll(4, TimeUnit.SECONDS));
        c.resume();
        assertEquals("p-2", TestEnv.take(q, 1).get(0).getMessage());
        stop(c);
    }

    /** Two instances of a group on two partitions: what a rebalance takes from A leaves A's commit. */
    @Test
    public void commitsOfInstancesOfAGroupEndAtTheEndOffsets() throws Exception {
        // A fresh two-partition topic keeps these offsets apart from the t20 messages of the other
        // tests.
        String topic = TestEnv.topic("rebalance");
        Properties conf = new Properties();
        conf.setProperty("bootstrap.servers", "127.0.0.1:9092");
        try (AdminClient admin = AdminClient.create(conf); KafkaProducer<String, String> plain =
                new KafkaProducer<String, String>(conf, new StringSerializer(), new StringSerializer())) {
            admin.createTopics(Collections.singleton(new NewTopic(topic, 2, (short) 1))).all().get();
            BlockingQueue<KafkaMsgExt> q = TestEnv.queue();
            CoreKafkaConsumerImpl a = start(topic, "group_test", null, mine("r-", q, null), true);
            // With from = 0, this sends r-p-0 to r-p-2 to each partition p; a alone receives all
            // six.
            sendToBothPartitionsAndAwait(plain, topic, q, 0);
            CoreKafkaConsumerImpl b = start(topic, "group_test", null, mine("r-", q, null), true);
            // Once b joins, the group must settle with one partition per member before more
            // messages are sent.
            awaitPartitionsPerMember(admin, "[1, 1]");
            // With from = 3, offsets 3 to 5 are written to each partition and split between a and
            // b.
            sendToBothPartitionsAndAwait(plain, topic, q, 3);
            stop(b);
            // After b leaves, a must hold both partitions before it too is stopped and commits.
            awaitPartitionsPerMember(admin, "[2]");
            stop(a);
            Map<TopicPartition, OffsetAndMetadata> committed =
                    admin.listConsumerGroupOffsets("group_test").partitionsToOffsetAndMetadata().get();
            for (int p = 0; p < 2; p++) {
                // Each partition holds offsets 0 to 5, so the committed next offset must be 6 on
                // both; a lower value means a commit was lost in the rebalance.
                assertEquals("partition " + p, 6L, committed.get(new TopicPartition(topic, p)).offset());
            }
        }
    }

    /** Sends r-p-i for i = from .. from + 2 to both partitions p; waits until a handler got each. */
    private static void sendToBothPartitionsAndAwait(KafkaProducer<String, String> plain, String topic,
                                                     BlockingQueue<KafkaMsgExt> q, int from) throws Exception {
        // Each body is unique per partition and index, so the set tracks exactly which records
        // have not arrived yet.
        Set<String> missing = new HashSet<String>();
        for (int p = 0; p < 2; p++) {
            for (int i = from; i < from + 3; i++) {
                // The partition is given explicitly and the key is null, so each record lands on
                // partition p.
                plain.send(new ProducerRecord<String, String>(topic, p, null, "r-" + p + "-" + i)).get();
                missing.add("r-" + p + "-" + i);
            }
        }
        while (!missing.isEmpty()) {
            // A redelivered body is simply removed again, which does nothing, so duplicates are
            // harmless.
            missing.remove(TestEnv.take(q, 1).get(0).getMessage());
        }
    }

    /** Waits until group_test has these partition counts per member, sorted (the broker shows them once it is stable). */
    private static void awaitPartitionsPerMember(AdminClient admin, String counts) throws Exception {
        // The loop has 60 seconds to see the expected counts.
        long deadline = System.currentTimeMillis() + 60_000;
        List<Integer> sizes = new ArrayList<Integer>();
        // sizes starts empty and prints as "[]", so the group is described at least once.
        while (!sizes.toString().equals(counts)) {
            assertTrue("group_test not at " + counts + ": " + sizes, System.currentTimeMillis() < deadline);
            Thread.sleep(200);
            sizes.clear();
            for (MemberDescription m : admin.describeConsumerGroups(Collections.singleton("group_test"))
                    .describedGroups().get("group_test").get().members()) {
                sizes.add(m.assignment().topicPartitions().size());
            }
            // Sorting makes the comparison independent of member order; the string form of a
            // two-member result is, for example, "[1, 1]".
            Collections.sort(sizes);
        }
    }

    private static void send(String body) throws Exception {
        producer.send(KafkaMsg.create().topic(T20).messageId("id-" + body).message(body)
                .header("h-test", "v-" + body).build());
    }

    /** Destroys what a failed test left running, so that it keeps no partition of the group from the next test. */
    @After
    public void stopRunning() {
        // Consumers already passed to stop were removed from running, so none is destroyed twice.
        for (CoreKafkaConsumerImpl c : running) {
            c.doDestroy();
        }
    }

    private void stop(CoreKafkaConsumerImpl c) {
        // Removing the consumer first keeps stopRunning from destroying it again.
        running.remove(c);
        c.doDestroy();
    }

    private CoreKafkaConsumerImpl start(String topic, String group, Properties props, KafkaMessageHandler handler,
                                        boolean commitOnDestroy) throws Exception {
        // A null props is replaced by an empty Properties, so TestEnv's default offset reset still
        // applies.
        CoreKafkaConsumerImpl c = TestEnv.consumer(topic, group, props == null ? new Properties() : props, handler);
        c.setShutdownWithCommitOffset(commitOnDestroy);
        c.doInit();
        c.start();
        running.add(c);
        return c;
    }

    /** Queues only this test's messages (the topic is shared by the class), acking the one whose body is ackAt. */
    static KafkaMessageHandler mine(final String prefix, final BlockingQueue<KafkaMsgExt> q, final String ackAt) {
        // When ackAt is null, equals never matches, so the handler never acks; messages without
        // the prefix are neither queued nor acked.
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
