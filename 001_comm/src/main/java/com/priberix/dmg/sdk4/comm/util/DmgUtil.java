/*
 * Static helpers for message headers, gray topics and consumer flags. The check methods reject
 * header keys that are null or built-in, and header keys or values that contain the '@', '=' or
 * ',' delimiters. innerSetMessageHeaders moves recognised header entries into dedicated message
 * fields and adds the rest as plain headers. transferGrayTopic joins a topic and a group with
 * "___", and getOriginTopic and getGraySign split such a name back at the last "___". The
 * remaining methods compare sign or group strings against fixed literals, or flag a consumer
 * client as a shadow through reflection.
 */
package com.priberix.dmg.sdk4.comm.util;

import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.message.BaseMessage;
import com.priberix.infra.common.GlobalUtils;
import com.priberix.monitor.sdk.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dmg工具类.
 *
 */
public class DmgUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DmgUtil.class);

    public static final String HEADER_SPLIT = "@";
    public static final String HEADER_EQUAL = "=";
    public static final String HEADER_SUB_SPLIT = ",";

    public static final String GRAY_SIGN_PREFIX = "___";

    /**
     * Puts the group first, so topic "orders" with group "g1" gives "g1-orders"; a null group
     * throws NullPointerException.
     */
    public static String addGroupSuffixForRMQ(String topic, String group) {
        return group.concat("-").concat(topic);
    }

    /**
     * A null map is accepted and ignored; every entry's key goes through the two-argument
     * checkIllegalKV.
     */
    public static void checkHeader(Map<String, String> props) {
        if (props == null) {
            return;
        }
        Iterator<Map.Entry<String, String>> itr = props.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            checkIllegalKV(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Fails on a null key, or on a key whose trimmed form is one of the built-in header names; the
     * key " vid " is tested as "vid". val is not read.
     */
    public static void checkIllegalKV(String key, String val) {
        Preconditions.checkArgument(key != null, "message header key name can not null!");
        Preconditions.checkArgument(!Constants.BUILT_IN_MSG_HEADERS.contains(key.trim()), String.format("message header key name %s is built-in name, please change another!", key));
    }

    /**
     * Rejects a value containing any of the three header delimiters, e.g. "a=b" fails; a null
     * value throws NullPointerException instead.
     */
    public static void checkIllegalVal(String val) {
        Preconditions.checkArgument(val.indexOf(HEADER_SPLIT) <= -1 && val.indexOf(HEADER_EQUAL) <= -1 && val.indexOf(HEADER_SUB_SPLIT) <= -1, "message header val can not contains illegal character: '@', '=' or ','!");
    }

    public static void checkIllegalVal(Map<String, String> props) {
        if (props != null) {
            for (String v: props.values()) {
                checkIllegalVal(v);
            }
        }
    }

    /**
     * Runs the delimiter check on keys as well as values, so the key "x,y" is rejected just like
     * the value "x,y".
     */
    public static void checkIllegalKV(Map<String, String> props) {
        if (props != null) {
            for (Map.Entry<String, String> kv : props.entrySet()) {
                checkIllegalVal(kv.getKey());
                checkIllegalVal(kv.getValue());
            }
        }
    }

    /**
     * 内置协议中，支持的特殊消息头信息
     */
    public static void innerSetMessageHeaders(BaseMessage message, Map<String, String> props) {
        if (props == null || props.size() == 0) {
            return;
        }
        Map<String, String> propsCopy = new HashMap<String, String>(props.size());
        propsCopy.putAll(props);
        if (propsCopy.containsKey("vid")) {
            Long vid = null;
            // An unparsable vid such as "abc" is only logged, so vendorId is set to null and the
            // key is still removed.
            try {
                vid = Long.valueOf(propsCopy.get("vid"));
            } catch (Exception e) {
                LOGGER.warn("innerSetMessageHeaders parse vid error! vid: {}.", propsCopy.get("vid"), e);
            }
            message.setVendorId(vid);
            propsCopy.remove("vid");
        }
        if (propsCopy.containsKey("_ZONE")) {
            String zone = propsCopy.get("_ZONE");
            message.setZone(zone);
            propsCopy.remove("_ZONE");
        }
        // The language and locale-zone keys come from GlobalUtils, not from literals, and a blank
        // value is left in the copy as an ordinary header.
        String languageKey = GlobalUtils.getLanguageKey();
        String language = null;
        // 空值不处理，保留为普通消息头
        if (propsCopy.containsKey(languageKey) && !StringUtils.isBlank(language = propsCopy.get(languageKey))) {
            message.setLanguage(language);
            propsCopy.remove(languageKey);
        }
        String zoneKey = GlobalUtils.getZoneKey();
        String localeZone = null;
        if (propsCopy.containsKey(zoneKey) && !StringUtils.isBlank(localeZone = propsCopy.get(zoneKey))) {
            message.setLocaleZone(localeZone);
            propsCopy.remove(zoneKey);
        }
        if (propsCopy.containsKey("_PROCODE")) {
            String projectCode = propsCopy.get("_PROCODE");
            message.setRefererProCode(projectCode);
            propsCopy.remove("_PROCODE");
        }
        if (propsCopy.containsKey("_APPCODE")) {
            String appCode = propsCopy.get("_APPCODE");
            message.setRefererAppCode(appCode);
            propsCopy.remove("_APPCODE");
        }
        if (propsCopy.containsKey("_IP")) {
            String refererIp = propsCopy.get("_IP");
            message.setRefererIp(refererIp);
            propsCopy.remove("_IP");
        }
        if (propsCopy == null || propsCopy.size() == 0) {
            return;
        }


        // Reached only when some keys remain unrecognised; each of them is added as a header in
        // map iteration order.
        for (String key : propsCopy.keySet()) {
            message.addHeaders(key, propsCopy.get(key));
        }
    }

    /**
     * Cuts at the last separator, so "a___b___gray" gives "a___b"; a name without "___" gives
     * null.
     */
    public static String getOriginTopic(String grayTopic) {
        if(!grayTopic.contains(GRAY_SIGN_PREFIX)) {
            return null;
        }
        int index = grayTopic.lastIndexOf(GRAY_SIGN_PREFIX);
        return grayTopic.substring(0, index);
    }

    /**
     * Returns the text after the last separator, so "a___b___gray" gives "gray"; an empty suffix
     * is possible, e.g. "orders___" gives "".
     */
    public static String getGraySign(String grayTopic) {
        if(!grayTopic.contains(GRAY_SIGN_PREFIX)) {
            return null;
        }
        int index = grayTopic.lastIndexOf(GRAY_SIGN_PREFIX);
        return grayTopic.substring(index + GRAY_SIGN_PREFIX.length());
    }

    /**
     * Forces the private isShadowConsumer field to true; if the field is missing or cannot be set,
     * the exception is swallowed and the client stays unchanged.
     */
    public static void makeConsumerShadow(ConsumerClientTemplate consumerClient) {
        try {
            Field field = ConsumerClientTemplate.class.getDeclaredField("isShadowConsumer");
            field.setAccessible(true);
            field.set(consumerClient, true);
        } catch (NoSuchFieldException|IllegalAccessException e) {
        }
    }

    /**
     * "orders" with group "gray" gives "orders___gray". The split helpers recover both parts only
     * if the group itself contains no "___".
     */
    public static String transferGrayTopic(String topic, String group) {
        return topic + GRAY_SIGN_PREFIX + group;
    }

    public static boolean isOffLineSign(String sharedSign) {
        // Matches only the exact string "false"; "FALSE" or null give false.
        return String.valueOf(Boolean.FALSE).equals(sharedSign);
    }

    public static boolean isGrayGroup(String group) {
        return "gray".equals(group);
    }

    public static boolean isOnlineToOffline(String sign) {
        return "online.to.offline".equals(sign);
    }

    public static boolean isOnline(String sign) {
        return "online".equals(sign);
    }
}
