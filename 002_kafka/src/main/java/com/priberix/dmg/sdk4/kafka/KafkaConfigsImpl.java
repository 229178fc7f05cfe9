/*
 * Supplies the Kafka SDK configuration. A class-wide PropsUtil is loaded once from a bundled
 * properties file when the class initializes, and getVersion reads the client version from it.
 * cloneGrayDmgConfigs returns a nested subclass that inherits all of this but reports the flow
 * group code "gray".
 */
package com.priberix.dmg.sdk4.kafka;

import com.priberix.dmg.sdk4.comm.AbstractConfigs;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.util.PropsUtil;

public class KafkaConfigsImpl extends AbstractConfigs{
    private static final String SDK_PROPS_FILE_NAME = "sdk-kafka-42.properties";
    private static final String SDK_KAFKA_CLIENT_VERSION = "sdk.kafka.client.version";

    private static PropsUtil propsUtil = new PropsUtil();

    static{
        propsUtil.init(SDK_PROPS_FILE_NAME);
    }

    @Override
    public String getVersion() {
        // Only an empty string is rejected here; the same key is looked up again for the return
        // value.
        if("".equals(propsUtil.get(SDK_KAFKA_CLIENT_VERSION))) {
            throw new DMGException("dmg sdk version not found!");
        }
        return propsUtil.get(SDK_KAFKA_CLIENT_VERSION);
    }



    /**
     * 定义灰度版本对应的配置.
     */
    public DMGConfigs cloneGrayDmgConfigs(){
        return new GrayKafkaConfigsImpl();
    }
    /**
     * 灰度版本配置
     *
     */
    public static class GrayKafkaConfigsImpl extends KafkaConfigsImpl{
        @Override
        public String getFlowGroupCode() {
            return "gray";
        }
    }
}
