/*
 * Wraps another producer and records send duration, message count, byte count and failures,
 * labelled by topic, project and app codes and the topic's cluster zone. All convenience overloads
 * build a KafkaMsg and end in send(KafkaMsg), so each message is measured at one point. Failures
 * bump the failure counter and are rethrown, flow-control rejections unchanged and other
 * throwables wrapped in DMGSendException. The asynchronous path passes the labels and counters to
 * the callback instead of counting the outcome itself.
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.arch.sdk.comm.metrics.prom.client.Counter;
import com.priberix.arch.sdk.comm.metrics.prom.client.Histogram;
import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.auth.ZoneInfo;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.exception.DMGFlowControlException;
import com.priberix.dmg.sdk4.comm.exception.DMGSendException;
import com.priberix.dmg.sdk4.comm.metrics.MetricHolder;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * kafka生产者发送统计
 */
public class KafkaProducerMetricDecorator extends KafkaProducerDecorator {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProducerMetricDecorator.class);

    private volatile String clusterCode;

    private DMGConfigs configs;

    /**
     * Per-topic zone cache filled by getClusterInfoByTopic; entries are only added, never removed
     * or refreshed.
     */
    private ConcurrentHashMap<String, ZoneInfo> topicZoneInfoCache = new ConcurrentHashMap<String, ZoneInfo>();

    public KafkaProducerMetricDecorator(KafkaProducer producer, String clusterCode) {
        super(producer);
        this.clusterCode = clusterCode;
        // The runtime context must already hold its DMG configs when this is constructed.
        setUpContext();
    }

    private void setUpContext() {
        this.configs = KafkaRuntimeContext.get().getDmgConfigs();
    }

    @Override
    public String send(String topic, String message) throws DMGSendException {
        // Passes a null partition key, then a null message id, down the chain to send(KafkaMsg).
        return send(topic, message, null);
    }

    @Override
    public String send(String topic, String message, String partitionKey) throws DMGSendException {
        return send(topic, message, partitionKey, null);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId) throws DMGSendException {
        KafkaMsg msgVo = new KafkaMsg(topic, messageId, partitionKey, message);
        return send(msgVo);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId, long vendorId) throws DMGSendException {
        KafkaMsg msgVo = new KafkaMsg(topic, messageId, partitionKey, message);
        msgVo.setVendorId(vendorId);
        return send(msgVo);
    }

    @Override
    public String send(String topic, String message, String partitionKey, String messageId, long vendorId, String language, String localeZone) throws DMGSendException {
        KafkaMsg msgVo = new KafkaMsg(topic, messageId, partitionKey, message);
        msgVo.setVendorId(vendorId);
        msgVo.setLanguage(language);
        msgVo.setLocaleZone(localeZone);
        return send(msgVo);
    }

    @Override
    public String send(KafkaMsg kafkaMsg) throws DMGSendException {
        DMGSendException e = null;
        String messageId = null;
        Histogram.Timer sendTime = null;
        // Built outside the try, so an error resolving labels escapes unwrapped and is not counted
        // as a failed send.
        String[] labels = buildSuccSendLabelVals(kafkaMsg.getTopic());
        try {
            // Started inside try and observed in finally, so both successful and failed sends
            // record a duration.
            sendTime = MetricHolder.sendMessageTimeConsume.labels(labels).startTimer();
            messageId = enhancedProducer.send(kafkaMsg);
            MetricHolder.sendMessageNumsCounter.labels(labels).inc();
            MetricHolder.sendMessageBytesCounter.labels(labels).inc(kafkaMsg.getMessageByte().length);
            return messageId;
        } catch (DMGFlowControlException fce) {
            e = fce;
            LOGGER.error("flow control miss single message: {}", kafkaMsg.toString());
        } catch (Throwable t) {
            e = new DMGSendException(t);
        } finally {
            if (sendTime != null) {
                sendTime.observeDuration();
            }
        }
        if (e != null) {
            MetricHolder.sendMessageFailedCounter.labels(buildErrSendLabelVals(kafkaMsg.getTopic(), e)).inc();
            throw e;
        }
        return messageId;
    }

    @Override
    public List<String> send(List<KafkaMsg> messages) throws DMGSendException {
        DMGSendException e = null;
        List<String> messageIds = null;
        Histogram.Timer sendTime = null;
        // The whole batch is labelled with the first message's topic; an empty list fails here
        // with IndexOutOfBoundsException before timing starts.
        String[] labels = buildSuccSendLabelVals(messages.get(0).getTopic());
        try {
            sendTime = MetricHolder.sendMessageTimeConsume.labels(labels).startTimer();
            messageIds = enhancedProducer.send(messages);
        } catch (DMGFlowControlException fce) {
            e = fce;
            // Drops the first six digits of the millisecond clock to tag this batch's log lines,
            // e.g. 1234567890123 gives 7890123; batches in the same millisecond share a tag.
            String batchId = String.valueOf(System.currentTimeMillis()).substring(6);
            for (KafkaMsg msg : messages) {
                LOGGER.error("flow control miss batch messages[batchId:{}]: {}", batchId, msg.toString());
            }
        } catch (Throwable t) {
            e = new DMGSendException(t);
        } finally {
            if (sendTime != null) {
                sendTime.observeDuration();
            }
        }
        if (e != null) {
            MetricHolder.sendMessageFailedCounter.labels(buildErrSendLabelVals(messages.get(0).getTopic(), e)).inc();
            throw e;
        }
        // Per-message count and bytes are added only once the whole batch succeeded; a failed
        // batch adds one failure, not one per message.
        for (KafkaMsg msgVo : messages) {
            MetricHolder.sendMessageNumsCounter.labels(labels).inc();
            MetricHolder.sendMessageBytesCounter.labels(labels).inc(msgVo.getMessageByte().length);
        }
        return messageIds;
    }

    @Override
    public String sendAsync(KafkaMsg kafkaMsg, KafkaCallback callback) throws DMGSendException {
        String[] labels = buildSuccSendLabelVals(kafkaMsg.getTopic());
        // Here only bytes are counted; the message and failure counters are handed to the callback
        // with the labels.
        callback.setSuccLabels(labels);
        callback.setSuccCount(MetricHolder.sendMessageNumsCounter);
        callback.setErrCount(MetricHolder.sendMessageFailedCounter);
        Histogram.Timer sendTime = MetricHolder.sendMessageTimeConsume.labels(labels).startTimer();
        String messageId = enhancedProducer.sendAsync(kafkaMsg, callback);
        // Times only the hand-off to the wrapped producer; if it throws, no duration or bytes are
        // recorded and nothing is wrapped.
        sendTime.observeDuration();
        MetricHolder.sendMessageBytesCounter.labels(labels).inc(kafkaMsg.getMessageByte().length);
        return messageId;
    }


    private String[] buildSuccSendLabelVals(String topic) {
        ZoneInfo zone = getClusterInfoByTopic(topic);
        return MetricHolder.buildSuccSendLabelVals(topic, configs.getProjectCode(), configs.getAppCode(), Constants.DEF_INST_ID_VAL,
                zone.getClusterCode(), zone.getZoneCode(), zone.getFlowGroupCode());
    }

    private String[] buildErrSendLabelVals(String topic, Throwable t) {
        ZoneInfo zone = getClusterInfoByTopic(topic);
        return MetricHolder.buildErrSendLabelVals(topic, configs.getProjectCode(), configs.getAppCode(), Constants.DEF_INST_ID_VAL,
                zone.getClusterCode(), zone.getZoneCode(), zone.getFlowGroupCode(), t);
    }

    private ZoneInfo getClusterInfoByTopic(String topic) {
        // Double-checked: the unlocked check skips the lock for cached topics, and the locked
        // recheck stops a second lookup of the same topic.
        if (!topicZoneInfoCache.containsKey(topic)) {
            synchronized (this) {
                if (!topicZoneInfoCache.containsKey(topic)) {
                    String permKey = Cluster.genPermKey(topic, Right.WRITE, null);
                    ZoneInfo zone = KafkaRuntimeContext.get().getClusterCodeByPermKey(permKey);
                    if (zone == null) {
                        // A topic with no resolved zone gets a ZoneInfo whose other fields are the
                        // string "null", so labels are never built from null.
                        zone = new ZoneInfo(topic, "null", "null", "null");
                    }
                    topicZoneInfoCache.put(topic, zone);
                }
            }
        }
        return topicZoneInfoCache.get(topic);
    }
}
