package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.kafka.TestEnv;

import java.util.Properties;

import org.junit.Test;

/** The restart of all consumers ends even when a consumer's restart fails (here: the control center is gone). */
public class RestartAllTest {

    /**
     * A hang of restartAll fails the test after 60 s.
     */
    @Test(timeout = 60000)
    public void restartAllEndsWhenARestartFails() throws Exception {
        CoreKafkaConsumerImpl consumer = TestEnv.consumer(TestEnv.topic("t20"), "group_test", new Properties(), TestEnv.queue());
        consumer.doInit();
        consumer.start();
        TestEnv.center().stop();
        ConsumerClientTemplate.restartAll();
    }
}
