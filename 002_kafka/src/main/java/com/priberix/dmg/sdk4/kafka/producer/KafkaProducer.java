package com.priberix.dmg.sdk4.kafka.producer;

import com.priberix.dmg.sdk4.comm.exception.DMGSendException;
import com.priberix.dmg.sdk4.kafka.message.KafkaMsg;

import java.util.List;

/**
 *@Description: DMG Kafka生产者发送接口
*/
public interface KafkaProducer {

    /***
     * 发送KAFKA消息
     * @param topic
     * @param message
     * @return
     */
    String send(String topic, String message) throws DMGSendException;

    /***
     * 发送KAFKA消息
     * @param topic
     * @param message
     * @param partitionKey
     * @return
     */
    String send(String topic, String message, String partitionKey) throws DMGSendException;

    /***
     * 发送KAFKA消息
     * @param topic
     * @param message
     * @param partitionKey
     * @param messageId
     * @return
     */
    String send(String topic, String message, String partitionKey, String messageId) throws DMGSendException;

    /***
     * 发送KAFKA消息
     * @param topic
     * @param message
     * @param partitionKey
     * @param messageId
     * @param vendorId
     * @return
     */
    String send(String topic, String message, String partitionKey, String messageId, long vendorId) throws DMGSendException;

    /***
     * 发送KAFKA消息
     * @param topic
     * @param message
     * @param partitionKey
     * @param messageId
     * @param vendorId
     * @param language
     * @param localeZone
     * @return
     */
    String send(String topic, String message, String partitionKey, String messageId, long vendorId, String language, String localeZone) throws DMGSendException;

    /***
     * 发送KAFKA消息
     * @param kafkaMsg
     * @return
     */
    String send(KafkaMsg kafkaMsg) throws DMGSendException;


    /**
     * Sends a batch and returns its message ids. The decorators take metric labels and the
     * rate-limit key from the first message's topic only, so an empty list fails and a mixed-topic
     * batch is charged to the first topic.
     */
    List<String> send(List<KafkaMsg> messages) throws DMGSendException;

    /**
     * The metric decorator gives the callback its success labels and counters, so the outcome of
     * an async send is counted through the callback.
     */
    String sendAsync(KafkaMsg kafkaMsg, KafkaCallback callback) throws DMGSendException;

}
