/*
 * A minimal subclass implements the abstract members of SimpleConsumerTemplate. Its start calls
 * initPartitionMetaMap, and partitions exposes the inherited partitionMateMap. The test checks
 * that doInit followed by start loads the single partition of a topic that exists. It also checks
 * that doInit throws a DMGException mentioning read permission for the writeonly topic.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.kafka.TestEnv;
import com.priberix.dmg.sdk4.kafka.consumer.simple.SimpleConsumerTemplate;
import com.priberix.dmg.sdk4.kafka.producer.DefKafkaProducerWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.PartitionInfo;

import org.junit.Test;

/** A minimal application subclass of the deprecated SimpleConsumerTemplate. */
public class SimpleConsumerTemplateTest {

    /**
     * Suppresses the deprecation warning from extending SimpleConsumerTemplate.
     */
    @SuppressWarnings("deprecation")
    static class AppConsumer extends SimpleConsumerTemplate {
        private final String topic;

        AppConsumer(String topic) throws Exception {
            this.topic = topic;
            setAuthInfo(TestEnv.authInfo());
        }

        @Override
        public String getTopic() {
            return topic;
        }

        /** What an application's start does first: load the topic's partitions from the cluster found. */
        @Override
        public void start() {
            // Reads the inherited cluster field, so start must be called after doInit.
            initPartitionMetaMap(cluster.getBrokers(), topic);
        }

        @Override
        public void close() {
        }

        @Override
        public void restart() {
        }

        @Override
        public List<Cluster.Permission> getPerms() {
            return Collections.emptyList();
        }

        Map<Integer, PartitionInfo> partitions() {
            // Returns the inherited map itself rather than a copy, for the test to inspect.
            return partitionMateMap;
        }
    }

    @Test
    public void doInitFindsClusterAndPartitionsAreLoaded() throws Exception {
        String topic = TestEnv.topic("t20");
        DefKafkaProducerWrapper producer = TestEnv.producer(topic);
        // Sending one message makes the topic exist on the broker before its partitions are read.
        producer.send(topic, "make the topic exist");
        producer.doDestroy();

        AppConsumer app = new AppConsumer(topic);
        app.doInit();
        app.start();
        // The topic has exactly one partition, so the map must hold key 0 and nothing else.
        assertEquals(Collections.singleton(0), app.partitions().keySet());
        assertEquals(topic, app.partitions().get(0).topic());
        app.doDestroy();

        try {
            // The writeonly topic is refused in doInit itself, before start is reached.
            new AppConsumer(TestEnv.topic("writeonly")).doInit();
            fail("topic without read permission accepted");
        } catch (DMGException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("read permission"));
        }
    }
}
