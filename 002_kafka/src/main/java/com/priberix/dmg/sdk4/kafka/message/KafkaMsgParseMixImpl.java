/*
 * Combines the two parsers. Sends go through the plain parser, so records carry the raw body.
 * Receives go through the wrap parser, which unwraps a JSON envelope and falls back to the raw
 * text when the value is not one.
 */
package com.priberix.dmg.sdk4.kafka.message;

/**
 * 混合解析impl plain: 发送消息体原文，接收消息体原文 wrap: 发送消息体包装(包含headers), 接收消息体解包(取message)
 * <p>
 * #detail: 1. 发送始终使用原文 2. 接收使用wrap parser解析, 非包装消息按原文处理
 */
public class KafkaMsgParseMixImpl implements KafkaMsgParse {
	/**
	 * Both delegates are created once in the constructor and never replaced.
	 */
	private KafkaMsgParse msgPlainParse;
	private KafkaMsgParse msgWrapParse;

	public KafkaMsgParseMixImpl() {
		msgPlainParse = new KafkaMsgParsePlainImpl();
		msgWrapParse = new KafkaMsgParseWrapImpl();
	}

	@Override
	public Object sendParse(KafkaMsg msgVo, Class clazz) throws Exception {
		return msgPlainParse.sendParse(msgVo, clazz);
	}

	@Override
	public Object sendParse(KafkaMsg msgVo, int partition, Class clazz) throws Exception {
		return msgPlainParse.sendParse(msgVo, partition, clazz);
	}

	@Override
	public KafkaMsgExt receiveParse(Object msgMeta, Class clazz) throws Exception {
		return msgWrapParse.receiveParse(msgMeta, clazz);
	}
}
