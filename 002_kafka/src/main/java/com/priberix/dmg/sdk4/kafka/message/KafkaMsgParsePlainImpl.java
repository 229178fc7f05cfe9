/*
 * Converts between KafkaMsg and client records without changing the body bytes. For the Apache
 * ProducerRecord, the message id and headers are packed into the record key through MessageId. For
 * the fully qualified ProducerRecord, the message id becomes the key and headers become UTF-8
 * record headers. Receiving mirrors this: a MessageAndMetadata key is unpacked with
 * MessageId.parse, while a ConsumerRecord key is taken as the id and its headers are copied. Any
 * other class gives a DMGException.
 */
package com.priberix.dmg.sdk4.kafka.message;

import com.priberix.dmg.kafka.clients.consumer.ConsumerRecord;
import com.priberix.dmg.kafka.common.header.Header;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import kafka.message.MessageAndMetadata;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMsgParsePlainImpl implements KafkaMsgParse {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaMsgParsePlainImpl.class);

    @Override
    public Object sendParse(KafkaMsg msgVo, Class clazz) throws Exception {
        String topic = msgVo.getTopic();
        String msgId = msgVo.getMessageId();

        // The class is matched by identity, so a subclass of either record type falls through to
        // the exception.
        if (clazz == ProducerRecord.class) {
            // The id and headers are packed into one key string. Unlike the partitioned variant,
            // this method does not write the id back into msgVo.
            MessageId mid = MessageId.create().realMessageId(msgVo.getMessageId()).props(msgVo.getHeaders()).build();
            return new ProducerRecord(topic, mid.getPackMessageId(), msgVo.getMessageByte());
        } else if (clazz == com.priberix.dmg.kafka.clients.producer.ProducerRecord.class) {
            // A missing id is replaced by a random UUID with its dashes removed, which is 32 hex
            // characters.
            if (msgId == null) {
                msgId = UUID.randomUUID().toString().replaceAll("-", "");
            }
            com.priberix.dmg.kafka.clients.producer.ProducerRecord pr =
                    new com.priberix.dmg.kafka.clients.producer.ProducerRecord(topic, msgId, msgVo.getMessageByte());

            if (msgVo.getHeaders() != null) {
                for (String key : msgVo.getHeaders().keySet()) {
                    // Each header value is encoded as UTF-8 bytes and so must be non-null.
                    pr.headers().add(key, msgVo.getHeaders().get(key).getBytes("UTF-8"));
                }
            }
            return pr;
        } else {
            throw new DMGException("unknown send parse type!" + clazz.getName());
        }
    }

    @Override
    public Object sendParse(KafkaMsg msgVo, int partition, Class clazz) throws Exception {
        String topic = msgVo.getTopic();
        String msgId = msgVo.getMessageId();

        if (clazz == ProducerRecord.class) {
            MessageId mid = MessageId.create().realMessageId(msgVo.getMessageId()).props(msgVo.getHeaders()).build();
            // Writes the real id back so the caller can see which id went out with the record.
            msgVo.setMessageId(mid.getRealMessageId());
            return new ProducerRecord(topic, partition, mid.getPackMessageId(), msgVo.getMessageByte());
        } else if (clazz == com.priberix.dmg.kafka.clients.producer.ProducerRecord.class) {
            if (msgId == null) {
                msgId = UUID.randomUUID().toString().replaceAll("-", "");
            }
            // Stores the id that was used, including a generated one, on the caller's message.
            msgVo.setMessageId(msgId);

            com.priberix.dmg.kafka.clients.producer.ProducerRecord pr =
                    new com.priberix.dmg.kafka.clients.producer.ProducerRecord(topic, partition, msgId, msgVo.getMessageByte());

            if (msgVo.getHeaders() != null) {
                for (String key : msgVo.getHeaders().keySet()) {
                    pr.headers().add(key, msgVo.getHeaders().get(key).getBytes("UTF-8"));
                }
            }
            return pr;
        } else {
            throw new DMGException("unknown send parse type!" + clazz.getName());
        }
    }

    @Override
    public KafkaMsgExt receiveParse(Object msgMeta, Class clazz) throws Exception {
        if (clazz == MessageAndMetadata.class) {
            MessageAndMetadata<byte[], byte[]> meta = (MessageAndMetadata<byte[], byte[]>) msgMeta;
            String topic = meta.topic();
            long offset = meta.offset();
            int partition = meta.partition();
            // Key bytes are decoded as UTF-8. A null key stays null and is passed to
            // MessageId.parse as null.
            String key = meta.key() == null ? null : new String(meta.key(), "UTF-8");
            MessageId mid = MessageId.parse(key);

            // The unpacked real id is used as both message id and key. When parse gives null, both
            // are null and no headers are set.
            KafkaMsgExt msgExt = new KafkaMsgExt(topic, mid == null ? null : mid.getRealMessageId(),
                    mid == null ? null : mid.getRealMessageId(), meta.message());
            msgExt.setOffset(offset);
            msgExt.setPartition(partition);
            if (mid != null) {
                // The packed properties go through DmgUtil.checkIllegalKV before being copied onto
                // the message as headers.
                DmgUtil.checkIllegalKV(mid.getProps());
                DmgUtil.innerSetMessageHeaders(msgExt, mid.getProps());
            }
            return msgExt;

        } else if (clazz == ConsumerRecord.class) {
            ConsumerRecord<String, byte[]> record = (ConsumerRecord<String, byte[]>) msgMeta;
            String topic = record.topic();
            long offset = record.offset();
            int partition = record.partition();
            String key = record.key();

            Map<String, String> props = null;
            // Headers are copied into a map, so a later header with the same key replaces an
            // earlier one.
            if (record.headers() != null) {
                props = new HashMap<>();
                Iterator<Header> ite = record.headers().iterator();
                while (ite.hasNext()) {
                    Header header = ite.next();
                    props.put(header.key(), new String(header.value(), "UTF-8"));
                }
            }

            // The record key is used as both message id and key.
            KafkaMsgExt msgExt = new KafkaMsgExt(topic, key, key, record.value());
            msgExt.setOffset(offset);
            msgExt.setPartition(partition);
            // props is null when record.headers() returned null; that null goes straight to
            // innerSetMessageHeaders.
            DmgUtil.innerSetMessageHeaders(msgExt, props);
            return msgExt;

        } else {
            throw new DMGException("unknown receive parse type!" + clazz.getName());
        }
    }
}
