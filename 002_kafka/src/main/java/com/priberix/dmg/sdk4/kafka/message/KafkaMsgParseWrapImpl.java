/*
 * Wraps and unwraps JSON envelopes. On send, the message text, id and headers go into a
 * MessageWrapper, which fastjson serializes and writes as the UTF-8 record value under the
 * message's own key. On receive, the value is decoded as UTF-8 and parsed back into a
 * MessageWrapper to restore the id, body and headers. A value that is not valid JSON falls back to
 * a message with the raw text, no id and no headers. MessageAndMetadata and ConsumerRecord inputs
 * follow the same steps.
 */
package com.priberix.dmg.sdk4.kafka.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.priberix.dmg.kafka.clients.consumer.ConsumerRecord;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;

import kafka.message.MessageAndMetadata;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMsgParseWrapImpl implements KafkaMsgParse {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaMsgParseWrapImpl.class);

    @Override
    public Object sendParse(KafkaMsg msgVo, Class clazz) throws Exception {
        KafkaMsg.MessageWrapper wrapper = new KafkaMsg.MessageWrapper();
        wrapper.setHeaders(msgVo.getHeaders());
        // The envelope carries the body as text taken from getMessage, not the byte form.
        wrapper.setMessage(msgVo.getMessage());
        wrapper.setMessageId(msgVo.getMessageId());
        // fastjson leaves out null fields by default. For example, body "hi" with id "m1" and no
        // headers gives JSON with only message and messageId.
        String body = JSON.toJSONString(wrapper);

        if (clazz == ProducerRecord.class) {
            // The key passes through unchanged, and the JSON envelope becomes the value.
            return new ProducerRecord(msgVo.getTopic(), msgVo.getKey(), body.getBytes("UTF-8"));
        } else if (clazz == com.priberix.dmg.kafka.clients.producer.ProducerRecord.class) {
            return new com.priberix.dmg.kafka.clients.producer.ProducerRecord(msgVo.getTopic(), msgVo.getKey(), body.getBytes("UTF-8"));
        } else {
            throw new DMGException("unknown send parse type!" + clazz.getName());
        }
    }

    @Override
    public Object sendParse(KafkaMsg msgVo, int partition, Class clazz) throws Exception {
        KafkaMsg.MessageWrapper wrapper = new KafkaMsg.MessageWrapper();
        wrapper.setHeaders(msgVo.getHeaders());
        wrapper.setMessage(msgVo.getMessage());
        wrapper.setMessageId(msgVo.getMessageId());
        String body = JSON.toJSONString(wrapper);

        if (clazz == ProducerRecord.class) {
            // Same as above, but sent to an explicit partition.
            return new ProducerRecord(msgVo.getTopic(), partition, msgVo.getKey(), body.getBytes("UTF-8"));
        } else if (clazz == com.priberix.dmg.kafka.clients.producer.ProducerRecord.class) {
            return new com.priberix.dmg.kafka.clients.producer.ProducerRecord(msgVo.getTopic(), partition, msgVo.getKey(), body.getBytes("UTF-8"));
        } else {
            throw new DMGException("unknown send parse type!" + clazz.getName());
        }
    }

    @Override
    public KafkaMsgExt receiveParse(Object msgMeta, Class clazz) throws Exception {
        // topic, key and body are declared outside the try, so the catch fallback can reuse
        // whatever was read before parsing failed.
        KafkaMsgExt msgExt;
        String topic = null;
        String key = null;
        String body = null;
        if (clazz == MessageAndMetadata.class) {
            MessageAndMetadata<byte[], byte[]> meta = (MessageAndMetadata<byte[], byte[]>) msgMeta;
            try {
                topic = meta.topic();
                key = meta.key() == null ? null : new String(meta.key(), "UTF-8");
                body = new String(meta.message(), "UTF-8");
                long offset = meta.offset();
                int partition = meta.partition();

                // Malformed JSON throws JSONException, handled by the catch. For example, a plain
                // value hello makes the message come through as hello with a null id. Valid JSON
                // that lacks these fields still parses, leaving them null.
                KafkaMsg.MessageWrapper wrapper = JSON.parseObject(body, KafkaMsg.MessageWrapper.class);
                msgExt = new KafkaMsgExt(topic, wrapper.getMessageId(), key, wrapper.getMessage());
                DmgUtil.innerSetMessageHeaders(msgExt, wrapper.getHeaders());
                msgExt.setOffset(offset);
                msgExt.setPartition(partition);
            } catch (JSONException je) {
                // The fallback gives no id and no headers. Offset and partition are read again
                // from meta because the locals went out of scope.
                msgExt = new KafkaMsgExt(topic, null, key, body);
                msgExt.setOffset(meta.offset());
                msgExt.setPartition(meta.partition());
            }
        } else if (clazz == ConsumerRecord.class) {
            ConsumerRecord<String, byte[]> record = (ConsumerRecord<String, byte[]>) msgMeta;
            try {
                topic = record.topic();
                // The key already arrives as a String, so no decoding is needed.
                key = record.key();
                body = new String(record.value(), "UTF-8");
                long offset = record.offset();
                int partition = record.partition();

                // Same parse step as the MessageAndMetadata branch; a JSONException goes to the
                // fallback below.
                KafkaMsg.MessageWrapper wrapper = JSON.parseObject(body, KafkaMsg.MessageWrapper.class);
                msgExt = new KafkaMsgExt(topic, wrapper.getMessageId(), key, wrapper.getMessage());
                DmgUtil.innerSetMessageHeaders(msgExt, wrapper.getHeaders());
                msgExt.setOffset(offset);
                msgExt.setPartition(partition);
            } catch (JSONException je) {
                // The raw UTF-8 text becomes the body, with a null id and no headers.
                msgExt = new KafkaMsgExt(topic, null, key, body);
                msgExt.setOffset(record.offset());
                msgExt.setPartition(record.partition());
            }
        } else {
            // Any other input class is rejected with DMGException.
            throw new DMGException("unknown receive parse type!" + clazz.getName());
        }

        return msgExt;
    }
}
