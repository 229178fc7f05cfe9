/*
 * Shared base for the Kafka consumers. It holds the volatile flags that the poll loop and the
 * control threads exchange, the commit bookkeeping used by subclasses, and stuck-message tracking.
 * Each consume thread owns one bit flag. messageFlying and messageLanded set and clear that bit
 * and keep the message and its start time in the thread's FlyingStat. The daemon thread started by
 * flyStatCheck scans those stats and warns about any message held longer than
 * consumeStuckThreshold.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQVersion;
import com.priberix.dmg.sdk4.kafka.conf.Consts;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kafka消费者基类，0.8与2.x版本的公共部分
 */
public abstract class DMGKafkaConsumer extends ConsumerClientTemplate {
	private static final Logger LOGGER = LoggerFactory.getLogger(DMGKafkaConsumer.class);

	//关闭时是否提交offset
	protected volatile boolean shutdownWithCommitOffset = false;

	//是否继续消费
	protected volatile boolean consuming = true;

	//是否暂停消费
	protected volatile boolean suspended = false;

	//自上次提交后消费的消息数
	protected final AtomicInteger commitCounter = new AtomicInteger(0);

	protected final Lock commitLock = new ReentrantLock();

	protected volatile long lastCommitTime = 0L;

	//单条消息处理超过该时间(ms)视为卡住
	protected long consumeStuckThreshold = 60 * 1000L;

	//正在处理消息的线程标志位，每个消费线程占一位
	protected volatile int messageFlying = 0;

	//key: 消费线程标志位
	protected final Map<Integer, FlyingStat> flyStatsMap = new ConcurrentHashMap<Integer, FlyingStat>();

	private ScheduledExecutorService flyStatChecker;

	public boolean getShutdownWithCommitOffset() {
		return shutdownWithCommitOffset;
	}

	public abstract DMGKafkaConsumer setShutdownWithCommitOffset(boolean shutdownWithCommitOffset);

	/**
	 * 真正提交offset
	 */
	protected abstract void realCommitOffset();

	//消息开始处理
	protected synchronized void messageFlying(int flag, KafkaMsgExt msg) {
		// Synchronized because |= on a volatile int is a separate read and write; with flags 1 and
		// 2 both in flight the value is 3.
		messageFlying |= flag;
		// A flag with no registered FlyingStat still sets its bit but is never checked for
		// sticking.
		FlyingStat stat = flyStatsMap.get(flag);
		if (stat != null) {
			stat.msg = msg;
			stat.startTime = System.currentTimeMillis();
		}
	}

	//消息处理结束
	protected synchronized void messageLanded(int flag) {
		messageFlying &= ~flag;
		FlyingStat stat = flyStatsMap.get(flag);
		if (stat != null) {
			stat.msg = null;
		}
	}

	/**
	 * 定时检查处理时间超过consumeStuckThreshold的消息
	 */
	protected void flyStatCheck() {
		// Only the first call creates the checker; later calls return here, so one checker serves
		// the instance.
		if (flyStatChecker != null) {
			return;
		}
		flyStatChecker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, String.format("Fly-Stat-Check-%s", getTopic()));
				t.setDaemon(true);
				return t;
			}
		});
		// Checks run at half the threshold but at least once a second: the default 60000 ms gives
		// 30000 ms, and a 1500 ms threshold gives 1000 ms.
		long period = Math.max(1000L, consumeStuckThreshold / 2);
		flyStatChecker.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// The checker shuts itself down once consuming turns false, so close never has to
				// stop it.
				if (!consuming) {
					flyStatChecker.shutdown();
					return;
				}
				long now = System.currentTimeMillis();
				for (FlyingStat stat : flyStatsMap.values()) {
					// The message is read once into a local because messageLanded may null it
					// concurrently.
					KafkaMsgExt msg = stat.msg;
					if (msg != null && now - stat.startTime > consumeStuckThreshold) {
						LOGGER.warn("topic:{}, group:{} message consume stuck for {} ms! partition: {}, offset: {}, messageId: {}",
								getTopic(), getGroup(), now - stat.startTime, msg.getPartition(), msg.getOffset(), msg.getMessageId());
					}
				}
			}
		}, period, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * 不同kafka版本的配置兼容处理
	 */
	protected void propertiesCompatibility(MQVersion version, Properties props) {
		if (props == null) {
			return;
		}
		// A null result leaves the configured auto.offset.reset as it is.
		String autoOffsetReset = Consts.autoOffsetResetHandle(version, props.getProperty("auto.offset.reset"));
		if (autoOffsetReset != null) {
			props.setProperty("auto.offset.reset", autoOffsetReset);
		}
		Consts.propsCompatibilityHandle(props);
	}

	/**
	 * 消费线程正在处理的消息
	 */
	protected static class FlyingStat {
		volatile KafkaMsgExt msg;
		volatile long startTime;
	}
}
