/*
 * Wraps a Kafka message handler to record consumption metrics around each call. onMessage times
 * the call, runs the pre-consume hook and the wrapped handler, then counts the message and its
 * bytes. If anything throws, it counts a failure with error labels instead. Each label set uses a
 * zone that is resolved once per instance and cached in a volatile field.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.arch.sdk.comm.metrics.prom.client.Histogram;
import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.auth.ZoneInfo;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.metrics.MetricHolder;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;

public class MessageHandlerMetricDecorator extends MessageHandlerDecorator {

	private String topic;

	private String group;

	private String clusterCode;

	private volatile ZoneInfo zoneInfo;

	public MessageHandlerMetricDecorator(KafkaMessageHandler messageHandler, String topic, String group,
			String clusterCode, DMGConfigs dmgConfigs) {
		super(messageHandler, dmgConfigs);
		this.topic = topic;
		this.group = group;
		this.clusterCode = clusterCode;
	}

	@Override
	public void onMessage(KafkaMsgExt msgVo, AckService ackService) {
		// The labels are built once and reused for the timer and both success counters, so all
		// three carry the same zone values.
		String[] labels = buildSuccConsumeLabelVals();
		Histogram.Timer timer = MetricHolder.consumeTimeCost.labels(labels).startTimer();
		try {
			handleBeforeBizConsume(msgVo);
			super.getMessageHandler().onMessage(msgVo, ackService);

			MetricHolder.consumeMessageNumsCounter.labels(labels).inc();
			MetricHolder.consumeMessageBytesCounter.labels(labels).inc(msgVo.getMessageByte().length);
		} catch (Throwable t) {
			MetricHolder.consumeMessageFailedCounter.labels(buildErrConsumeLabelVals(t)).inc();
			throw t;
		} finally {
			// This runs on both success and failure, so the latency is recorded and the tags are
			// cleared either way.
			timer.observeDuration();
			unattachTags();
		}
	}

	private String[] buildSuccConsumeLabelVals() {
		ZoneInfo zone = getZoneInfoByTopic(topic);

		return MetricHolder.buildSuccConsumeLabelVals(topic, dmgConfigs.getProjectCode(),
				dmgConfigs.getAppCode(), Constants.DEF_INST_ID_VAL, zone.getClusterCode(), zone.getZoneCode(),
				zone.getFlowGroupCode(), group);
	}

	private String[] buildErrConsumeLabelVals(Throwable t) {
		ZoneInfo zone = getZoneInfoByTopic(topic);

		return MetricHolder.buildErrConsumeLabelVals(topic, dmgConfigs.getProjectCode(),
				dmgConfigs.getAppCode(), Constants.DEF_INST_ID_VAL, zone.getClusterCode(), zone.getZoneCode(),
				zone.getFlowGroupCode(), group, t);
	}

	/**
	 * Double-checked locking means only the first caller queries the runtime context, and later
	 * calls read the cached volatile field.
	 */
	private ZoneInfo getZoneInfoByTopic(String topic) {
		if (zoneInfo == null) {
			synchronized (this) {
				if (zoneInfo == null) {
					String permKey = Cluster.genPermKey(topic, Right.READ, group);
					zoneInfo = KafkaRuntimeContext.get().getClusterCodeByPermKey(permKey);
				}
			}
		}
		// When the lookup finds nothing, a placeholder zone with "null" codes is cached, so the
		// labels stay non-null and the lookup is not tried again.
		if (zoneInfo == null) {
			zoneInfo = new ZoneInfo(topic, "null", "null", "null");
		}
		return zoneInfo;
	}

	public MQType getType() {
		return MQType.KAFKA;
	}

}
