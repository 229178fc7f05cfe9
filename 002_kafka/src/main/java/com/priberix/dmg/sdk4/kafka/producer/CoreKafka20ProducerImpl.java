/*
 * Sends Kafka messages for a fixed, non-empty set of topics through one underlying client per
 * cluster, kept in clusterProducerMap. doInit checks its inputs, loads the shared runtime context,
 * runs the template's cluster, permission and producer steps with defaults filled into props, then
 * registers itself. Every send path follows the same order: wait on the template state, validate
 * the message (assigning an id when it has none), check the send permission, and pick the cluster
 * client. It then rewrites the topic, attaches tags, chooses a partition and converts the message
 * to a ProducerRecord. Single sends block on the returned future, batch sends wait on one shared
 * latch, and sendAsync reports through a KafkaCallback.
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.dmg.kafka.clients.producer.Callback;
import com.priberix.dmg.kafka.clients.producer.ProducerRecord;
import com.priberix.dmg.kafka.clients.producer.RecordMetadata;
import com.priberix.dmg.kafka.common.PartitionInfo;
import com.priberix.dmg.kafka.common.utils.Utils;
import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.Tuple;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.client.ProducerClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.exception.DMGSendException;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.dmg.sdk4.comm.util.Preconditions;
import com.priberix.dmg.sdk4.comm.util.PropsUtil;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgParse;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgParsePlainImpl;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreKafka20ProducerImpl extends ProducerClientTemplate implements KafkaProducer {

    /**
     * The logger is created under the KafkaProducer interface name, so this class's output appears
     * under that name rather than its own.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProducer.class);

    /**
     * Written by createProducers, read by pickProducer0, and emptied and closed by doDestroy; the
     * ConcurrentHashMap lets sends read it while entries are added.
     */
    private volatile ConcurrentHashMap<Cluster, com.priberix.dmg.kafka.clients.producer.KafkaProducer> clusterProducerMap = new ConcurrentHashMap<>();
    //消息多样化解析类
    private volatile KafkaMsgParse kafkaMsgParse;

    /**
     * initContext runs first so dmgConfigs and authService are set before the template steps that
     * follow, and setUpProperties fills props before initProducer.
     */
    @Override
    public void doInit() {
        // Topics must be non-null and non-empty; doDestroy later logs the first topic.
        Preconditions.checkNotNull(super.getTopics(), "topics");
        Preconditions.checkArgument(super.getTopics().size() != 0, "topics can not be null");
        Preconditions.checkNotNull(authInfo, "authInfo");

        initContext();
        initClusterInfo();
        startTaskWhenOfflineGroup();
        initPermsCheck();
        setUpProperties();
        initProducer();
        KafkaRuntimeContext.regist(this);
        super.startup();
    }

    /**
     * Takes config and auth service from a context that must already exist, since it uses get()
     * and not init(); the plain parser turns KafkaMsg into ProducerRecord in parseMsg.
     */
    private void initContext() {
        dmgConfigs = KafkaRuntimeContext.get().getDmgConfigs();
        authService = KafkaRuntimeContext.get().getAuthService();
        //初始化消息多元化解析类
        kafkaMsgParse = new KafkaMsgParsePlainImpl();
    }

    /**
     * Clusters that already have a client are skipped, so calling this again with overlapping sets
     * keeps the existing clients; a null result from createProducer is not stored.
     */
    @Override
    protected void createProducers(Set<Cluster> clusterSet) {
        for (Cluster cluster : clusterSet) {
            if (clusterProducerMap.containsKey(cluster)) {
                continue;
            }
            com.priberix.dmg.kafka.clients.producer.KafkaProducer producer = createProducer(cluster);
            if (producer != null) {
                clusterProducerMap.put(cluster, producer);
            }
        }
    }

    /**
     * The template is stopped before clients are closed; each entry is removed before close, and
     * the map's weakly consistent key iterator tolerates that removal during the loop.
     */
    @Override
    public void doDestroy() {
        super.stop();

        for (Cluster key : clusterProducerMap.keySet()) {
            com.priberix.dmg.kafka.clients.producer.KafkaProducer producer = clusterProducerMap.remove(key);
            producer.close();
        }
        LOGGER.info("{} stop kfk producer!", super.getTopics().toArray()[0]);
        KafkaRuntimeContext.unregist(this);
    }

    @Override
    public Set<String> getClientTopics() {
        return getTopics();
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
     * Each convenience overload only builds a KafkaMsg from its arguments and hands it to
     * send(KafkaMsg), so all validation and id assignment happen there.
     */
    @Override
    public String send(String topic, String message) throws DMGSendException {
        KafkaMsg msgVo = KafkaMsg.create().topic(topic).message(message).build();
        return send(msgVo);
    }

    @Override
    public String send(String topic, String message, String partitionKey) throws DMGSendException {
        KafkaMsg msgVo = KafkaMsg.create()
                .topic(topic).message(message).partitionKey(partitionKey).build();
        return send(msgVo);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId) throws DMGSendException {
        KafkaMsg msgVo = KafkaMsg.create()
                .topic(topic).message(message).partitionKey(partitionKey).messageId(messageId).build();
        return send(msgVo);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId, long vendorId) throws DMGSendException {
        KafkaMsg msgVo = KafkaMsg.create()
                .topic(topic).message(message).partitionKey(partitionKey).messageId(messageId).vendorId(vendorId).build();
        return send(msgVo);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId, long vendorId, String language, String localeZone) throws DMGSendException {
        KafkaMsg msgVo = KafkaMsg.create().topic(topic).message(message).partitionKey(partitionKey).messageId(messageId)
                .vendorId(vendorId).language(language).localeZone(localeZone).build();
        return send(msgVo);
    }

    /**
     * Blocking single send: the producer is picked only after the message and permission checks
     * pass, and the returned id is the caller's id or the generated one.
     */
    @Override
    public String send(KafkaMsg msgVo) throws DMGSendException {
        checkStateAndWaitIfNeed();
        checkMessage(msgVo);
        sendPermsCheck(msgVo.getTopic());
        Tuple<String, com.priberix.dmg.kafka.clients.producer.KafkaProducer> producerTuple = pickProducer(msgVo.getTopic());
        return sendSync(msgVo, producerTuple);
    }

    /**
     * Batch send with one topic: an empty list returns at once without a permission check, and a
     * mixed-topic batch fails before any record is sent.
     */
    @Override
    public List<String> send(List<KafkaMsg> messages) throws DMGSendException {
        checkStateAndWaitIfNeed();
        if (messages.isEmpty()) {
            return new CopyOnWriteArrayList<String>();
        }

        // The first message's topic decides both the permission check and the producer for the
        // whole batch.
        String topic = messages.get(0).getTopic();
        sendPermsCheck(topic);

        for(KafkaMsg msgVo : messages){
            checkMessage(msgVo);
            checkSameTopic(topic, msgVo);
        }

        // One count per message; each callback counts down once, whether it succeeded or failed.
        final CountDownLatch latch = new CountDownLatch(messages.size());
        // Collects only successful ids, in callback completion order rather than input order, so
        // the list is safe to append from the client's callback thread.
        final CopyOnWriteArrayList<String> messageIds = new CopyOnWriteArrayList<>();
        Tuple<String, com.priberix.dmg.kafka.clients.producer.KafkaProducer> producerTuple = pickProducer(topic);
        com.priberix.dmg.kafka.clients.producer.KafkaProducer producer = producerTuple.getValue();
        try {
            for (final KafkaMsg msgVo : messages) {
                handleMsgTopicBeforeSend(msgVo, producerTuple.getKey());
                attachTags(msgVo);
                ProducerRecord pr = parseMsg(msgVo, producer);
                producer.send(pr, new Callback() {
                    @Override
                    public void onCompletion(RecordMetadata metadata, Exception exception) {
                        if (exception != null) {
                            LOGGER.error("kafka sendAsync error! missing message:{}, error:", msgVo.toString(), exception);
                        } else {
                            // A failed record is only logged here; its id is left out, and the
                            // size check below turns that into an exception.
                            messageIds.add(msgVo.getMessageId());
                        }
                        latch.countDown();
                    }
                });
            }
        }catch (Exception e){
            throw new DMGSendException(e);
        }

        try {
            // Waits with no timeout until every callback has run. Example: 5 messages with 1
            // failure end with 4 ids, so 4 != 5 and the call throws "succ nums: 4, total nums: 5".
            latch.await();
            if(messageIds.size() != messages.size()){
                throw new DMGSendException(String.format("send over,  but has fails. succ nums: %s, total nums: %s.", messageIds.size(), messages.size()));
            }
            return messageIds;
        } catch (InterruptedException ex) {
            throw new DMGSendException("kafka send batch count down latch has been interrupted, send result unknown!");
        }
    }

    /**
     * Returns the message id as soon as the record is handed to the client; the outcome arrives
     * later through the callback.
     */
    @Override
    public String sendAsync(KafkaMsg msgVo, final KafkaCallback callback) throws DMGSendException {
        checkStateAndWaitIfNeed();
        checkMessage(msgVo);
        sendPermsCheck(msgVo.getTopic());
        Tuple<String, com.priberix.dmg.kafka.clients.producer.KafkaProducer> producerTuple = pickProducer(msgVo.getTopic());
        com.priberix.dmg.kafka.clients.producer.KafkaProducer producer = producerTuple.getValue();
        ProducerRecord pr = null;
        try {
            handleMsgTopicBeforeSend(msgVo, producerTuple.getKey());
            attachTags(msgVo);
            pr = parseMsg(msgVo, producer);
            // errorCall and succCall update the callback's counters before calling the user's
            // onError or onSucc.
            producer.send(pr, new Callback() {
                @Override
                public void onCompletion(RecordMetadata metadata, Exception exception) {
                    if (exception != null) {
                        callback.errorCall(exception);
                    } else {
                        callback.succCall(msgVo);
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while preparing or handing off the record land here; failures
            // after hand-off go to errorCall instead.
            LOGGER.error(String.format("kafka async send message error! missing message: %s", msgVo.toString()), e);
            throw new DMGSendException(e.getMessage());
        }
        return msgVo.getMessageId();
    }

    /**************************************************************************************
     ***************************** Private Driven Implements **************************
     **************************************************************************************/

    private String sendSync(KafkaMsg msgVo, Tuple<String, com.priberix.dmg.kafka.clients.producer.KafkaProducer> producerTuple) throws DMGSendException {
        com.priberix.dmg.kafka.clients.producer.KafkaProducer producer = producerTuple.getValue();
        try {
            handleMsgTopicBeforeSend(msgVo, producerTuple.getKey());
            attachTags(msgVo);
            ProducerRecord pr = parseMsg(msgVo, producer);
            Future<RecordMetadata> f = producer.send(pr);
            f.get();
        } catch (InterruptedException e) {
            LOGGER.error("kafka send message interrupted, send result can not be confirmed! missing message: {}", msgVo.toString());
            throw new DMGSendException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(String.format("kafka send message error! missing message: %s", msgVo.toString()), e);
            throw new DMGSendException(e.getMessage());
        }

        return msgVo.getMessageId();
    }

    @Override
    public com.priberix.dmg.kafka.clients.producer.KafkaProducer pickProducer0(Cluster cluster) {
        return clusterProducerMap.get(cluster);
    }

    /**
     * The topic must be non-blank and the body non-null, though an empty body passes. A blank id
     * is replaced in place by a 32-character UUID without dashes, so the caller's KafkaMsg carries
     * the id that send returns.
     */
    private void checkMessage(KafkaMsg msg) {
        if (msg.getTopic() == null || "".equals(msg.getTopic().trim())) {
            throw new IllegalArgumentException("kafka message.topic can not be null!");
        }

        if (msg.getMessage() == null) {
            throw new IllegalArgumentException("kafka message.message can not be null!");
        }

        if (msg.getMessageId() == null || "".equals(msg.getMessageId().trim())) {
            msg.setMessageId(UUID.randomUUID().toString().replaceAll("-", ""));
        }

        if(msg.getHeaders() != null){
            DmgUtil.checkIllegalKV(msg.getHeaders());
        }
    }

    /**
     * Exact string match; topics differing only in case or surrounding spaces are rejected.
     */
    private void checkSameTopic(String topic, KafkaMsg msgVo) throws DMGSendException {
        if(!topic.equals(msgVo.getTopic())){
            throw new DMGSendException(String.format("send batch have to keep topics consistence! %s != %s", topic, msgVo.getTopic()));
        }
    }

    /**
     * props is shared, so each call overwrites bootstrap.servers and client.id with this cluster's
     * values before the client is built.
     */
    private com.priberix.dmg.kafka.clients.producer.KafkaProducer createProducer(Cluster cluster) {
        if (clusterProducerMap.containsKey(cluster)) {
            return null;
        }

        props.setProperty("bootstrap.servers", cluster.getBrokers());
        props.setProperty("client.id", genProducerInstanceId(cluster));
        //元数据刷新配置
        props.setProperty("metadata.max.age.ms", String.valueOf(60000));

        return new com.priberix.dmg.kafka.clients.producer.KafkaProducer(props);
    }

    /**
     * Creates props when none were given, forces the serializers, then applies defaults. Example:
     * a missing "acks" becomes "all", and a supplied " 1 " is trimmed to "1".
     */
    private void setUpProperties() {
        if(props == null){
            props = new Properties();
        }

        printStartInfo();
        PropsUtil.printProps(props);

        checkSerializer();
        fillEmptyPropWithDefVal(props, "acks", "all");
        fillEmptyPropWithDefVal(props, "compression.type", "none");
        fillEmptyPropWithDefVal(props, "retries", "3");
        fillEmptyPropWithDefVal(props, "timeout.ms", "10000");
        fillEmptyPropWithDefVal(props, "reconnect.backoff.ms", "50");
        fillEmptyPropWithDefVal(props, "retry.backoff.ms", "200");
        fillEmptyPropWithDefVal(props, "batch.size", "10000");
        fillEmptyPropWithDefVal(props, "linger.ms", "1");
        fillEmptyPropWithDefVal(props, "max.request.size", "2097150");
    }

    private String genProducerClientId(){
        StringBuilder builder = new StringBuilder(Constants.DEF_CLIENT_ID_VAL).append("@");
        for (String topic : getTopics()) {
            builder.append(topic).append("@");
        }
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    /**
     * Any serializer whose class name lacks the com.priberix.dmg prefix is replaced, so keys go
     * through StringSerializer and values through ByteArraySerializer; a set value is cast to
     * String.
     */
    private void checkSerializer(){
        Object serializer = props.get("key.serializer");
        if(serializer == null || !((String)serializer).startsWith("com.priberix.dmg")){
            props.put("key.serializer", "com.priberix.dmg.kafka.common.serialization.StringSerializer");
        }

        serializer = props.get("value.serializer");
        if(serializer == null || !((String)serializer).startsWith("com.priberix.dmg")){
            props.put("value.serializer", "com.priberix.dmg.kafka.common.serialization.ByteArraySerializer");
        }
    }

    /**
     * Every key is written back, so even user-supplied values are stored trimmed; the value must
     * be a String for the cast.
     */
    private void fillEmptyPropWithDefVal(Properties props, String pname, String defVal){
        Object originVal = props.get(pname);
        String realVal = originVal == null ? defVal : ((String)originVal).trim();
        props.put(pname, realVal);
    }

    /**
     * Starts at a random int so round-robin begins at a different partition per instance; once
     * incrementing passes Integer.MAX_VALUE the value goes negative, which Utils.abs keeps
     * non-negative.
     */
    private final AtomicInteger counter = new AtomicInteger(new Random().nextInt());

    // 发送消息参数转换
    private ProducerRecord parseMsg(KafkaMsg msgVo, com.priberix.dmg.kafka.clients.producer.KafkaProducer producer) throws Exception {
        String partitionKey = msgVo.getKey();
        int partition = partitionForMessage(msgVo.getTopic(), partitionKey, producer);
        return (ProducerRecord) kafkaMsgParse.sendParse(msgVo,partition,ProducerRecord.class);
    }

    /**
     * Partition count comes from the client's metadata for the topic, and the counter advances on
     * every call, even keyed ones. With no key the choice is round-robin: counter 7 and 3
     * partitions give 7 % 3 = 1, then 8 % 3 = 2.
     */
    private int partitionForMessage(String topic, String partitionKey, com.priberix.dmg.kafka.clients.producer.KafkaProducer producer) {

        List<PartitionInfo> partitions = producer.partitionsFor(topic);
        int numPartitions = partitions.size();
        //获取自增数值
        int nextValue = counter.getAndIncrement();
        if (partitionKey == null) {
            if (partitions.size() > 0) {
                // If key is null, take the partitions in turn.
                return Utils.abs(nextValue) % partitions.size();
            }
            // If key is null and topic has no partitions.
            return Utils.abs(nextValue) % numPartitions;
        } else {
            // If key is not null, calculate partition.
            try {
                // The same key always maps to the same partition while the topic's partition count
                // stays the same.
                return Utils.abs(Utils.murmur2(partitionKey.getBytes("UTF-8"))) % numPartitions;
            } catch (UnsupportedEncodingException e) {
                return Utils.abs(nextValue) % numPartitions;
            }
        }
    }

    @Override
    public void restart(){
        throw new IllegalStateException("kafka inner-producer do not support restart, because it's meaningless!");
    }
}
