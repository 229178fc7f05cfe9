/*
 * Runs a demo end to end: it starts one consumer per topic, then one producer over both topics,
 * sends three messages to each, and waits up to 60 seconds for all six to be handled before
 * exiting with 0 on success or 1 on timeout. The handlers share one latch that counts every
 * received message, so the main thread knows when both generations have delivered. Every consumer
 * and the producer get setters first and then doInit, with consumers started before any send.
 */
package com.priberix.dmg.sdk4.example;

import com.priberix.dmg.sdk4.comm.auth.AuthInfo;
import com.priberix.dmg.sdk4.kafka.consumer.AckService;
import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.consumer.KafkaMessageHandler;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Produces and consumes a few messages on a Kafka 2.x cluster (dmg_demo_20) and a 0.8.2 cluster (dmg_demo_08),
 * as the control center at -Ddmg.server.addr grants them to the app -Dcom.priberix.project / -Dcom.priberix.app.
 */
public class KafkaExample {

    public static void main(String[] args) throws Exception {
        AuthInfo authInfo = new AuthInfo("demo-secret-key-0001", System.getProperty("dmg.server.addr", "127.0.0.1:8090"));
        String[] topics = {"dmg_demo_20", "dmg_demo_08"};
        // Two topics times three messages each, so six arrivals are awaited.
        final CountDownLatch received = new CountDownLatch(topics.length * 3);

        for (String topic : topics) {
            CoreKafkaConsumerImpl consumer = new CoreKafkaConsumerImpl();
            consumer.setAuthInfo(authInfo);
            consumer.setTopic(topic);
            consumer.setGroup("group_demo");
            Properties props = new Properties();
            // The same setting, earliest offset, spelled "smallest" for the 0.8.2 client and
            // "earliest" for 2.x; the "08" suffix of the topic name picks the generation.
            props.setProperty("auto.offset.reset", topic.endsWith("08") ? "smallest" : "earliest");
            consumer.setProps(props);
            consumer.setShutdownWithCommitOffset(true);
            consumer.setMessageHandler(new KafkaMessageHandler() {
                @Override
                public void onMessage(KafkaMsgExt msg, AckService ackService) {
                    System.out.printf("received from %s: id=%s partition=%d offset=%d headers=%s message=%s%n",
                            msg.getTopic(), msg.getMessageId(), msg.getPartition(), msg.getOffset(), msg.getHeaders(), msg.getMessage());
                    // Counts every message handled, from either topic.
                    received.countDown();
                }
            });
            consumer.doInit();
            consumer.start();
        }

        DefKafkaProducerWrapper producer = new DefKafkaProducerWrapper();
        producer.setAuthInfo(authInfo);
        // The producer gets both topics up front; each message names its topic when sent.
        producer.setTopics(new HashSet<String>(Arrays.asList(topics)));
        producer.setProps(new Properties());
        producer.doInit();
        for (String topic : topics) {
            for (int i = 1; i <= 3; i++) {
                // Partition keys key-1 to key-3 and an "order" header of 1 to 3 make each message
                // recognisable in the consumer's printout.
                KafkaMsg msg = KafkaMsg.create().topic(topic).message("hello " + i + " from the DMG SDK")
                        .partitionKey("key-" + i).header("order", String.valueOf(i)).build();
                // send returns the message id, which the consumer prints again on arrival.
                System.out.printf("sent to %s: id=%s%n", topic, producer.send(msg));
            }
        }

        // false after 60 seconds with fewer than six messages handled, which gives exit status 1.
        boolean all = received.await(60, TimeUnit.SECONDS);
        System.out.println(all ? "all messages received on both generations" : "timed out waiting for messages");
        // 退出时SDK的shutdown hook先关闭消费者，再关闭生产者
        System.exit(all ? 0 : 1);
    }
}
