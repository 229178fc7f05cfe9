/*
 * Callback contract for consuming one Kafka message along with its acknowledgement service.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.dmg.sdk4.kafka.message.KafkaMsgExt;

public interface KafkaMessageHandler {
	void onMessage(final KafkaMsgExt msgVo, AckService ackService);
}
