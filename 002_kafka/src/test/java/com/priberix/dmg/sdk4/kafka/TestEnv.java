package com.priberix.dmg.sdk4.kafka;

import com.priberix.dmg.sdk4.comm.auth.AuthInfo;
import com.priberix.dmg.sdk4.kafka.consumer.AckService;
import com.priberix.dmg.sdk4.kafka.consumer.CoreKafkaConsumerImpl;
import com.priberix.dmg.sdk4.kafka.consumer.KafkaMessageHandler;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;
import com.priberix.dmg.stubs.center.ControlCenterStub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test environment: the control center stand-in on a free port with center-test.json, whose topics carry this
 * JVM's run id (each test class runs in a JVM of its own), and the local broker at 127.0.0.1:9092.
 */
public final class TestEnv {
    public static final String SECRET_KEY = "test-secret-key";
    /**
     * The first 8 characters of a random UUID, unique per JVM, keep each run's topics and group
     * commits apart from other runs.
     */
    public static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static ControlCenterStub center;

    private TestEnv() {
    }

    /** Starts the stand-in once and returns the test app's AuthInfo; call before the SDK reads its configs. */
    public static synchronized AuthInfo authInfo() throws Exception {
        if (center == null) {
            // These properties must be set before the SDK reads its configs, or it sees another
            // project and app.
            System.setProperty("com.priberix.project", "test");
            System.setProperty("com.priberix.app", "test-app");
            try (InputStream in = TestEnv.class.getResourceAsStream("/center-test.json")) {
                String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                center = ControlCenterStub.start(0, config.replace("${run}", RUN));
            }
        }
        return new AuthInfo(SECRET_KEY, "127.0.0.1:" + center.getPort());
    }

    public static ControlCenterStub center() {
        return center;
    }

    /** A topic of center-test.json: name + "_" + run id. */
    public static String topic(String name) {
        return name + "_" + RUN;
    }

    public static DefKafkaProducerWrapper producer(String... topics) throws Exception {
        DefKafkaProducerWrapper producer = new DefKafkaProducerWrapper();
        producer.setAuthInfo(authInfo());
        producer.setTopics(new HashSet<String>(Arrays.asList(topics)));
        producer.setProps(new Properties());
        producer.doInit();
        return producer;
    }

    /** A consumer from the earliest offset ("smallest" must be given in props for a 0.8.2 topic) whose handler queues each message. */
    public static CoreKafkaConsumerImpl consumer(String topic, String group, Properties props,
                                                 final BlockingQueue<KafkaMsgExt> received) throws Exception {
        return consumer(topic, group, props, new KafkaMessageHandler() {
            @Override
            public void onMessage(KafkaMsgExt msgVo, AckService ackService) {
                received.add(msgVo);
            }
        });
    }

    public static CoreKafkaConsumerImpl consumer(String topic, String group, Properties props,
                                                 KafkaMessageHandler handler) throws Exception {
        CoreKafkaConsumerImpl consumer = new CoreKafkaConsumerImpl();
        consumer.setAuthInfo(authInfo());
        consumer.setTopic(topic);
        consumer.setGroup(group);
        Properties all = new Properties();
        // earliest is set first and putAll runs after it, so a caller's props override it, for
        // example "smallest" for a 0.8.2 topic.
        all.setProperty("auto.offset.reset", "earliest");
        all.putAll(props);
        consumer.setProps(all);
        consumer.setMessageHandler(handler);
        return consumer;
    }

    /** Takes n messages, each within 30 s, or fails with what arrived. */
    public static List<KafkaMsgExt> take(BlockingQueue<KafkaMsgExt> queue, int n) throws InterruptedException {
        List<KafkaMsgExt> msgs = new ArrayList<KafkaMsgExt>();
        while (msgs.size() < n) {
            // Each poll waits up to 30 s, so taking n messages may take up to n × 30 s in all.
            KafkaMsgExt msg = queue.poll(30, TimeUnit.SECONDS);
            if (msg == null) {
                // The error names what did arrive, for example "got 1 of 2 messages: [...]".
                throw new AssertionError("got " + msgs.size() + " of " + n + " messages: " + msgs);
            }
            msgs.add(msg);
        }
        return msgs;
    }

    public static BlockingQueue<KafkaMsgExt> queue() {
        return new LinkedBlockingQueue<KafkaMsgExt>();
    }
}
