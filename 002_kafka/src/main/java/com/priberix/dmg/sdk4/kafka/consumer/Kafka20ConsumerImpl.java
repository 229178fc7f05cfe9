/*
 * Consumes one topic on a single poll thread, which also performs every commit, pause, resume and
 * close of the client. Other threads only set volatile flags that are read at the start of each
 * poll round: suspended from pause and resume, commitRequested from realCommitOffset when called
 * off that thread, and consuming, cleared by close together with a wakeup. consumedOffsets keeps,
 * per partition, the offset after the last record handed to the handler, and every commitSync
 * sends it. Calls go doInit, then start, then doDestroy.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.dmg.kafka.clients.consumer.ConsumerRebalanceListener;
import com.priberix.dmg.kafka.clients.consumer.ConsumerRecord;
import com.priberix.dmg.kafka.clients.consumer.ConsumerRecords;
import com.priberix.dmg.kafka.clients.consumer.KafkaConsumer;
import com.priberix.dmg.kafka.clients.consumer.OffsetAndMetadata;
import com.priberix.dmg.kafka.common.TopicPartition;
import com.priberix.dmg.kafka.common.errors.WakeupException;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.util.Preconditions;
import com.priberix.dmg.sdk4.comm.util.PropsUtil;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;
import com.priberix.dmg.sdk4.kafka.conf.Consts;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgParse;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgParsePlainImpl;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2.x版本具体实现
 * <br> 2.x的KafkaConsumer非线程安全：拉取、处理、提交与暂停恢复都在拉取线程中执行，其它线程只做标记
 */
public class Kafka20ConsumerImpl extends DMGKafkaConsumer {
	private static final Logger LOGGER = LoggerFactory.getLogger(Kafka20ConsumerImpl.class);

	private KafkaMessageHandler messageHandler;  //处理handler
	private KafkaConsumer<String, byte[]> consumer;  //consumer客户端
	private ExecutorService consumePool;  //拉取线程
	private volatile Thread pollThread;
	private volatile boolean started = false;
	private ScheduledExecutorService commitOffsetsScheduler;  //定时线程池
	private AckService ackService;

	//消息处理与解码
	private KafkaMsgParse kafkaMsgParse;
	//自动确认标志，默认是自动
	private volatile boolean dmgAutoCommitEnabled = true;
	//其它线程请求的提交，由拉取线程执行
	private volatile boolean commitRequested = false;
	//已交给handler处理的offset(下一条的offset)
	private final Map<TopicPartition, OffsetAndMetadata> consumedOffsets = new ConcurrentHashMap<TopicPartition, OffsetAndMetadata>();

	/**
	 * Must run before start: it validates inputs, initialises the runtime context whose configs
	 * the handler decorator and ack service read, wraps the handler, then builds the client and
	 * registers this consumer.
	 */
	public void doInit() {
		//---入参检查
		Preconditions.checkNotNull(getTopic(), "topic");
		Preconditions.checkNotNull(getGroup(), "group");
		Preconditions.checkNotNull(cluster, "cluster");
		// A group without the group_ prefix fails here, before any context or client is created.
		Preconditions.checkArgument(getGroup().startsWith("group_"),"parameter 'group' must start with prefix: group_!");
		Preconditions.checkNotNull(authInfo, "authInfo");
		Preconditions.checkNotNull(messageHandler, "handler");

		//---上下文初始化
		KafkaRuntimeContext.init(authInfo);
		dmgConfigs = KafkaRuntimeContext.get().getDmgConfigs();
		authService = KafkaRuntimeContext.get().getAuthService();

		//---消息体解码初始化
		kafkaMsgParse = new KafkaMsgParsePlainImpl();

		//--- 包装handler
		messageHandler = new MessageHandlerMetricDecorator(messageHandler, getTopic(), getGroup(), getClusterCode(), dmgConfigs);

		//---自动确认标志初始化
		dmgAutoCommitEnabled = PropsUtil.getBool(props, "dmg.auto.commit.enable", true);

		//---kafka consumer客户端及配置初始化
		initPermissionCheck();

		createConsumer();

		KafkaRuntimeContext.regist(this);
	}

	//kafka消费客户端配置
	protected void createConsumer() {
		// Missing properties start empty; the settings below always override the caller's
		// group.id, servers, auto commit and deserializers.
		if (props == null) {
			props = new Properties();
		}

		printStartInfo();
		PropsUtil.printProps(props);

		props.setProperty("group.id", getGroup());
		props.setProperty("bootstrap.servers", cluster.getBrokers());
		props.setProperty("enable.auto.commit", "false");
		props.setProperty("key.deserializer", "com.priberix.dmg.kafka.common.serialization.StringDeserializer");
		props.setProperty("value.deserializer", "com.priberix.dmg.kafka.common.serialization.ByteArrayDeserializer");

		// Defaults fill only properties the caller left unset; values already present are trimmed.
		fillEmptyPropWithDefVal(props, "auto.offset.reset", Consts.KAFKA_20_TAIL);
		fillEmptyPropWithDefVal(props, "client.id", generateConsumerInstanceId());
		fillEmptyPropWithDefVal(props, "max.partition.fetch.bytes", "5242880");

		// The flag is static on ConsumerClientTemplate, so every consumer created while it is set
		// gets Consts.KAFKA_20_HEAD, whatever the caller configured.
		if (ConsumerClientTemplate.restarting) {// 对于服务重启的情形，强制将auto.offset.reset设置为earliest
			props.setProperty("auto.offset.reset", Consts.KAFKA_20_HEAD);
			LOGGER.info("set kafka restart consumer parameter, {} = {}", "auto.offset.reset", Consts.KAFKA_20_HEAD);
		}

		if (props.getProperty("consume.stuck.threshold.ms") != null) {
			// A non-numeric value throws NumberFormatException here, before the client is built.
			super.consumeStuckThreshold = Long.valueOf(props.getProperty("consume.stuck.threshold.ms"));
		}

		consumer = new KafkaConsumer<String, byte[]>(props);

		// A single thread, which becomes pollThread, the only thread that polls, commits and
		// closes a started client.
		consumePool = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, String.format("Kafka-Consume-Thread-%s", getTopic()));
			}
		});

		//kafka应答service
		ackService = new AckService(getTopic(), dmgConfigs) {
			@Override
			public void ack() {
				// The commit goes through realCommitOffset, so ack from a thread other than the
				// poll thread only requests it.
				acquire();
				Kafka20ConsumerImpl.this.realCommitOffset();
			}
		};
	}

	//填充默认值
	private void fillEmptyPropWithDefVal(Properties props, String pname, String defVal) {
		Object originVal = props.get(pname);
		String realVal = (originVal == null ? defVal : ((String)originVal).trim());
		props.put(pname, realVal);
	}

	@Override
	public void doDestroy() {
		// setShutdownWithCommitOffset decides whether closing first commits consumed offsets
		// through closeWithAck.
		if(shutdownWithCommitOffset) {
			closeWithAck();
			LOGGER.info("{} stop kfk consumer with commit offset!", getTopic());
		} else {
			close();
			LOGGER.info("{} stop kfk consumer!", getTopic());
		}
		KafkaRuntimeContext.unregist(this);
	}

	public Set<String> getClientTopics() {
		Set<String> set = new HashSet<String>();
		set.add(getTopic());
		return set;
	}

	public MQType getMqType() {
		return MQType.KAFKA;
	}

	public Role getRole() {
		return Role.Consumer;
	}

	@Override
	public void start() {
		final String topic = handleTopicIfOfflineGroup(getTopic());
		final int flag = 1;
		// Set before the task is queued, so close knows the poll thread will close the client
		// itself.
		started = true;
		consumePool.execute(new Runnable() {
			@Override
			public void run() {
				pollThread = Thread.currentThread();
				flyStatsMap.put(flag, new FlyingStat());
				LOGGER.info("start [{}] consume ..", topic);
				consumer.subscribe(Collections.singletonList(topic), new ConsumerRebalanceListener() {
					@Override
					public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
					}

					//再均衡后不再拥有的分区，其offset不再提交
					@Override
					public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
						// Offsets of partitions no longer assigned are dropped, so a commit
						// carries only partitions this consumer now owns.
						consumedOffsets.keySet().retainAll(partitions);
					}
				});
				try {
					while (consuming) {
						pollAndConsume(flag);
					}
				} finally {
					// Runs even when the loop throws, so pending commits are tried and the client
					// is closed on this thread.
					closeConsumer();
				}
				LOGGER.info("{}:{} consume over!", getTopic(), getGroup());
			}
		});
		// With dmg.auto.commit.enable false there is neither a scheduled nor a per-record commit,
		// so offsets advance only through ackService.ack or a shutdown with commit.
		if(dmgAutoCommitEnabled) {
			commitOffsetsScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, String.format("Commit-Offsets-Task-%s", getTopic()));
				}
			});

			// 定时检查auto commit情况
			commitOffsetsScheduler.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					commitOffsetsAtRate();
				}
			}, 30, 30, TimeUnit.SECONDS);
		}
		flyStatCheck();
	}

	//拉取一批消息并逐条处理，暂停时回退未处理的消息
	private void pollAndConsume(int flag) {
		ConsumerRecords<String, byte[]> records;
		try {
			// Commits requested by other threads run here, before the next poll.
			if (commitRequested) {
				realCommitOffset();
			}
			// Pause and resume are applied here because only this thread calls the consumer;
			// paused partitions return no records while polling goes on.
			if (suspended) {
				consumer.pause(consumer.assignment());
			} else if (!consumer.paused().isEmpty()) {
				consumer.resume(consumer.paused());
			}
			records = consumer.poll(Duration.ofMillis(200));
		} catch (WakeupException e) {
			return;
		} catch (Throwable t) {
			LOGGER.error(String.format("topic:%s, group:%s poll error!", getTopic(), getGroup()), t);
			return;
		}
		// Once paused or closing, the rest of the batch is not handled. Each partition is sought
		// back to its first unhandled record so a later poll fetches it again, and that
		// partition's other records are skipped.
		Set<TopicPartition> rewound = new HashSet<TopicPartition>();
		for (ConsumerRecord<String, byte[]> record : records) {
			TopicPartition tp = new TopicPartition(record.topic(), record.partition());
			if (suspended || !consuming) {
				if (rewound.add(tp)) {
					consumer.seek(tp, record.offset());
				}
				continue;
			}
			KafkaMsgExt msgVo = null;
			try {
				// Stored as offset plus one before the handler runs, so offset 41 records 42, and
				// a handler that throws still lets the commit move past the record.
				consumedOffsets.put(tp, new OffsetAndMetadata(record.offset() + 1));
				msgVo = kafkaMsgParse.receiveParse(record, ConsumerRecord.class);
				messageFlying(flag, msgVo);
				messageHandler.onMessage(msgVo, ackService);
				if(dmgAutoCommitEnabled) {
					commitOffsets();
				}
			} catch (WakeupException e) {
				//关闭时的唤醒打断了提交，未完成的提交请求由closeConsumer重试
				LOGGER.info("topic:{}, group:{} commit interrupted by close.", getTopic(), getGroup());
			} catch (Throwable t) {
				LOGGER.error(String.format("consume error! msgVo: %s", msgVo == null ? "" : msgVo.toString()), t);
			} finally {
				messageLanded(flag);
			}
		}
	}

	//每消费128条或者每30秒提交一次offsets
	private void commitOffsets() {
		if(commitLock.tryLock()) {
			try {
				// getAndIncrement returns the count before this record, so the count check fires
				// on the 130th call after a reset, or once 30 s have passed since the last commit.
				if(commitCounter.getAndIncrement() > 128 || System.currentTimeMillis() - lastCommitTime > 30*1000) {
					realCommitOffset();
				}
			} finally {
				commitLock.unlock();
			}
		}
	}

	@Override
	public void pause() {
		suspended = true;
		LOGGER.info("topic:{}, group:{} consume suspended.", getTopic(), getGroup());
	}

	@Override
	public void resume() {
		suspended = false;
		LOGGER.info("topic:{}, group:{} consume resumed.", getTopic(), getGroup());
	}

	public ConsumerClientTemplate cloneNewShadowConsumer(String topic) {
		throw new IllegalStateException(
				"Can't clone new shadow consumer, it should be response by CoreKafkaConsumerImpl");
	}

	//由定时任务每30秒调用一次
	public void commitOffsetsAtRate() {
		// Commits only when records were counted since the last commit and no message is in
		// flight.
		if(System.currentTimeMillis() - lastCommitTime > 30 && commitCounter.get() != 0 && messageFlying == 0) {
			realCommitOffset();
			LOGGER.debug("{} commit Offsets at rate.", getTopic());
		}
	}

	/**
	 * 拉取线程中直接提交，其它线程中标记后由拉取线程提交
	 */
	@Override
	protected void realCommitOffset() {
		// Off the poll thread the commit is only requested, keeping every commitSync on the thread
		// that owns the client.
		if (Thread.currentThread() != pollThread) {
			commitRequested = true;
			return;
		}
		lastCommitTime = System.currentTimeMillis();
		if (!consumedOffsets.isEmpty()) {
			// A copy of the map is sent; with nothing consumed, the timer, flag and counter are
			// still reset.
			consumer.commitSync(new HashMap<TopicPartition, OffsetAndMetadata>(consumedOffsets));
		}
		commitRequested = false;
		commitCounter.set(0);
	}

	//拉取线程退出时执行未完成的提交并关闭客户端
	private void closeConsumer() {
		try {
			if (commitRequested) {
				try {
					realCommitOffset();
				} catch (WakeupException e) {
					// close's wakeup can abort the first commitSync; that exception consumes the
					// wakeup, so the retry runs normally.
					realCommitOffset();
				}
			}
		} catch (Throwable t) {
			LOGGER.error(String.format("topic:%s, group:%s commit offsets on close error!", getTopic(), getGroup()), t);
		} finally {
			consumer.close();
		}
	}

	public void close() {
		consuming = false;
		if( commitOffsetsScheduler != null ) {
			commitOffsetsScheduler.shutdown();
		}
		if (consumePool == null) {
			return;
		}
		consumePool.shutdown();
		// start was never called, so no poll thread owns the client, and it is closed here.
		if (!started) {
			consumer.close();
			return;
		}
		// wakeup is the consumer call meant for other threads; it breaks a blocked poll or commit
		// on the poll thread.
		consumer.wakeup();
		try {
			if (!consumePool.awaitTermination(10, TimeUnit.SECONDS)) {
				LOGGER.info("The consume thread of Consumer[topic:{}, group:{}] is not terminated in 10s.", getTopic(), getGroup());
			}
		} catch (InterruptedException e) {
			LOGGER.info("Consumer[topic:{}, group:{}] close operation has been interrupted!", getTopic(), getGroup());
		}
	}

	public void closeWithAck() {
		consuming = false;
		// The request is picked up by closeConsumer on the poll thread after the loop ends.
		commitRequested = true;
		this.close();
	}

	@Override
	public DMGKafkaConsumer setShutdownWithCommitOffset(boolean shutdownWithCommitOffset) {
		this.shutdownWithCommitOffset = shutdownWithCommitOffset;
		return this;
	}

	public KafkaMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setMessageHandler(KafkaMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public void restart() {
		throw new IllegalStateException(
				"Kafka inner-consumer do not support restart!");
	}
}
