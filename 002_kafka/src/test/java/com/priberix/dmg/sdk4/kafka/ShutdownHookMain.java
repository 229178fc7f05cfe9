/*
 * Runs in a child JVM for ShutdownHookTest. It starts a producer and a consumer on the t20 topic
 * and waits until one message is delivered. It then prints READY and returns from main while the
 * consumer keeps running.
 */
package com.priberix.dmg.sdk4.kafka;

import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;

/** Run by ShutdownHookTest in a child JVM: a producer and a running consumer, then main returns. */
public final class ShutdownHookMain {
    /**
     * ShutdownHookTest polls the child's output for exactly this text.
     */
    public static final String READY = "shutdown-hook-main returned";

    private ShutdownHookMain() {
    }

    public static void main(String[] args) throws Exception {
        String topic = TestEnv.topic("t20");
        DefKafkaProducerWrapper producer = TestEnv.producer(topic);
        BlockingQueue<KafkaMsgExt> received = TestEnv.queue();
        CoreKafkaConsumerImpl consumer = TestEnv.consumer(topic, "group_test", new Properties(), received);
        consumer.doInit();
        consumer.start();
        producer.send(topic, "before exit");
        // Waiting for the message ensures the consumer is running before READY is printed.
        TestEnv.take(received, 1);
        System.out.println(READY);
    }
}
