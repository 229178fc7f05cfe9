/*
 * Base for a consumer client tied to one topic that the subclass supplies. doInit first sets up
 * the shared Kafka runtime context with authInfo, then takes configs and the auth service from it.
 * It then looks up cluster info for the topic, stops if none comes back, and registers the
 * instance. doDestroy closes the client and then unregisters it. Separately, initPartitionMetaMap
 * fills a map from partition number to metadata by asking a short-lived producer for the topic's
 * partitions.
 */
package com.priberix.dmg.sdk4.kafka.consumer.simple;

import com.priberix.dmg.sdk4.comm.DMGConsumer;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.client.ClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.PartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class SimpleConsumerTemplate extends ClientTemplate implements DMGConsumer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleConsumerTemplate.class);
    protected Cluster cluster;
    /**
     * Keyed by partition number. Entries are only put here, never removed, so a second
     * initPartitionMetaMap call overwrites partitions that still exist and keeps any others.
     */
    protected ConcurrentHashMap<Integer, PartitionInfo> partitionMateMap = new ConcurrentHashMap<>();

    /**
     * The order matters: the context must be set up with authInfo before its configs and auth
     * service are read, and both must be set before getClusterInfo runs. Registration comes last,
     * so a failed permission check leaves nothing registered.
     */
    public void doInit() {
        KafkaRuntimeContext.init(authInfo);
        this.dmgConfigs = KafkaRuntimeContext.get().getDmgConfigs();
        this.authService = KafkaRuntimeContext.get().getAuthService();
        this.cluster = getClusterInfo(getTopic());
        checkPermission();
        KafkaRuntimeContext.regist(this);
    }

    private void checkPermission() {
        // A null cluster from the lookup is treated as no read permission; the secret key is
        // masked in the message.
        if (cluster == null)
            throw new DMGException(String.format("you don't have read permission for topic %s, secretKey: %s", getTopic(), "******"));
    }

    @Override
    public void doDestroy() {
        // close runs before unregistering, so a close that throws leaves the instance registered.
        this.close();
        KafkaRuntimeContext.unregist(this);
    }

    public Set<String> getClientTopics() {
        Set<String> topics = new HashSet<>();
        topics.add(getTopic());
        return topics;
    }

    public MQType getMqType() {
        return MQType.KAFKA;
    }

    public Role getRole() {
        return Role.Producer;
    }

    public abstract void start();

    public abstract String getTopic();

    public abstract void close();

    /**
     * The producer here is used only to read metadata and nothing is sent. Byte-array key and
     * string value serializers are still set because KafkaProducer needs them to be built.
     */
    public void initPartitionMetaMap(String brokers, String topic) {
        Properties configProperties = new Properties();
        configProperties.put("bootstrap.servers", brokers);
        configProperties.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        configProperties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");

        Producer producer = null;
        try {
            producer = new KafkaProducer(configProperties);
            List<PartitionInfo> partitionInfoList = producer.partitionsFor(topic);
            // An empty partition list is rejected with DMGException; the finally block still
            // closes the producer.
            if (partitionInfoList.size() == 0) {
                throw new DMGException("get partition list is null!");
            }
            for (PartitionInfo pinfo : partitionInfoList) {
                partitionMateMap.put(pinfo.partition(), pinfo);
            }
        } finally {
            if (producer != null) {
                producer.close();
            }
        }
    }
}
