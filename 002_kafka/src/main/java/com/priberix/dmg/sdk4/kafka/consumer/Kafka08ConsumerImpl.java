/*
 * Runs a Kafka 0.8 high-level consumer for one topic and group. doInit checks its inputs, loads
 * the shared runtime context, wraps the handler in a metrics decorator and builds the connector,
 * the worker pool and the ack service; start then opens the streams and runs each one on its own
 * worker thread. Each message is parsed, marked in flight, handed to the handler and then marked
 * landed. Kafka's own auto commit is turned off, so offsets are committed only through
 * realCommitOffset: by workers in batches, by a 30-second scheduler, or by the handler through the
 * AckService. doInit must run before start, because start uses the connector and the pool.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.dmg.sdk4.comm.Constants;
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
import com.priberix.monitor.sdk.utils.MonitorUtils;
import com.priberix.monitor.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 0.8版本具体实现
 */
public class Kafka08ConsumerImpl extends DMGKafkaConsumer {
	private static final Logger LOGGER = LoggerFactory.getLogger(Kafka08ConsumerImpl.class);

	/**
	 * Must be set before doInit, which checks it is not null and then replaces it with the metrics
	 * decorator around it.
	 */
	private KafkaMessageHandler messageHandler;  //处理handler
	private ConsumerConnector connector;  //consumer链接
	private ExecutorService consumePool;  //consumer线程池
	private ScheduledExecutorService commitOffsetsScheduler;  //定时线程池
	/**
	 * Built in createConsumer; its ack commits the connector's current positions for every stream,
	 * not only the message just handled.
	 */
	private AckService ackService;

    //消息处理与解码
	private KafkaMsgParse kafkaMsgParse;
	//自动确认标志，默认是自动
    private volatile boolean dmgAutoCommitEnabled = true;

	public void doInit() {
		//---入参检查
		Preconditions.checkNotNull(getTopic(), "topic");
		Preconditions.checkNotNull(getGroup(), "group");
		Preconditions.checkNotNull(cluster, "cluster");
		// The group name needs the "group_" prefix: "group_orders" passes, while "orders" throws
		// an IllegalArgumentException.
		Preconditions.checkArgument(getGroup().startsWith("group_"),"parameter 'group' must start with prefix: group_!");
		Preconditions.checkNotNull(authInfo, "authInfo");
		Preconditions.checkNotNull(messageHandler, "handler");

		//---上下文初始化
		KafkaRuntimeContext.init(authInfo);
		// Must follow KafkaRuntimeContext.init, because dmgConfigs is used next by enhanceHandler
		// and by createConsumer for the flow group code.
		dmgConfigs = KafkaRuntimeContext.get().getDmgConfigs();
		authService = KafkaRuntimeContext.get().getAuthService();

        //---消息体解码初始化
        kafkaMsgParse = new KafkaMsgParsePlainImpl();

		//--- 包装handler
		messageHandler = enhanceHandler(messageHandler);

        //---自动确认标志初始化        
        dmgAutoCommitEnabled = getDmgAutoCommitEnabled();

        //---kafka consumer客户端及配置初始化
		initPermissionCheck();

		// Reads props, so any settings from the caller must be in place before doInit.
		createConsumer();

		// Registers only after creation succeeded; doDestroy unregisters.
		KafkaRuntimeContext.regist(this);
	}

	//使用decorator对所有的消费消息的监控
	private KafkaMessageHandler enhanceHandler(KafkaMessageHandler handler) {
        return new MessageHandlerMetricDecorator(handler, getTopic(), getGroup(), getClusterCode(), dmgConfigs);
    }

    //kafka消费客户端配置
	protected void createConsumer() {
		//检查连接配置
		if (props == null) {
			// With no props given, every setting below comes from the forced values or the
			// defaults.
			props = new Properties();
		}
		
		printStartInfo();
		PropsUtil.printProps(props);
		
		// These three always overwrite the caller's values; turning off Kafka auto commit leaves
		// offset commits to this class alone.
		props.setProperty("group.id", getGroup());
		props.setProperty("zookeeper.connect", cluster.getZkConns());
		props.setProperty("auto.commit.enable", "false");
		
		// A value the caller set is trimmed and kept; a missing one gets the default.
		fillEmptyPropWithDefVal(props, "rebalance.max.retries", "20");
		fillEmptyPropWithDefVal(props, "rebalance.backoff.ms", "3000");
		fillEmptyPropWithDefVal(props, "auto.offset.reset", Consts.KAFKA_08_TAIL);
		// -1 makes the stream iterator block until a message arrives instead of throwing a
		// timeout.
		fillEmptyPropWithDefVal(props, "consumer.timeout.ms", "-1");
		fillEmptyPropWithDefVal(props, "client.id", Constants.DEF_CLIENT_ID_VAL);		
		fillEmptyPropWithDefVal(props, "zookeeper.session.timeout.ms", "60000");
		fillEmptyPropWithDefVal(props, "zookeeper.connection.timeout.ms", "60000");
		fillEmptyPropWithDefVal(props, "offsets.storage", "zookeeper");
		fillEmptyPropWithDefVal(props, "num.consumers", "1");
		fillEmptyPropWithDefVal(props, "fetch.message.max.bytes", "5242880");
		
		// Applied after the defaults, so on a service restart it replaces even an
		// auto.offset.reset the caller set.
		if (ConsumerClientTemplate.restarting) {// 对于服务重启的情形，强制将auto.offset.reset设置为smallest
			props.setProperty("auto.offset.reset", Consts.KAFKA_08_HEAD);	
			LOGGER.info("set kafka restart consumer parameter, {} = {}", "auto.offset.reset", Consts.KAFKA_08_HEAD);
		}
		
		if (props.getProperty("zookeeper.connect") == null) {
			throw new IllegalArgumentException(String.format("kafka consumer param %s can not be null!", "zookeeper.connect"));
		}
    	
		if (props.getProperty("group.id") == null) {
			throw new IllegalArgumentException(String.format("kafka consumer param %s can not be null!", "group.id"));
		}
		
		// The value is parsed with Long.valueOf, so a non-numeric value throws
		// NumberFormatException out of doInit.
		if (props.getProperty("consume.stuck.threshold.ms") != null) {
			super.consumeStuckThreshold = Long.valueOf(props.getProperty("consume.stuck.threshold.ms"));
		}
		
		//生成唯一的consumer.id，已配置时在其后追加随机串和流量分组编码
		String consumerUUID = Long.toHexString(UUID.randomUUID()
				.getMostSignificantBits()).substring(0, 8);
		// When blank the id becomes "<ip>_<pid>-<8 hex>-<flowGroup>"; a set value "c1" becomes
		// "c1-<8 hex>-<flowGroup>", so every instance gets a distinct id.
		if (StringUtils.isBlank(props.getProperty("consumer.id"))) {
			props.put("consumer.id", String.format("%s-%s-%s", MonitorUtils.getLocalIP()+"_"+MonitorUtils.getPid(),
					consumerUUID, dmgConfigs.getFlowGroupCode()));
		} else {
			props.put("consumer.id", props.getProperty("consumer.id") + "-"
					+ String.format("%s-%s",consumerUUID, dmgConfigs.getFlowGroupCode()));
		}
		
		ConsumerConfig config = new ConsumerConfig(props);
		connector = Consumer.createJavaConsumerConnector(config);
		//多线程方式处理即接收多个partition的消息
		int consumeNums = getConsumerNums();
		
		// The pool size equals the stream count requested in start, so each stream gets its own
		// thread; thread names are numbered from 0.
		consumePool = Executors.newFixedThreadPool(consumeNums, new ThreadFactory() {
			private AtomicInteger idx = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, String.format("Kafka-Consume-Thread-%s-%d", getTopic(), idx.getAndIncrement()));
			}
		});
		
		//kafka应答service
		ackService = new AckService(getTopic(), dmgConfigs) {
			@Override
			public void ack() {
				// acquire comes from AckService and runs before the commit.
				acquire();
				Kafka08ConsumerImpl.this.realCommitOffset();
			}
		};
	}

	//消费线程数
	private int getConsumerNums() {
		String consumerNumsStr = props.getProperty("num.consumers");
		try {
			// After the defaults are filled this is normally set; a non-numeric value such as
			// "abc" logs a warning and gives 1.
			return Integer.valueOf(consumerNumsStr);
		} catch (Exception e) {
			LOGGER.warn("getConsumerNum parse {} error! {}", consumerNumsStr,
					e.getMessage());
		}
		return 1;
	}
	
	//自动确认开关
    private boolean getDmgAutoCommitEnabled() {
        String value = props.getProperty("dmg.auto.commit.enable", "true");
        try {
            // Any value other than "true", in any letter case, turns worker-side auto commit off.
            return Boolean.parseBoolean(value);
        } catch (Exception err) {
            LOGGER.warn("getDmgAutoCommitEnabled parse {} error! {}", value, err.getMessage());
        }
        return true;
    }

	//填充默认值
	private void fillEmptyPropWithDefVal(Properties props, String pname, String defVal) {
		
		Object originVal = props.get(pname);
		// A value stored as a non-String object would fail this cast with ClassCastException.
		String realVal = (originVal == null ? defVal : ((String)originVal).trim());		
		props.put(pname, realVal);		
	}

	@Override
	public void doDestroy() {
		// Set through setShutdownWithCommitOffset; true commits offsets before closing.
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
		int consumeNums = getConsumerNums();
		
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		topicCountMap.put(handleTopicIfOfflineGroup(getTopic()), consumeNums);
		// Asks for consumeNums streams for the topic after passing its name through
		// handleTopicIfOfflineGroup.
		Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = connector.createMessageStreams(topicCountMap);

		// consume flyMsg count手动模拟threadID
		final AtomicInteger idx = new AtomicInteger(0);
		for (String key : consumerMap.keySet()) {
			LOGGER.info("start [{}] consume, consume size: {} ..", key, consumerMap.get(key).size());
			for (final KafkaStream<byte[], byte[]> stream : consumerMap.get(key)) {
				consumePool.execute(new Runnable() {
					// Each worker gets its own bit as its flyStatsMap key: the first is 1, then 2,
					// 4 and so on.
					private int flag = 1 << idx.getAndIncrement();

					@Override
					public void run() {
						flyStatsMap.put(flag, new FlyingStat());
						ConsumerIterator<byte[], byte[]> itr = stream.iterator();
						// Stops when consuming is cleared or the stream ends; a close takes effect
						// only after the current message finishes.
						while (consuming && itr.hasNext()) {
							KafkaMsgExt msgVo = null;
							try {
								MessageAndMetadata<byte[], byte[]> messageAndMetadata = itr.next();
								msgVo = kafkaMsgParse.receiveParse(messageAndMetadata, MessageAndMetadata.class);
								// Marks the message in flight before handling; the finally block
								// lands it even if parsing or the handler throws, and the error is
								// only logged, so the loop goes on.
								messageFlying(flag, msgVo);
								messageHandler.onMessage(msgVo, ackService);
								if(dmgAutoCommitEnabled) {
								    commitOffsets();
								}
							} catch (Throwable t) {
								LOGGER.error(String.format("consume error! msgVo: %s", msgVo == null ? "" : msgVo.toString()), t);
							} finally {
								messageLanded(flag);
							}
							//工作线程阻塞消息消费
							blockConsumeIfNeed();
						}
						LOGGER.info("{}:{} consume over!", getTopic(), getGroup());
					}
				});
			}
		}
		// The scheduler exists only with auto commit on; its first run comes 30 seconds after
		// start.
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

	//每消费128条或者每30秒提交一次offsets
	private void commitOffsets() {
		// When another thread holds the lock, this call skips rather than waits, and the counter
		// is not increased.
		if(commitLock.tryLock()) {
			try {
				// From a reset counter, calls returning 0 to 128 do nothing; the 130th call
				// returns 129 and commits, unless 30000 ms passed first.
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
		// Only sets the flag; each worker finishes its current message and then blocks in
		// blockConsumeIfNeed.
		suspended = true;
		LOGGER.info("topic:{}, group:{} consume suspended.", getTopic(), getGroup());
	}

	@Override
	public void resume() {
		resumeConsume();
		LOGGER.info("topic:{}, group:{} consume resumed.", getTopic(), getGroup());
	}
	
	public ConsumerClientTemplate cloneNewShadowConsumer(String topic) {
		throw new IllegalStateException(
				"Can't clone new shadow consumer, it should be response by CoreKafkaConsumerImpl");
	}
	
	//阻塞工作线程
	private void blockConsumeIfNeed() {
		synchronized (this) {
			// Workers wait on this object's monitor. An interrupt clears suspended but lets only
			// the interrupted thread return; the others stay waiting until notified.
			while (suspended) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					LOGGER.error("interrupted error:", e);
					suspended = false;
					return;
				}
			}
		}
	}

	// 恢复阻塞线程的工作.
	private void resumeConsume() {
		synchronized (this) {
			if (suspended) {
				suspended = false;
				// notifyAll wakes every worker blocked in blockConsumeIfNeed.
				this.notifyAll();
			}
		}
	}

	//由定时任务每30秒调用一次
	public void commitOffsetsAtRate() {
		// Commits only when messages were consumed since the last commit and none is in flight, so
		// it never commits while a handler is still running.
		if(System.currentTimeMillis() - lastCommitTime > 30 && commitCounter.get() != 0 && messageFlying == 0) {
			realCommitOffset();
			LOGGER.debug("{} commit Offsets at rate.", getTopic());
		}
	}

	@Override
	protected void realCommitOffset() {
		// The time is recorded before the commit; if commitOffsets throws, the counter is not
		// reset.
		lastCommitTime = System.currentTimeMillis();
		connector.commitOffsets();
		commitCounter.set(0);
	}

	public void close() {
		// Clearing consuming lets each worker loop end after its current message.
		consuming = false;
		if( commitOffsetsScheduler != null ) {
			commitOffsetsScheduler.shutdown();	
		}
		if(consumePool!=null) {
			consumePool.shutdown();
		}

		// shutdown does not wait, so the pool is usually still running here; the else branch waits
		// up to 2 s and then shuts the connector down either way.
		if(consumePool == null || consumePool.isTerminated()){
			if(connector!=null){
				connector.shutdown();
			}
		}else{
			LOGGER.info("The executor service of Consumer[topic:{}, group:{}] is not terminated, await for 2s.", getTopic(), getGroup());
			try {
				consumePool.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOGGER.info("Consumer[topic:{}, group:{}] close operation has been interrupted!", getTopic(), getGroup());
			}
			if(connector!=null){
				connector.shutdown();
			}
		}
	}
	
	public void closeWithAck() {
		consuming = false;
		// Commits the consumed positions before the connector is shut down in close.
		connector.commitOffsets();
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
