/*
 * Base for producers that wrap another KafkaProducer and forward sends to it; the field is
 * volatile, so a replacement is seen by other threads.
 */
package com.priberix.dmg.sdk4.kafka.producer;

public abstract class KafkaProducerDecorator implements KafkaProducer {
    protected volatile KafkaProducer enhancedProducer;

    public KafkaProducerDecorator(KafkaProducer enhancedProducer) {
        this.enhancedProducer = enhancedProducer;
    }

    protected KafkaProducer getEnhancedProducer() {
        return enhancedProducer;
    }

    protected void setEnhancedProducer(KafkaProducer enhancedProducer) {
        this.enhancedProducer = enhancedProducer;
    }
}
