package com.priberix.dmg.sdk4.kafka.message;

/**
 * define the message parser for kafka msg
 */
public interface KafkaMsgParse {
    /**
     * serialize send
     *
     * @param msgVo
     * @return
     */
    Object sendParse(KafkaMsg msgVo, Class clazz) throws Exception;

    /**
     * serialize send
     *
     * @param msgVo
     * @return
     */
    Object sendParse(KafkaMsg msgVo, int partition, Class clazz) throws Exception;

    /**
     * serialize receive
     *
     * @param msgMate
     * @return
     */
    KafkaMsgExt receiveParse(Object msgMate, Class clazz) throws Exception;
}
