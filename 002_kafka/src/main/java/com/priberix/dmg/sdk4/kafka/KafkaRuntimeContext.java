/*
 * Keeps one process-wide Kafka runtime context as a lazily created singleton. init builds it from
 * the first AuthInfo and ignores later calls. After that, regist, unregist and get delegate to the
 * instance, and each throws DMGException if init has not run. Building the context also lowers the
 * Kafka and SDK Kafka logger levels to WARN through reflection, so neither logging backend has to
 * be present at compile time. The overrides give the shared template its Kafka config object, the
 * default instance id and the MQ type.
 */
package com.priberix.dmg.sdk4.kafka;

import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.RuntimeContextTemplate;
import com.priberix.dmg.sdk4.comm.auth.AuthInfo;
import com.priberix.dmg.sdk4.comm.client.ClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.exception.DMGException;

import java.lang.reflect.Method;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  KafkaRuntimeContext extends RuntimeContextTemplate{

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaRuntimeContext.class);

    /**
     * Assigned only inside synchronized init; get reads it without taking the class lock.
     */
    private static KafkaRuntimeContext context;



    private KafkaRuntimeContext(AuthInfo authInfo) {
        super(authInfo);
        hideKafkaInfoLog();
    }

    public static synchronized void init(AuthInfo authInfo) {
        // The first caller's AuthInfo wins; a later init with different auth information leaves
        // the existing context unchanged.
        if (context == null) {
            LOGGER.info("init kafka runtime context ...");
            context = new KafkaRuntimeContext(authInfo);
        }
    }

    public static synchronized void regist(ClientTemplate client) {
        if (context != null) {
            context.registClient(client);
        } else {
            throw new DMGException("kafka runtime context not initialized yet!");
        }
    }

    public static synchronized void unregist(ClientTemplate client) {
        if (context != null) {
            context.unregistClient(client);
        } else {
            throw new DMGException("kafka runtime context not initialized yet!");
        }
    }

    public static KafkaRuntimeContext get() {
        if (context != null) {
            return context;
        } else {
            throw new DMGException("kafka runtime context not initialized yet!");
        }
    }


    /**
     * 将kafka相关日志级别调整为WARN
     */
    @SuppressWarnings("unchecked")
	private void hideKafkaInfoLog(){
        try {
            // 兼容sl4j的两种日志实现
            ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
            Class classType = iLoggerFactory.getClass();
            // Under Logback, the slf4j Logger returned for a name is the Logback logger itself, so
            // setLevel is looked up on its runtime class and invoked with Level.WARN.
            if(classType.getName().equals("ch.qos.logback.classic.LoggerContext")){
                Class<?> level = Class.forName("ch.qos.logback.classic.Level");
                Object logger = LoggerFactory.getLogger("org.apache.kafka");
                Object levelVal = level.getField("WARN").get(null);
                Method setLevel = logger.getClass().getMethod("setLevel",level);
                setLevel.invoke(logger, levelVal);

                logger = LoggerFactory.getLogger("com.priberix.dmg.kafka");
                setLevel = logger.getClass().getMethod("setLevel",level);
                setLevel.invoke(logger, levelVal);
            }else if(classType.getName().equals("org.slf4j.impl.Log4jLoggerFactory")){
                Class<?> level = Class.forName("org.apache.log4j.Level");
                Object levelVal = level.getField("WARN").get(null);
                Method getLogger = Class.forName("org.apache.log4j.Logger").getMethod("getLogger", String.class);
                Method setLevel = getLogger.getReturnType().getMethod("setLevel", level);
                setLevel.invoke(getLogger.invoke(null, "org.apache.kafka"), levelVal);
                setLevel.invoke(getLogger.invoke(null, "com.priberix.dmg.kafka"), levelVal);
            }
        } catch (Exception e) {
            // A reflection failure is only printed, and construction still completes with the log
            // levels unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public DMGConfigs initConfig() {
        return new KafkaConfigsImpl();
    }
    @Override
    public String getInstanceID() {
        return Constants.DEF_INST_ID_VAL;
    }

    @Override
    public MQType getMQType() {
        return MQType.KAFKA;
    }
}
