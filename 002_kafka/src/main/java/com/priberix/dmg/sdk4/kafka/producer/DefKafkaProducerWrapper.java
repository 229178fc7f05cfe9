/*
 * Routes Kafka sends by topic to inner producers built per broker version. doInit initialises the
 * shared runtime context and loads cluster and permission data. It then groups the requested
 * topics that have WRITE permission by each cluster's MQVersion and builds one inner producer per
 * non-empty group. Each inner producer gets a cloned copy of props, and the metric decorator wraps
 * the rate-limit decorator, which wraps the inner producer. Each send waits on this template's
 * state, finds the decorated producer for the topic in topicProducerMap, and delegates to it. A
 * topic missing from the map fails with DMGSendException, and doDestroy stops this client and then
 * destroys each inner producer.
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.client.ClientTemplate;
import com.priberix.dmg.sdk4.comm.client.ProducerClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.MQVersion;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.exception.DMGSendException;
import com.priberix.dmg.sdk4.comm.util.Preconditions;
import com.priberix.dmg.sdk4.comm.util.PropsUtil;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefKafkaProducerWrapper extends ProducerClientTemplate implements KafkaProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefKafkaProducerWrapper.class);

    /**
     * Maps each writable topic to its decorated producer; all topics of one version share the same
     * instance.
     */
    private volatile ConcurrentHashMap<String, KafkaProducer> topicProducerMap = new ConcurrentHashMap<>();
    /**
     * Holds the undecorated inner producers so doDestroy can reach them directly.
     */
    private List<ClientTemplate> innerProducers;

    @Override
    public void doInit() {
        Preconditions.checkNotNull(topics, "topics");
        Preconditions.checkNotNull(authInfo, "authInfo");

        initContext();
        initClusterInfo();
        initPermsCheck();

        // Builds the union of writable topics per version across all clusters; two clusters on the
        // same version fill one set and so share one inner producer.
        Map<MQVersion, Set<String>> versionTopicsMap = new HashMap<>(2);
        for (Cluster cluster : getClusterInfo()) {
            MQVersion version = cluster.getMqVersion();
            if (! versionTopicsMap.containsKey(version)) {
                versionTopicsMap.put(version, new HashSet<String>());
            }
            versionTopicsMap.get(version).addAll(listTopic(cluster));
        }

        innerProducers = new ArrayList<>();
        Iterator<Map.Entry<MQVersion, Set<String>>> itr = versionTopicsMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<MQVersion, Set<String>> entry = itr.next();
            Set<String> topicSet = entry.getValue();
            // Versions with no writable requested topic get no inner producer.
            if (topicSet.size() > 0) {
                KafkaProducer producer;

                switch (entry.getKey()) {
                    case K_V_0_8_2:
                        CoreKafka08ProducerImpl oldProducer = new CoreKafka08ProducerImpl();
                        oldProducer.setAuthInfo(authInfo);
                        oldProducer.setClusterCode(clusterCode);
                        oldProducer.setTopics(topicSet);
                        // Each inner producer gets its own copy, because CoreKafka20ProducerImpl
                        // writes serializers, defaults, bootstrap.servers and client.id into its
                        // props.
                        oldProducer.setProps(PropsUtil.clone(props));
                        oldProducer.doInit();
                        innerProducers.add(oldProducer);
                        producer = oldProducer;
                        LOGGER.info("init kafka producer version: {} ...", MQVersion.K_V_0_8_2);
                        break;
                    // Both 2.x versions use the same implementation, but they are separate map
                    // keys, so clusters on both versions produce two separate inner producers; the
                    // log always names K_V_2_3_0.
                    case K_V_2_0_0:
                    case K_V_2_3_0:
                        CoreKafka20ProducerImpl newProducer = new CoreKafka20ProducerImpl();
                        newProducer.setAuthInfo(authInfo);
                        newProducer.setClusterCode(clusterCode);
                        newProducer.setTopics(topicSet);
                        newProducer.setProps(PropsUtil.clone(props));
                        newProducer.doInit();
                        innerProducers.add(newProducer);
                        producer = newProducer;
                        LOGGER.info("init kafka producer version: {} ...", MQVersion.K_V_2_3_0);
                        break;
                    default:
                        throw new DMGException("unknown kafka version: " + entry.getKey().name());
                }

                producer = new KafkaProducerRateLimitDecorator(producer);
                producer = new KafkaProducerMetricDecorator(producer, clusterCode);

                // A topic writable under two versions ends up mapped to whichever version entry
                // the HashMap iteration reaches last.
                for (String topic : topicSet) {
                    topicProducerMap.put(topic, producer);
                }
            }
        }

        updateProduceTaskMap(this);
        super.startup();
    }

    /**
     * Calls init(authInfo) so the shared context exists before the inner producers' doInit reads
     * it with get().
     */
    private void initContext() {
        KafkaRuntimeContext.init(authInfo);
        dmgConfigs = KafkaRuntimeContext.get().getDmgConfigs();
        authService = KafkaRuntimeContext.get().getAuthService();
    }

    /**
     * Keeps only topics the caller asked for that this cluster grants WRITE on; other rights and
     * other topics are dropped.
     */
    private Set<String> listTopic(Cluster cluster) {
        Set<String> topicSet = new HashSet<>();
        for (Cluster.Permission perm : cluster.getPermissions().values()) {
            if (topics.contains(perm.getTopic()) && perm.getRight() == Right.WRITE) {
                topicSet.add(perm.getTopic());
            }
        }
        return topicSet;
    }

    /**
     * Destroys the raw inner producers, bypassing the decorators, after stopping this client.
     */
    @Override
    public void doDestroy() {
        super.stop();
        if (innerProducers != null) {
            for (ClientTemplate producer : innerProducers) {
                producer.doDestroy();
            }
        }
    }

    @Override
    public Set<String> getClientTopics() {
        return topics;
    }

    @Override
    public MQType getMqType() {
        return MQType.KAFKA;
    }

    @Override
    public Role getRole() {
        return Role.Producer;
    }

    /**
     * This wrapper never builds clients itself; they are built inside the inner producers.
     */
    @Override
    protected void createProducers(Set<Cluster> clusterSet) {
        throw new IllegalStateException("decorator class not support! ");
    }

    /**
     * The state check here comes before routing; the inner producer then runs its own state,
     * message and permission checks.
     */
    @Override
    public String send(String topic, String message) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        KafkaProducer wrapperProducer = getProducer(topic);
        return wrapperProducer.send(topic, message);
    }

    @Override
    public String send(String topic, String message, String partitionKey) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        KafkaProducer wrapperProducer = getProducer(topic);
        return wrapperProducer.send(topic, message, partitionKey);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        KafkaProducer wrapperProducer = getProducer(topic);
        return wrapperProducer.send(topic, message, partitionKey, messageId);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId, long vendorId) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        KafkaProducer wrapperProducer = getProducer(topic);
        return wrapperProducer.send(topic, message, partitionKey, messageId, vendorId);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId, long vendorId, String language, String localeZone) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        KafkaProducer wrapperProducer = getProducer(topic);
        return wrapperProducer.send(topic, message, partitionKey, messageId, vendorId, language, localeZone);
    }

    @Override
    public String send(KafkaMsg kafkaMsg) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        KafkaProducer wrapperProducer = getProducer(kafkaMsg.getTopic());
        return wrapperProducer.send(kafkaMsg);
    }

    /**
     * An empty list returns before routing; a non-empty batch is routed by its first topic, and
     * the inner producer rejects mixed topics.
     */
    @Override
    public List<String> send(List<KafkaMsg> messages) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        if (messages.isEmpty()) {
            return new ArrayList<String>();
        }
        KafkaProducer wrapperProducer = getProducer(messages.get(0).getTopic());
        return wrapperProducer.send(messages);
    }

    @Override
    public String sendAsync(KafkaMsg kafkaMsg, KafkaCallback callback) throws DMGSendException {
        super.checkStateAndWaitIfNeed();
        KafkaProducer wrapperProducer = getProducer(kafkaMsg.getTopic());
        return wrapperProducer.sendAsync(kafkaMsg, callback);
    }

    /**
     * No entry means the topic was not requested or no cluster granted WRITE on it.
     */
    private KafkaProducer getProducer(String topic) throws DMGSendException {
        KafkaProducer producer = topicProducerMap.get(topic);
        if (producer == null) {
            throw new DMGSendException(String.format("you don't have write permission for topic: %s.", topic));
        }
        return producer;
    }

    /**
     * Delegates to the template's restartSelf and logs the elapsed milliseconds.
     */
    @Override
    public void restart(){
        LOGGER.info("restart kafka producer ...");
        long startTime = System.currentTimeMillis();
        super.restartSelf();
        LOGGER.info("restart kafka producer successfully, cost:{} ms", System.currentTimeMillis() - startTime);
    }
}
