/*
 * Holds one message as topic, key, content and a string header map, keeping the content as a
 * string, as bytes or as both, and converting between them as UTF-8 only when asked.
 * Header-bearing constructors and setHeaders pass the whole map to DmgUtil.checkHeader, and
 * addHeaders checks one pair. The typed setters write fixed keys through realAddHeaders, which
 * creates the map on first use. Each typed getter returns null while no map exists.
 */
package com.priberix.dmg.sdk4.comm.message;

import com.alibaba.fastjson.annotation.JSONField;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.infra.common.GlobalUtils;
import com.priberix.monitor.sdk.utils.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息基础类
 */
public class BaseMessage implements Serializable {
    /**
     * 消息主题
     */
    private String topic;

    /**
     * 消息KEY
     */
    private String key;

    /**
     * 消息的字符串内容
     */
    private String message;

    /**
     * 消息的二进制内容
     */
    @JSONField(serialize = false)
    private byte[] messageByte;

    /**
     * 消息头信息
     */
    private Map<String, String> headers;

    protected BaseMessage() {
    }

    /**
     * Keeps only the string form; getMessageByte derives the bytes on first request.
     */
    public BaseMessage(String topic, String key, String message) {
        this.topic = topic;
        this.key = key;
        this.message = message;
    }

    /**
     * Keeps only the byte form; getMessage decodes it on first request.
     */
    public BaseMessage(String topic, String key, byte[] messageByte) {
        this.topic = topic;
        this.key = key;
        this.messageByte = messageByte;
    }

    /**
     * The map reference itself is stored, so later changes the caller makes to it show in this
     * message's headers.
     */
    public BaseMessage(String topic, String key, String message, Map<String, String> headers) {
        //检查key、value的合法性
        DmgUtil.checkHeader(headers);
        this.topic = topic;
        this.key = key;
        this.message = message;
        this.headers = headers;
    }

    public BaseMessage(String topic, String key, byte[] messageByte, Map<String, String> headers) {
        //检查key、value的合法性
        DmgUtil.checkHeader(headers);
        this.topic = topic;
        this.key = key;
        this.messageByte = messageByte;
        this.headers = headers;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMessage() {
        // Decodes once and caches: after the first call with only bytes set, a later
        // setMessageByte does not change what this returns unless setMessage is also called. With
        // both forms null it returns null.
        if (message == null && messageByte != null) {
            try {
                message = new String(messageByte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DMGException("getMessage error", e);
            }
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getMessageByte() {
        // Mirror of getMessage: the string is encoded as UTF-8 once and the array is kept and
        // returned itself, so "é" yields two bytes and edits to the returned array stay in this
        // message.
        if (messageByte == null && message != null) {
            try {
                messageByte = message.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DMGException("getMessage error", e);
            }
        }
        return messageByte;
    }

    public void setMessageByte(byte[] messageByte) {
        this.messageByte = messageByte;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        DmgUtil.checkHeader(headers);
        this.headers = headers;
    }

    public void addHeaders(String key, String val) {
        // The pair is checked before trimming and only the key is trimmed, so " vid " and "vid"
        // land on the same entry while the value is stored unchanged.
        DmgUtil.checkIllegalKV(key, val);
        realAddHeaders(key.trim(), val);
    }

    private void realAddHeaders(String key, String val) {
        // Creates the map with initial capacity 5 on first use; the second null check under the
        // lock stops two threads that both saw null from each installing a new map and losing the
        // other's entry.
        if (headers == null) {
            synchronized (this) {
                if (headers == null) {
                    headers = new HashMap<String, String>(5);
                }
            }
        }
        headers.put(key, val);
    }

    public void setVendorId(long vendorId) {
        // Goes straight to realAddHeaders, so this entry skips the checkIllegalKV call that
        // addHeaders makes; the value is the decimal text of the id.
        realAddHeaders("vid", String.valueOf(vendorId));
    }

    public Long getVendorId() {
        if (headers == null) {
            return null;
        }
        try {
            // A missing entry makes Long.valueOf(null) throw, as does text such as "abc"; both
            // cases return null.
            return Long.valueOf(headers.get("vid"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 设置用户本地存储编码
     */
    public void setZone(String zone) {
        //zone 不为空且不为null
        if (!StringUtils.isBlank(zone)) {
            // A blank zone is ignored, so any value set earlier stays in place.
            realAddHeaders("_ZONE", zone);
        }
    }

    public String getZone() {
        if (headers == null) {
            return null;
        }
        try {
            return headers.get("_ZONE");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取来源系统语言信息
     */
    public String getLanguage() {
        if (headers == null) {
            return null;
        }
        try {
            return headers.get(GlobalUtils.getLanguageKey());
        } catch (Exception e) {
            return null;
        }
    }

    public void setLanguage(String language) {
        // The assert runs only with assertions enabled; otherwise a null language is stored as a
        // null value.
        assert (null != language);
        realAddHeaders(GlobalUtils.getLanguageKey(), language);
    }

    /**
     * 获取来源系统Zone信息
     */
    public String getLocaleZone() {
        if (headers == null) {
            return null;
        }
        try {
            return headers.get(GlobalUtils.getZoneKey());
        } catch (Exception e) {
            return null;
        }
    }

    public void setLocaleZone(String localeZone) {
        assert (null != localeZone);
        realAddHeaders(GlobalUtils.getZoneKey(), localeZone);
    }

    /**
     * 设置来源系统项目编码
     */
    public void setRefererProCode(String projectCode) {
        // Blank codes are skipped and leave any earlier _PROCODE entry; setRefererAppCode and
        // setRefererIp follow the same rule for _APPCODE and _IP.
        if (!StringUtils.isBlank(projectCode)) {
            realAddHeaders("_PROCODE", projectCode);
        }
    }

    public String getRefererProCode() {
        if (headers == null) {
            return null;
        }
        try {
            return headers.get("_PROCODE");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 设置来源系统应用编码
     */
    public void setRefererAppCode(String appCode) {
        if (!StringUtils.isBlank(appCode)) {
            realAddHeaders("_APPCODE", appCode);
        }
    }

    public String getRefererAppCode() {
        if (headers == null) {
            return null;
        }
        try {
            return headers.get("_APPCODE");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 设置来源ip
     */
    public void setRefererIp(String refererIp) {
        if (!StringUtils.isBlank(refererIp)) {
            realAddHeaders("_IP", refererIp);
        }
    }

    public String getRefererIp() {
        if (headers == null) {
            return null;
        }
        try {
            return headers.get("_IP");
        } catch (Exception e) {
            return null;
        }
    }

    public String getDyeFlag() {
        if (headers == null) {
            return null;
        }
        try {
            // No typed setter here writes this entry; it is present only if a header map or
            // addHeaders supplied the key GlobalUtils.getFlagKey() returns.
            return headers.get(GlobalUtils.getFlagKey());
        } catch (Exception e) {
            return null;
        }
    }
}
