/*
 * Consumed form of KafkaMsg that also carries the record's offset and partition. The receive
 * parsers set these after construction.
 */
package com.priberix.dmg.sdk4.kafka.message;

public class KafkaMsgExt extends KafkaMsg {

    /**
     * Stays 0 until setOffset is called, so an unset offset looks the same as offset 0.
     */
    private long offset;
    private int partition;

    public KafkaMsgExt(String topic, String message) {
        super(topic, message);
    }

    public KafkaMsgExt(String topic, String messageId, String message) {
        // No key in this form.
        super(topic, messageId, null, message);
    }

    public KafkaMsgExt(String topic, String messageId, String key, String message) {
        super(topic, messageId, key, message);
    }

    public KafkaMsgExt(String topic, String messageId, String key, byte[] messageBytes) {
        super(topic, messageId, key, messageBytes);
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getPartition() {
        return partition;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }
}
