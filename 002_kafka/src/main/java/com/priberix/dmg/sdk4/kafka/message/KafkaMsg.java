/*
 * Message value object for both publishing and consuming. It adds an optional message id to the
 * topic, key and body held by BaseMessage. Constructors that take a string body convert it to
 * UTF-8 bytes with Constants.getByteByUTF8 and chain down to the byte-array forms. The Builder
 * fills a private no-arg instance through setters and checks topic and body only in build().
 * MessageWrapper is the JSON envelope (body text, id, headers) that the wrap parser writes and
 * reads.
 */
package com.priberix.dmg.sdk4.kafka.message;

import com.alibaba.fastjson.JSON;
import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.message.BaseMessage;
import com.priberix.dmg.sdk4.comm.util.Preconditions;

import java.util.Map;

/**
 * @Description: the MQ message which can be published or consumed
 */
public class KafkaMsg extends BaseMessage {
    /**
     * Stays null unless a constructor, setter or the builder sets it. The send parsers may write a
     * generated or packed id back into it.
     */
    private String messageId;

    /**
     * Used only by the Builder; leaves every field unset.
     */
    private KafkaMsg() {
    }

    public KafkaMsg(String topic, String message) {
        this(topic, Constants.getByteByUTF8(message));
    }

    public KafkaMsg(String topic, byte[] messageByte) {
        // The key is null in this form.
        this(topic, null, messageByte);
    }

    public KafkaMsg(String topic, String key, String message) {
        this(topic, key, Constants.getByteByUTF8(message));
    }

    public KafkaMsg(String topic, String messageId, String key, String message) {
        this(topic, messageId, key, Constants.getByteByUTF8(message));
    }

    /**
     * This form leaves messageId null.
     */
    public KafkaMsg(String topic, String key, byte[] messageByte) {
        super(topic, key, messageByte);
    }

    public KafkaMsg(String topic, String messageId, String key, byte[] messageByte) {
        super(topic, key, messageByte);
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        // fastjson serializes through getters, so the output includes every property that
        // BaseMessage exposes as a getter.
        return JSON.toJSONString(this);
    }

    public static Builder create() {
        return new Builder();
    }


    /**
     * The wrap parser turns this into JSON as the whole record value and parses it back on
     * receive. The body travels as text, not bytes.
     */
    public static class MessageWrapper {
        private String message;
        private String messageId;
        private Map<String, String> headers;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }
    }

    public static class Builder {
        /**
         * One instance per builder. build() returns this same object, so setters called after
         * build() change the message already returned.
         */
        private KafkaMsg msg = new KafkaMsg();

        private Builder() {
        }

        public Builder topic(String topic) {
            msg.setTopic(topic);
            return this;
        }

        public Builder message(String message) {
            msg.setMessage(message);
            return this;
        }

        public Builder message(byte[] binaryMessage) {
            msg.setMessageByte(binaryMessage);
            return this;
        }

        public Builder partitionKey(String partitionKey) {
            msg.setKey(partitionKey);
            return this;
        }

        /**
         * vendorId, language and localeZone reject null through checkArgument. The other setters
         * accept null and only build() checks topic and body.
         */
        public Builder vendorId(Long vendorId) {
            Preconditions.checkArgument(vendorId != null, "vendorId can not be null");
            msg.setVendorId(vendorId);
            return this;
        }

        public Builder language(String language) {
            Preconditions.checkArgument(language != null, "language can not be null");
            msg.setLanguage(language);
            return this;
        }

        public Builder localeZone(String localeZone) {
            Preconditions.checkArgument(localeZone != null, "localeZone can not be null");
            msg.setLocaleZone(localeZone);
            return this;
        }

        /**
         * Delegates to BaseMessage.addHeaders, so each call adds one more header to the message.
         */
        public Builder header(String key, String value) {
            msg.addHeaders(key, value);
            return this;
        }

        public Builder messageId(String messageId) {
            msg.setMessageId(messageId);
            return this;
        }

        public KafkaMsg build() {
            Preconditions.checkArgument(msg.getTopic() != null, "topic can not be null");
            // Either a string body or a byte body is enough. For example,
            // create().topic("t").message(new byte[0]).build() passes because the array is
            // non-null even though it is empty.
            Preconditions.checkArgument(msg.getMessage() != null || msg.getMessageByte() != null, "message body can not be null");
            return msg;
        }
    }
}
