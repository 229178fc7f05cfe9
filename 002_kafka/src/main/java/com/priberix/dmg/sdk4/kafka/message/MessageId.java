/*
 * Packs a message ID and its headers into one key string for 0.8.2 messages and parses such keys
 * back. The builder supplies a random ID when none is given and copies the headers in order.
 */
package com.priberix.dmg.sdk4.kafka.message;

import com.priberix.dmg.sdk4.comm.util.DmgUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 0.8.2版本的消息没有消息头，消息ID与消息头打包在key中：realMessageId@k1=v1,k2=v2
 * <br> 分隔符为{@link DmgUtil}保留的字符，消息头的key、value中不允许出现
 */
public class MessageId {

    private String realMessageId;

    private Map<String, String> props;

    private MessageId(String realMessageId, Map<String, String> props) {
        this.realMessageId = realMessageId;
        this.props = props;
    }

    public static Builder create() {
        return new Builder();
    }

    /**
     * 解析打包的消息ID，非打包格式的key返回null
     */
    public static MessageId parse(String packMessageId) {
        if (packMessageId == null) {
            return null;
        }
        // The last separator is used, so the real ID may contain it but the headers may not. An
        // index of 0 or -1, meaning an empty ID or no separator, marks the key as not packed.
        int idx = packMessageId.lastIndexOf(DmgUtil.HEADER_SPLIT);
        if (idx <= 0) {
            return null;
        }
        Map<String, String> props = new LinkedHashMap<String, String>();
        String packProps = packMessageId.substring(idx + DmgUtil.HEADER_SPLIT.length());
        if (!packProps.isEmpty()) {
            // split takes regular expressions, and the -1 limit keeps empty pieces, so a trailing
            // sub-separator yields an empty pair that fails below.
            for (String kv : packProps.split(DmgUtil.HEADER_SUB_SPLIT, -1)) {
                String[] pair = kv.split(DmgUtil.HEADER_EQUAL, -1);
                // Each pair needs exactly one equals separator and a non-empty key; one bad pair
                // rejects the whole key, while an empty value is kept.
                if (pair.length != 2 || pair[0].isEmpty()) {
                    return null;
                }
                props.put(pair[0], pair[1]);
            }
        }
        return new MessageId(packMessageId.substring(0, idx), props);
    }

    /**
     * 打包后的消息ID，作为0.8.2消息的key
     */
    public String getPackMessageId() {
        StringBuilder builder = new StringBuilder(realMessageId).append(DmgUtil.HEADER_SPLIT);
        for (Map.Entry<String, String> kv : props.entrySet()) {
            builder.append(kv.getKey()).append(DmgUtil.HEADER_EQUAL).append(kv.getValue())
                    .append(DmgUtil.HEADER_SUB_SPLIT);
        }
        // With pairs present, the last appended character is the trailing sub-separator and is
        // removed. With none, the result ends in the header separator, which parse reads back as
        // an empty map.
        if (!props.isEmpty()) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public String getRealMessageId() {
        return realMessageId;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public static class Builder {
        private String realMessageId;
        private Map<String, String> props;

        private Builder() {
        }

        public Builder realMessageId(String realMessageId) {
            this.realMessageId = realMessageId;
            return this;
        }

        public Builder props(Map<String, String> props) {
            this.props = props;
            return this;
        }

        public MessageId build() {
            if (realMessageId == null || realMessageId.trim().equals("")) {
                // A blank ID becomes a 32-character hex UUID without dashes.
                realMessageId = UUID.randomUUID().toString().replaceAll("-", "");
            }
            return new MessageId(realMessageId, props == null ? Collections.<String, String>emptyMap()
                    : new LinkedHashMap<String, String>(props));
        }
    }
}
