/*
 * Base for consume handlers that copy routing tags from an incoming message into GlobalUtils
 * before business code runs and clear them afterward. A subclass reports its queue type through
 * getType; handleBeforeBizConsume then sets the shared and flag tags from the message headers,
 * falling back to DMGConfigs, plus language and zone when the message has them. unattachTags
 * resets all four, so the two calls pair around each consumption to keep one message's tags from
 * staying in place for later code.
 */
package com.priberix.dmg.sdk4.comm.handler;

import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.message.BaseMessage;
import com.priberix.infra.common.GlobalUtils;
import com.priberix.monitor.sdk.utils.StringUtils;

/**
 * <p>消息处理handler</p>
 *
 */
public abstract class CommonMessageHandler {

    protected DMGConfigs dmgConfigs;

    public CommonMessageHandler(DMGConfigs dmgConfigs) {
        this.dmgConfigs = dmgConfigs;
    }

    public abstract MQType getType();

    /**
     * For Kafka, msgs must be a BaseMessage; any other object throws ClassCastException.
     */
    protected void handleBeforeBizConsume(Object msgs) {
        BaseMessage baseMsg = null;
        // RocketMQ returns at once and sets no tags.
        if (MQType.ROCKETMQ.equals(getType())) {
            return;
        }
        if (MQType.KAFKA.equals(getType())) {
            baseMsg = (BaseMessage) msgs;
        }
        // Reached when Kafka passes null or getType returns neither type, e.g. null; only the
        // local config values are applied.
        if (baseMsg == null) {
            GlobalUtils.setSharedCache(dmgConfigs.getShareSign());
            GlobalUtils.setFlagCache(dmgConfigs.getFlowGroupCode());
            return;
        }
        // 消息头中的标记优先，缺失时使用本地配置
        String shareSign = null;
        String flagSign = null;
        if (baseMsg.getHeaders() != null) {
            shareSign = baseMsg.getHeaders().get(GlobalUtils.getSharedKey());
            flagSign = baseMsg.getHeaders().get(GlobalUtils.getFlagKey());
        }

        // Blank header values, such as "" or spaces, count as missing and fall back to config.
        GlobalUtils.setSharedCache(StringUtils.isBlank(shareSign) ? dmgConfigs.getShareSign() : shareSign);
        GlobalUtils.setFlagCache(StringUtils.isBlank(flagSign) ? dmgConfigs.getFlowGroupCode() : flagSign);
        String locale;
        // Language and zone are set only when present, so otherwise a previous value remains
        // unless unattachTags cleared it.
        if (StringUtils.isNotBlank(locale = baseMsg.getLanguage())) {
            GlobalUtils.setLanguage(locale);
        }
        String zone;
        if (StringUtils.isNotBlank(zone = baseMsg.getLocaleZone())) {
            GlobalUtils.setZone(zone);
        }
    }

    protected void unattachTags() {
        GlobalUtils.setSharedCache(null);
        GlobalUtils.setFlagCache(null);
        GlobalUtils.setLanguage(null);
        GlobalUtils.setZone(null);
    }
}
