/*
 * Reads settings from a classpath properties file loaded once by init; after that, the instance
 * getters return trimmed values, or typed values that fall back to a default. The static helpers
 * do the same lookups on any Properties object, but treat a null map as empty and do not trim.
 * printProps logs a Properties object, skipping two connection keys, and clone copies one into a
 * new object.
 */
package com.priberix.dmg.sdk4.comm.util;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dmg配置文件工具类.
 *
 */
public class PropsUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropsUtil.class);

    /**
     * Stays null until init succeeds, and every instance getter calls checkInit first, so any read
     * before init throws IllegalStateException.
     */
    private Properties props; //此factory的全局配置


    //dmg获取参数只能是此处，init之后， 才可以使用

    /**
     * 初始化dmg运行时上下文
     */
    public void init(String propsFile) {
        // props is replaced before loading. A missing resource or an unreadable file is logged and
        // rethrown as an Error, so startup stops instead of running without settings.
        try (InputStream in = PropsUtil.class.getClassLoader().getResourceAsStream(propsFile)) {
            props = new Properties();
            props.load(in);
        } catch (Exception e) {
            LOGGER.error(String.format("sdk init props from file [%s] error!", propsFile), e);
            throw new Error(e);
        }
    }

    public String get(String key) {
        // A missing key yields the empty string.
        return get(key, "");
    }

    public String get(String key, String defVal) {
        checkInit();
        // The value is trimmed and so is the default when the key is missing, so defVal must not
        // be null.
        return props.getProperty(key, defVal).trim();
    }

    /**
     * " 42 " gives 42 after trimming; a missing key returns defVal, and an unparsable value is
     * logged and also returns defVal.
     */
    public Integer getInt(String key, Integer defVal) {
        checkInit();
        try {
            String v = props.getProperty(key);
            if (v == null) {
                return defVal;
            }
            return Integer.valueOf(v.trim());
        } catch (Exception e) {
            LOGGER.warn("getInt {} error: {}", key, e.getMessage());
        }
        return defVal;
    }

    public Long getLong(String key, Long defVal) {
        checkInit();
        try {
            String v = props.getProperty(key);
            if (v == null) {
                return defVal;
            }
            return Long.valueOf(v.trim());
        } catch (Exception e) {
            LOGGER.warn("getLong {} error: {}", key, e.getMessage());
        }
        return defVal;
    }

    /**
     * Boolean.valueOf maps anything other than "true", in any case, to false, so "yes" gives false
     * rather than defVal.
     */
    public Boolean getBool(String key, Boolean defVal) {
        checkInit();
        try {
            String v = props.getProperty(key);
            if (v == null) {
                return defVal;
            }
            return Boolean.valueOf(v.trim());
        } catch (Exception e) {
            LOGGER.warn("getBool {} error: {}", key, e.getMessage());
        }
        return defVal;
    }

    private void checkInit() {
        if (props == null) {
            throw new IllegalStateException("PropsUtil is not initialized yet!");
        }
    }

    /**
     * 打印入参
     */
    public static void printProps(Properties props) {
        if (props == null || props.isEmpty()) {
            return;
        }
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if ("metadata.broker.list".equals(key) || "zookeeper.connect".equals(key)) {
                continue;
            }
            LOGGER.info("init param: {} = {}", key, value);
        }
    }

    /**
     * Unlike the instance get, the value is returned untrimmed, and a null map gives defVal.
     */
    public static String get(Properties props, String key, String defVal) {
        if (props == null) {
            return defVal;
        }
        String val = props.getProperty(key);
        if (val != null) {
            return val;
        }
        return defVal;
    }

    /**
     * Gives null for a null map, a missing key or an unparsable value; there is no trim, so " 5"
     * is logged and gives null.
     */
    public static Integer getInt(Properties props, String key) {
        if (props == null) {
            return null;
        }
        String val = props.getProperty(key);
        if (val == null) {
            return null;
        }
        try {
            return Integer.valueOf(val);
        } catch (Exception e) {
            LOGGER.warn("param key {} getInt error: {}", key, e.getMessage());
        }
        return null;
    }

    /**
     * Same rules as the boxed version, but defVal is returned in place of null.
     */
    public static int getInt(Properties props, String key, int defVal) {
        if (props == null) {
            return defVal;
        }
        String val = props.getProperty(key);
        if (val == null) {
            return defVal;
        }
        try {
            return Integer.valueOf(val);
        } catch (Exception e) {
            LOGGER.warn("param key {} getInt error: {}", key, e.getMessage());
        }
        return defVal;
    }

    public static Long getLong(Properties props, String key) {
        if (props == null) {
            return null;
        }
        String val = props.getProperty(key);
        if (val == null) {
            return null;
        }
        try {
            return Long.valueOf(val);
        } catch (Exception e) {
            LOGGER.warn("param key {} getLong error: {}", key, e.getMessage());
        }
        return null;
    }

    public static long getLong(Properties props, String key, long defVal) {
        if (props == null) {
            return defVal;
        }
        String val = props.getProperty(key);
        if (val == null) {
            return defVal;
        }
        try {
            return Long.valueOf(val);
        } catch (Exception e) {
            LOGGER.warn("param key {} getLong error: {}", key, e.getMessage());
        }
        return defVal;
    }

    /**
     * A value other than "true", in any case, gives false, not defVal.
     */
    public static boolean getBool(Properties props, String key, boolean defVal) {
        if (props == null) {
            return defVal;
        }
        String val = props.getProperty(key);
        if (val == null) {
            return defVal;
        }
        try {
            return Boolean.valueOf(val);
        } catch (Exception e) {
            LOGGER.warn("param key {} getBool error: {}", key, e.getMessage());
        }
        return defVal;
    }

    /**
     * Makes a new Properties holding the same entries, so adding or removing keys in the copy
     * leaves the source untouched.
     */
    public static Properties clone(Properties props) {
        Properties clone = new Properties();
        clone.putAll(props);
        return clone;
    }

}
