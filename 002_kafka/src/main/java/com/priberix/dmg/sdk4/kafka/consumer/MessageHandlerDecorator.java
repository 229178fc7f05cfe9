/*
 * Base for decorating a KafkaMessageHandler: it holds the wrapped handler and passes the configs
 * to CommonMessageHandler, so subclasses can add behaviour around the inner onMessage call.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.handler.CommonMessageHandler;

public abstract class MessageHandlerDecorator extends CommonMessageHandler implements KafkaMessageHandler {

	private KafkaMessageHandler enhancedMessageHandler;

	public MessageHandlerDecorator(KafkaMessageHandler messageHandler, DMGConfigs dmgConfigs) {
		super(dmgConfigs);
		this.enhancedMessageHandler = messageHandler;
	}

	protected KafkaMessageHandler getMessageHandler() {
		return enhancedMessageHandler;
	}

}
