/*
 * Sends messages to Kafka for the SDK's producer role, keeping one native Kafka producer per
 * cluster in a shared concurrent map. doInit loads the shared runtime context, cluster info,
 * permissions and producer properties, builds the producers, then registers with the runtime
 * context and starts the template; doDestroy stops the template and closes every producer. Each
 * send path checks client state, validates the message, checks send permission for its topic, lets
 * the template pick a cluster and producer, tags the message, chooses a partition itself and
 * converts the message to a ProducerRecord. Sends can block on one record, wait on a batch through
 * a latch, or hand results to a caller's callback.
 */
package com.priberix.dmg.sdk4.kafka.producer;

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

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreKafka08ProducerImpl extends ProducerClientTemplate implements KafkaProducer {

	private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProducer.class);

	/**
	 * Filled by createProducers, read by pickProducer0 and emptied by doDestroy; at most one
	 * producer per cluster is kept.
	 */
	private volatile ConcurrentHashMap<Cluster,org.apache.kafka.clients.producer.KafkaProducer> clusterProducerMap = new ConcurrentHashMap<Cluster, org.apache.kafka.clients.producer.KafkaProducer>();

	/**
	 * Set in initContext and used by parseMsg to turn a KafkaMsg plus its chosen partition into a
	 * ProducerRecord.
	 */
	private volatile KafkaMsgParse kafkaMsgParse;
	
	/**
	 * The order matters: the context must supply dmgConfigs and authService before the cluster and
	 * permission steps, and setUpProperties must fill props before initProducer builds producers
	 * from them.
	 */
	public void doInit() {
		Preconditions.checkNotNull(super.getTopics(), "topics");
		Preconditions.checkArgument(super.getTopics().size() != 0, "topics can not be null");
		Preconditions.checkNotNull(authInfo,"authInfo");
		
		this.initContext();
		
		this.initClusterInfo();
		
		this.startTaskWhenOfflineGroup();

		this.initPermsCheck();

		this.setUpProperties();

		this.initProducer();

		KafkaRuntimeContext.regist(this);
		
		super.startup();
	}

	/**
	 * Takes the configuration and auth service from the process-wide runtime context and uses the
	 * plain message parser.
	 */
	private void initContext() {
		this.dmgConfigs = KafkaRuntimeContext.get().getDmgConfigs();
		
		this.authService = KafkaRuntimeContext.get().getAuthService();
		
		this.kafkaMsgParse = new KafkaMsgParsePlainImpl();
	}

	/**
	 * Clusters that already have a producer are skipped, so calling this again with an overlapping
	 * set opens no duplicate connections; a null from createProducer is not stored.
	 */
	protected void createProducers(Set<Cluster> clusterSet) {
		for (Cluster cluster : clusterSet) {
			if (this.clusterProducerMap.containsKey(cluster)) { // 连接此集群已经存在了
				continue;
			}
			org.apache.kafka.clients.producer.KafkaProducer producer = this.createProducer(cluster);
			if (producer != null) {
				this.clusterProducerMap.put(cluster, producer);	
			}
		}
		
	}

	@Override
	public void doDestroy() {
		// The template is stopped first, then each entry is removed from the map before its
		// producer is closed.
		super.stop();
		for (Cluster key : clusterProducerMap.keySet()) {
			org.apache.kafka.clients.producer.KafkaProducer producer = clusterProducerMap.remove(key);
			producer.close();
		}
		LOGGER.info("{} stop kfk producer!", super.getTopics().toArray()[0]);
		KafkaRuntimeContext.unregist(this);
	}

	public Set<String> getClientTopics() {
		return this.getTopics();
	}

	public MQType getMqType() {
		return MQType.KAFKA;
	}

	public Role getRole() {
		return Role.Producer;
	}

	@Override
	public String send(String topic, String message) throws DMGSendException {
		// Each convenience overload only builds a KafkaMsg and delegates to send(KafkaMsg), so all
		// sends go through the same checks.
		KafkaMsg msgVo = KafkaMsg.create().topic(topic).message(message).build();
		return this.send(msgVo);
	}

	@Override
	public String send(String topic, String message, String partitionKey) throws DMGSendException {
		KafkaMsg msgVo = KafkaMsg.create().topic(topic).message(message).partitionKey(partitionKey).build();
		return this.send(msgVo);
	}

	@Override
	public String send(String topic, String message, String partitionKey, String messageId) throws DMGSendException {
		KafkaMsg msgVo = KafkaMsg.create().topic(topic).message(message).partitionKey(partitionKey).messageId(messageId).build();
		return this.send(msgVo);
	}


	@Override
	public String send(String topic, String message, String partitionKey, String messageId, long vendorId) throws DMGSendException {
		KafkaMsg msgVo = KafkaMsg.create().topic(topic).message(message).partitionKey(partitionKey).messageId(messageId).vendorId(vendorId).build();
		return this.send(msgVo);
	}


	@Override
	public String send(String topic, String message, String partitionKey, String messageId, long vendorId, String language, String localeZone) throws DMGSendException {
		KafkaMsg msgVo = KafkaMsg.create().topic(topic).message(message).partitionKey(partitionKey).messageId(messageId).vendorId(vendorId).language(language).localeZone(localeZone).build();
		return this.send(msgVo);
	}

	@Override
	public String send(KafkaMsg msgVo) throws DMGSendException {
		this.checkStateAndWaitIfNeed();
		this.checkMessage(msgVo);
		this.sendPermsCheck(msgVo.getTopic());
		// The tuple's key is passed to handleMsgTopicBeforeSend for tagging, and its value is the
		// native producer used for the send.
		Tuple<String,org.apache.kafka.clients.producer.KafkaProducer> producerTuple = this.pickProducer(msgVo.getTopic());
		return this.sendSync(msgVo, producerTuple);
	}

	@Override
	public List<String> send(List<KafkaMsg> messages) throws DMGSendException {	
		this.checkStateAndWaitIfNeed();
		// An empty batch returns an empty list at once, with no permission check and no producer
		// lookup.
		if (messages.isEmpty()) {
			return new CopyOnWriteArrayList<String>();
		}
		
		// Permission is checked once, for the first topic; the loop below rejects any message
		// whose topic differs, so that one check covers the whole batch, and every message is
		// validated before any is sent.
		String topic = messages.get(0).getTopic(); // 校验权限用
		this.sendPermsCheck(topic);
		
		for (KafkaMsg msgVo : messages) {
			this.checkMessage(msgVo);
			this.checkSameTopic(topic, msgVo);
		}
		
		// Both branches of the callback count down, so await returns only after every handed-off
		// record has completed, whether it succeeded or failed.
		final CountDownLatch latch = new CountDownLatch(messages.size());
		final CopyOnWriteArrayList<String> messageIds = new CopyOnWriteArrayList<String>();

		Tuple<String,org.apache.kafka.clients.producer.KafkaProducer> producerTuple = this.pickProducer(topic);
		org.apache.kafka.clients.producer.KafkaProducer producer = producerTuple.getValue();
		try {
			for (final KafkaMsg msgVo : messages) {
				this.handleMsgTopicBeforeSend(msgVo, producerTuple.getKey()); // 打上特殊标
				this.attachTags(msgVo);
				ProducerRecord pr = parseMsg(msgVo, producer);
				// Callbacks run on the Kafka client's thread, so ids go into a thread-safe list in
				// completion order, which need not match input order.
				producer.send(pr, new Callback() {
					public void onCompletion(RecordMetadata metadata, Exception e) {
						if(e != null) {  
							LOGGER.error("kafka sendAsync error! missing message:{}, error:", msgVo.toString(), e);
						}else {
							messageIds.add(msgVo.getMessageId());
						}

						latch.countDown();
					}
				});
			}
		} catch (Exception e) {
			// If building or handing off a record throws, the loop stops; records already handed
			// off may still be delivered.
			throw new DMGSendException(e);
		} 
		
		try {
			latch.await();
			// Example: 10 messages with 2 failed sends leave 8 ids, so the exception reports succ
			// nums 8 and total nums 10, and the caller does not get the 8 ids.
			if(messageIds.size() != messages.size()) {
				throw new DMGSendException(String.format("send over,  but has fails. succ nums: %s, total nums: %s.",messageIds.size(),messages.size()));
			}
			return messageIds;
		} catch (InterruptedException e) {
			throw new DMGSendException("kafka send batch count down latch has been interrupted, send result unknown!");
		}
	}

	@Override
	public String sendAsync(final KafkaMsg msgVo, final KafkaCallback callback) throws DMGSendException {
		this.checkStateAndWaitIfNeed();
		this.checkMessage(msgVo);
		this.sendPermsCheck(msgVo.getTopic());
		
		Tuple<String,org.apache.kafka.clients.producer.KafkaProducer> producerTuple = this.pickProducer(msgVo.getTopic());
		org.apache.kafka.clients.producer.KafkaProducer producer = producerTuple.getValue();
		ProducerRecord pr = null;
		try {
			this.handleMsgTopicBeforeSend(msgVo, producerTuple.getKey()); // 打上特殊标
			this.attachTags(msgVo);
			pr = parseMsg(msgVo, producer);
			producer.send(pr, new Callback() {
				public void onCompletion(RecordMetadata metadata, Exception e) {
					if(e != null) {
						callback.errorCall(e);
					}else {
						callback.succCall(msgVo);
					}
				}
			});
		} catch (Exception e) {
			LOGGER.error(String.format("kafka async send message error! missing message: %s", msgVo.toString()), e);
			throw new DMGSendException(e.getMessage());
		}
		return msgVo.getMessageId();
	}

	/**
	 * Blocks on the future, so a broker-side failure surfaces here as an ExecutionException and,
	 * like any other failure, becomes a DMGSendException carrying only its message.
	 */
	private String sendSync(KafkaMsg msgVo, Tuple<String,org.apache.kafka.clients.producer.KafkaProducer> producerTuple) throws DMGSendException {
		org.apache.kafka.clients.producer.KafkaProducer producer = producerTuple.getValue();
		try {	
			this.handleMsgTopicBeforeSend(msgVo, producerTuple.getKey()); // 打上特殊标
			this.attachTags(msgVo);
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
		return msgVo.getMessageId(); // 同步情况下，既然发送成功了，就返回原纪对象里的messageId
	}
	
	@Override
	public org.apache.kafka.clients.producer.KafkaProducer pickProducer0(Cluster cluster) {
		return this.clusterProducerMap.get(cluster);
	}
	
	/**
	 * Changes the message: a null or blank id is replaced by a random UUID with its hyphens
	 * removed, giving 32 hex characters.
	 */
	private void checkMessage(KafkaMsg msg) {
		if (msg.getTopic() == null || msg.getTopic().trim().equals("")) {
			throw new IllegalArgumentException("kafka message.topic can not be null!");
		}
		if (msg.getMessage() == null) {
			throw new IllegalArgumentException("kafka message.message can not be null!");
		}
		if (msg.getMessageId() == null || msg.getMessageId().trim().equals("")) {
			msg.setMessageId(UUID.randomUUID().toString().replaceAll("-", ""));
		}
		if(msg.getHeaders() != null) {
			DmgUtil.checkIllegalKV(msg.getHeaders());
		}
	}
	
	private void checkSameTopic(String topic, KafkaMsg msgVo) throws DMGSendException {
		if (!topic.equals(msgVo.getTopic())) {
			throw new DMGSendException(String.format("send batch have to keep topics consistence! %s != %s", topic, msgVo.getTopic()));
		}
	}
	
	/**
	 * All producers share the one props object; bootstrap.servers and client.id are overwritten
	 * per cluster just before each producer is constructed, and the metadata refresh age is always
	 * forced to 60000 ms.
	 */
	private org.apache.kafka.clients.producer.KafkaProducer createProducer(Cluster cluster) {
		if(this.clusterProducerMap.containsKey(cluster)) {
			return null;
		}
		props.setProperty("bootstrap.servers", cluster.getBrokers());
		props.setProperty("client.id", genProducerInstanceId(cluster));
		props.setProperty("metadata.max.age.ms", String.valueOf(60000));
		return new org.apache.kafka.clients.producer.KafkaProducer(props);
	}
	
	/**
	 * kafka0.8以上版本
	 */
	private void setUpProperties(){
		// Without user properties, every value comes from the defaults below.
		if(props == null) {
			props = new Properties();
		}
		printStartInfo();
		PropsUtil.printProps(props);
		this.checkSerializer(); // 这一步非常重要，如果没有该配置，后续操作会报错。
		//"-1"客户端就会等待所有的同步follower复制这条记录完成,acks = all
		this.fillEmptyPropWithDefVal(props, "acks", "all");
		// 解压缩: 默认none, 还有gzip/snappy/lz4
		this.fillEmptyPropWithDefVal(props, "compression.type", "none");
		// A value the user already set is kept, only trimmed; these defaults apply just to absent
		// keys.
		this.fillEmptyPropWithDefVal(props, "retries", "3");
		//请求在等待对ack的ms配置。如果超过这个时间返回一个错误
		this.fillEmptyPropWithDefVal(props, "timeout.ms", "10000");
		this.fillEmptyPropWithDefVal(props, "reconnect.backoff.ms", "50");
		this.fillEmptyPropWithDefVal(props, "retry.backoff.ms", "200");
		this.fillEmptyPropWithDefVal(props, "batch.size", "10000");
		this.fillEmptyPropWithDefVal(props, "linger.ms", "1");
		this.fillEmptyPropWithDefVal(props, "max.request.size", "2097150");
		// 其他的配置项目直接使用默认
	}

	/**
	 * Example: an absent acks becomes "all", while a user value of " 5 " for retries is stored
	 * back as "5"; existing values must be Strings because of the cast.
	 */
	private void fillEmptyPropWithDefVal(Properties props, String pname, String defVal) {
		Object originVal = props.get(pname);
		String realVal = originVal == null ? defVal : (((String) originVal).trim());
		props.put(pname, realVal);
	}

	/**
	 * Any serializer whose class name does not start with "org.apache" is replaced, so keys always
	 * use StringSerializer and values ByteArraySerializer unless a Kafka-provided class is
	 * configured.
	 */
	private void checkSerializer() {
		Object serializer = props.get("key.serializer");
		if(serializer == null || !((String)serializer).startsWith("org.apache") ) { // 不是kafka
			props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer"); // 设置默认的序列化器
		}

		serializer = props.get("value.serializer");
		if(serializer == null || !((String)serializer).startsWith("org.apache")) { // 不是kafka
			props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer"); // 设置默认的序列化器
		}
	}

	/**
	 * Shared by all sends of this instance for round-robin partitioning; the random start spreads
	 * different instances across different first partitions.
	 */
	private final AtomicInteger counter = new AtomicInteger(
			new Random().nextInt());

	/**
	 * The partition is chosen here rather than by the Kafka client's partitioner, using the
	 * message key as the partition key.
	 */
	private ProducerRecord parseMsg(KafkaMsg msgVo, org.apache.kafka.clients.producer.KafkaProducer producer) throws Exception {
		String partitionKey = msgVo.getKey();
		int partition = partitionForMessage(msgVo.getTopic(), partitionKey, producer);
		return (ProducerRecord) kafkaMsgParse.sendParse(msgVo, partition, ProducerRecord.class);
	}

	/**
	 * partitionsFor can wait for topic metadata. With no key, the counter rotates partitions: with
	 * 3 partitions, counter 7 gives 1 and the next call 8 gives 2. With a key, the murmur2 hash of
	 * its UTF-8 bytes maps the same key to the same partition while the partition count stays the
	 * same. Utils.abs keeps the value non-negative after the counter wraps.
	 */
	private int partitionForMessage(String topic, String partitionKey, org.apache.kafka.clients.producer.KafkaProducer producer) {
		List<PartitionInfo> partitions = producer.partitionsFor(topic);
		int numPartitions = partitions.size();
		int nextValue = counter.getAndIncrement();
		if(partitionKey == null) {
			if(partitions.size() > 0) {
				return Utils.abs(nextValue) % partitions.size();
			}
			return Utils.abs(nextValue) % numPartitions;
		}

		try {
			return Utils.abs(Utils.murmur2(partitionKey.getBytes("UTF-8")))
					% numPartitions;
		} catch (UnsupportedEncodingException e) {
			return Utils.abs(nextValue) % numPartitions;
		}
	}

	/**
	 * Restart is never supported for this producer; it always throws.
	 */
	public void restart() {
		throw new IllegalStateException("kafka inner-producer do not support restart, because it's meaningless!");
	}

}
