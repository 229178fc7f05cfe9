/*
 * Throttles sends per topic before passing them to a wrapped producer. At construction it
 * registers a rate limiter for each write-capable topic permission in the registry, sized from the
 * topic's total produce limit and instance count. Each send then takes permits under the topic's
 * BaseID, one per message, and only then delegates; the convenience overloads all end in
 * send(KafkaMsg).
 */
package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.arch.sdk.comm.BaseID;
import com.priberix.arch.sdk.comm.limit.RateLimiterRegistry;
import com.priberix.arch.sdk.comm.limit.RateLimiterRegistryCurator;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.exception.DMGFlowControlException;
import com.priberix.dmg.sdk4.comm.exception.DMGSendException;
import com.priberix.dmg.sdk4.comm.util.LimitUtil;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * kafka消息发送限流实现类
 */

public class KafkaProducerRateLimitDecorator extends KafkaProducerDecorator {

    private static final Logger  LOGGER = LoggerFactory.getLogger(KafkaProducerRateLimitDecorator.class);

    private DMGConfigs configs;

    /**
     * Write permissions from the runtime context; read only during construction to register
     * limiters.
     */
    private List<Cluster.Permission> allWritePerms;

    private volatile RateLimiterRegistry rateLimiterRegistry;

    public KafkaProducerRateLimitDecorator(KafkaProducer producer) {
        super(producer);
        setUpContext();
        registerAllRateLimiter();
    }

    private void setUpContext() {
        this.configs = KafkaRuntimeContext.get().getDmgConfigs();
        this.allWritePerms = KafkaRuntimeContext.get().getAllWritePermissions();
        this.rateLimiterRegistry = RateLimiterRegistryCurator.get();
    }

    private void registerAllRateLimiter() {
        if (allWritePerms == null) {
            // A null permission list aborts construction; an empty list is accepted and registers
            // nothing.
            throw new DMGException("topicClusterMap can not be null");
        }
        for (Cluster.Permission perm : allWritePerms) {
            String topic = perm.getTopic();
            // Entries whose right is NONE or READ get no limiter; any other right does.
            if (perm.getRight() == Right.NONE || perm.getRight() == Right.READ) {
                continue;
            }
            int totalLimit = perm.getProduceTotalLimit();
            int instNums = perm.getProduceInstNums();
            // Permits per second are derived by LimitUtil from the total limit and instance count,
            // then passed through checkPermits before registering.
            double permits = LimitUtil.computePermits(topic, totalLimit, instNums);
            permits = LimitUtil.checkPermits(topic, permits);
            BaseID ID = getBaseID(topic);
            rateLimiterRegistry.regist(ID, permits);
            LOGGER.info("registry {} producer rate limit [{}] tps with instance numbers {}.",
                    topic, permits, instNums);
        }
    }

    @Override
    public String send(String topic, String message) throws DMGSendException {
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
        // Permits are taken before delegating; if acquiring throws DMGFlowControlException the
        // wrapped producer is never called.
        acquireQuietly(getBaseID(kafkaMsg.getTopic()));
        return enhancedProducer.send(kafkaMsg);
    }

    @Override
    public List<String> send(List<KafkaMsg> messages) throws DMGSendException {
        // The batch takes one permit per message, all under the first message's topic; an empty
        // list throws IndexOutOfBoundsException before any acquire.
        acquireQuietly(getBaseID(messages.get(0).getTopic()), messages.size());
        return enhancedProducer.send(messages);
    }

    @Override
    public String sendAsync(KafkaMsg kafkaMsg, KafkaCallback callback) throws DMGSendException {
        this.acquireQuietly(getBaseID(kafkaMsg.getTopic()));
        return enhancedProducer.sendAsync(kafkaMsg, callback);
    }


    private BaseID getBaseID(String topic) {
        // Resolved on every call from topic, project code and app code, the same way as at
        // registration, so acquires hit the limiter registered for that topic.
        return KafkaRuntimeContext.get().getBaseID(topic, configs.getProjectCode(), configs.getAppCode());
    }

    private void acquireQuietly(BaseID ID) throws DMGFlowControlException{
        this.acquireQuietly(ID, 1);
    }

    private void acquireQuietly(BaseID ID, int permits) throws DMGFlowControlException{
        // All acquires go through the runtime context with the registry captured at construction.
        KafkaRuntimeContext.get().tryAcquireQuietly(rateLimiterRegistry, ID, permits);
    }




}
