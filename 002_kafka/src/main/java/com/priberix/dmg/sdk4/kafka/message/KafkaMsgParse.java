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
     * @param msgMeta
     * @return
     */
    KafkaMsgExt receiveParse(Object msgMeta, Class clazz) throws Exception;
}
