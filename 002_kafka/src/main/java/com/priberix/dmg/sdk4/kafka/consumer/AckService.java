/*
 * Base class for consumer offset acknowledgement that throttles manual commits per topic. Each
 * instance builds a BaseID from the topic and the consumer's configs and registers a rate limiter
 * of 5 permits per second under it. acquire waits on that limiter and logs a warning when it had
 * to wait. Subclasses supply the commit itself in ack.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.arch.sdk.comm.BaseEnum;
import com.priberix.arch.sdk.comm.BaseID;
import com.priberix.arch.sdk.comm.limit.RateLimiterRegistryCurator;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.enums.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AckService{
    private static final Logger LOGGER = LoggerFactory.getLogger(AckService.class);

    private String topic;
    //注册限流器的id
    private BaseID ID;

    public AckService(String topic,DMGConfigs configs){
        this.topic = topic;
        //生成注册id
        genBaseId(configs);
        //注册限流器,代表着最大提交水印,目前设置为5次/秒
        RateLimiterRegistryCurator.get().regist(ID, 5.0);
    }

    public AckService(String topic,DMGConfigs configs, int idx){
        this.topic = topic;
        // 生成注册id
        genBaseId(configs);
        // Replaces the action set by genBaseId with one that carries the index; for example, idx 2
        // gives "Consumer_2, commit".
        String action = String.format("%s_%s, commit", Role.Consumer.name(), idx);
        ID.setAction(action);
        // 注册限流器
        RateLimiterRegistryCurator.get().regist(ID, 5.0);
    }

    private void genBaseId(DMGConfigs configs){
        ID = new BaseID();
        ID.setOwnership(String.format("%s_sdk",BaseEnum.Midware.DMG.name().toLowerCase()));
        ID.setProjectCode(configs.getProjectCode());
        ID.setAppCode(configs.getAppCode());
        ID.setResourceType(BaseEnum.Resource.RateLimiter.name());
        // The topic becomes the limiter key, so both constructors assign it before calling
        // genBaseId.
        ID.setKey(topic);
        ID.setAction(String.format("%s_commit", Role.Consumer.name()));
        ID.setQualifier(String.format("%s-%s", configs.getZoneCode(), configs.getFlowGroupCode()));
    }

    /**
     * 限流器在这里阻塞
     * 触发限流时只记录日志
     */
    public void acquire(){
        double pause = RateLimiterRegistryCurator.get().acquire(ID);
        // A positive return means this call was held back by the limit.
        if(pause > 0){
            LOGGER.warn(
                    "kafka commit offset manually too frequency, trigger rate limit! {}",topic);
        }
    }

    abstract public void ack();
}
