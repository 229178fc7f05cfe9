/*
 * Holds the Kafka client config class names and the auto.offset.reset values for the 0.8.2 and 2.x
 * client lines, plus helpers that adapt a user's settings to a given MQVersion.
 * autoOffsetResetHandle keeps an offset-reset value that is valid for the version and otherwise
 * falls back to that version's tail value. processPropsCompatibility loads the matching
 * ProducerConfig or ConsumerConfig class by reflection and keeps only the properties whose keys
 * that class declares. main runs the filter on sample properties for both versions and both roles
 * and prints what survives.
 */
package com.priberix.dmg.sdk4.kafka.conf;

import com.priberix.dmg.sdk4.comm.enums.MQVersion;
import com.priberix.dmg.sdk4.comm.enums.Role;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Consts {

    public static final String KAFKA_08_PRODUCER_CONF_CLASS = "org.apache.kafka.clients.producer.ProducerConfig";
    public static final String KAFKA_08_CONSUMER_CONF_CLASS = "org.apache.kafka.clients.consumer.ConsumerConfig";
    /**
     * The 2.x config classes sit in a different package from the 0.8 ones, and
     * processPropsCompatibility chooses between the two pairs by version.
     */
    public static final String KAFKA_20_PRODUCER_CONF_CLASS = "com.priberix.dmg.kafka.clients.producer.ProducerConfig";
    public static final String KAFKA_20_CONSUMER_CONF_CLASS = "com.priberix.dmg.kafka.clients.consumer.ConsumerConfig";



    /* ---------- ---------- ---------- ---------- auto.offset.reset ---------- ---------- ---------- ---------- ---------- */
    public static final String KAFKA_08_TAIL = "largest";   // 消费新数据 (接收订阅后的新数据)
    public static final String KAFKA_08_HEAD = "smallest";  // 从头消费 (磁盘保留期内消息)
    public static final String KAFKA_20_TAIL = "latest";    // 消费新数据 (接收订阅后的新数据)
    public static final String KAFKA_20_HEAD = "earliest";  // 从头消费 (磁盘保留期内消息)
    public static final String KAFKA_20_NONE = "none";      //如果指定分区不存在已提交偏移量, 则抛出异常


    /**
     * auto.offset.reset 配置项值处理 (0.8.2:largest, smallest;  2.0.0/2.3.0:latest, earliest, none.)
     * null 则返回 null
     * illegal-0.8.2-value 则兜底到0.8.2 Largest
     * illegal-2.3.0-value 则兜底到2.3.0 Latest
     *
     * @param version {@link MQVersion}
     * @param value auto.offset.reset 配置项用户指定值
     */
    public static String autoOffsetResetHandle(MQVersion version, String value) {
        if (value == null) {
            return null;
        }

        switch (version) {
            case K_V_0_8_2:
                // For example, K_V_0_8_2 with "earliest" is not a 0.8 value, so "largest" is
                // returned.
                return KAFKA_08_HEAD.equals(value) || KAFKA_08_TAIL.equals(value) ? value : KAFKA_08_TAIL;
            case K_V_2_0_0:
            case K_V_2_3_0:
                // For example, K_V_2_3_0 with "smallest" returns "latest"; "none" is accepted only
                // for the 2.x versions.
                return KAFKA_20_TAIL.equals(value) || KAFKA_20_HEAD.equals(value) || KAFKA_20_NONE.equals(value) ? value : KAFKA_20_TAIL;
            default:
                // Any other version yields null, even for a non-null value.
                return null;
        }
    }



    /* ---------- ---------- ---------- ---------- props compatibility ---------- ---------- ---------- ---------- ---------- */
    /**
     * props compatibility
     *
     * @param props source props: Properties
     */
    public static void propsCompatibilityHandle(Properties props) {
    }


    /**
     * The sample keys mix producer, consumer and 0.8-only names, so each run shows which keys are
     * kept for that version and role.
     */
    public static void main(String[] args) {
        Properties props = new Properties();
        props.put("bootstrap.servers", "sdf");
        props.put("delivery.timeout.ms", "sdf1");
        props.put("timeout.ms", "sdf1");
        props.put("client.id", "sdfasdf");
        props.put("heartbeat.interval.ms", "sdfsdf");

        props.put("consumer.timeout.ms", "zxcv");
        props.put("zookeeper.session.timeout.ms", "sdxgg");
        props.put("rebalance.max.retries", "ddddd");


        System.out.println("## K_V_0_8_2 @@ Producer: ");
        Properties newProps = processPropsCompatibility(MQVersion.K_V_0_8_2, Role.Producer, props);
        printProps(newProps);

        System.out.println("\n## K_V_0_8_2 @@ Consumer: ");
        newProps = processPropsCompatibility(MQVersion.K_V_0_8_2, Role.Consumer, props);
        printProps(newProps);

        System.out.println("\n## K_V_2_3_0 @@ Producer: ");
        newProps = processPropsCompatibility(MQVersion.K_V_2_3_0, Role.Producer, props);
        printProps(newProps);

        System.out.println("\n## K_V_2_3_0 @@ Consumer: ");
        newProps = processPropsCompatibility(MQVersion.K_V_2_3_0, Role.Consumer, props);
        printProps(newProps);
    }
    private static void printProps(Properties properties){
        if (properties == null || properties.isEmpty()) {
            return;
        }
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            System.out.println(String.format("%s = %s", key, value));
        }
    }


    @Deprecated
    public static Properties processPropsCompatibility(MQVersion version, Role role, Properties props){
        // A missing version or role, an unlisted version, or a config class that cannot be loaded
        // all return the very same props object instead of a filtered copy.
        if (version == null || role == null) {
            return props;
        }

        String className;
        switch (version) {
            case K_V_0_8_2:
                // Any role other than Producer selects the consumer config class.
                className = role == Role.Producer ? Consts.KAFKA_08_PRODUCER_CONF_CLASS : Consts.KAFKA_08_CONSUMER_CONF_CLASS;
                break;
            case K_V_2_0_0:
            case K_V_2_3_0:
                className = role == Role.Producer ? Consts.KAFKA_20_PRODUCER_CONF_CLASS : Consts.KAFKA_20_CONSUMER_CONF_CLASS;
                break;
            default:
                return props;
        }

        // 加载原生Props
        Set<String> nativePropName = new HashSet<String>();
        ClassLoader loader = Consts.class.getClassLoader();
        try {
            Class clazz = loader.loadClass(className);

            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                String name = field.getName();
                // Only constants whose names end in _CONFIG count as keys.
                // LEAVE_GROUP_ON_CLOSE_CONFIG is skipped, so its key is dropped from the result.
                if (name.endsWith("_CONFIG") && !name.equals("LEAVE_GROUP_ON_CLOSE_CONFIG")) {   // leave.group.on.close 命名不规范
                    // These config constants are static, so the object passed to get is ignored;
                    // each value is cast to String and used as an accepted property name.
                    nativePropName.add((String) field.get(name));
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
            return props;
        }

        // props compatibility
        Properties newProps = new Properties();
        Enumeration<?> keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            // Keys must be Strings; a non-String key in props makes the cast fail.
            String name = (String) keys.nextElement();
            if (nativePropName.contains(name)) {
                newProps.put(name, props.get(name));
            }
        }

        // The result is a new Properties that holds only the recognized keys; the input props is
        // not modified.
        return newProps;
    }

}
