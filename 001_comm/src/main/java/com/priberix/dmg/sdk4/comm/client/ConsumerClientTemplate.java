/*
 * Base for consumers bound to one topic and group, adding permission resolution and a JVM-wide
 * registry of live consumers keyed "topic@group". initPermissionCheck resolves the cluster, from
 * gray clusters for shadow consumers and otherwise from the regular lookup. It then checks the
 * queue type, validates the READ permission and runs any migrate init, leaving cluster and perm
 * set for later use. Static methods restart, pause, resume or query every registered consumer. The
 * shared allClientPaused flag must agree with each consumer's own paused flag, or queryAll throws.
 */
package com.priberix.dmg.sdk4.comm.client;

import com.alibaba.fastjson.JSON;
import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.auth.Cluster.Permission;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费端模板封装类
 *
 */
public abstract class ConsumerClientTemplate extends ClientTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerClientTemplate.class);

    /**
     * Trimmed by its setter; together with group it forms both the registry key and the permission
     * key.
     */
    private String topic;

    private String group;

    /**
     * Null until initPermissionCheck succeeds, so getPerms before that returns a list holding
     * null.
     */
    protected Permission perm;

    /**
     * Resolved by initPermissionCheck and read by handleTopicIfOfflineGroup, which needs it to be
     * non-null.
     */
    protected Cluster cluster;

    /**
     * Read by queryAll to check agreement with the global pause flag and by restartSelf to decide
     * whether to resume first.
     */
    public volatile boolean paused = false;

    /**
     * 消费者是否是影子消费者
     */
    private volatile boolean isShadowConsumer;

    /**
     * 消费者注册表，key为topic@group
     */
    protected static Map<String, ConsumerClientTemplate> consumeTaskMap = new ConcurrentHashMap<>();

    /**
     * True only while restartAll waits for its restart tasks, and reset in its finally block.
     */
    protected static volatile boolean restarting = false;

    /**
     * 创建消费者，各自继承类实现
     *
     */
    protected abstract void createConsumer();

    /**
     * 是否是影子消费者
     */
    public final boolean isShadowConsumer() {
        return this.isShadowConsumer;
    }

    /**
     * 标记此消费者为影子消费者
     */
    protected void makeConsumerShadow() {
        this.isShadowConsumer = true;
    }

    /**
     * 开启，重启
     */
    public abstract void start();

    /**
     * 暂停
     */
    public abstract void pause();

    /**
     * 继续消费
     */
    public abstract void resume();

    /**
     * 添加任务到{@link #consumeTaskMap}
     *
     * @param consumer 消费者
     */
    protected void updateConsumeTaskMap(ConsumerClientTemplate consumer) {
        // The key comes from this instance's topic and group, but the consumer passed in is what
        // gets stored.
        String key = this.topic + "@" + this.group;

        consumeTaskMap.put(key, consumer);
    }

    /**
     * 删除 {@link #consumeTaskMap} 中的Consumer
     */
    protected void removeConsumer() {
        // Removal uses the current topic and group, so changing them after registering leaves the
        // old entry in place.
        String key = this.topic + "@" + this.group;

        consumeTaskMap.remove(key);
    }

    /**
     * 根据topic,group获取对应的ConsumerClientTemplate
     *
     * @param topic 主题
     * @param group 组
     * @return 消费者
     */
    public static ConsumerClientTemplate getConsumerClient(String topic, String group) {
        // Example: topic "orders" and group "g1" look up "orders@g1"; null parts become the text
        // "null".
        String key = topic + "@" + group;

        return consumeTaskMap.get(key);
    }

    /**
     * 初始化权限
     */
    protected void initPermissionCheck() {
        // group纳入权限key的一部分
        String permKey = isShadowConsumer() ? Cluster.genPermKey(DmgUtil.getOriginTopic(this.topic),
                Right.READ, group) : Cluster.genPermKey(topic, Right.READ, group);
        // A shadow consumer's permission key uses the origin topic, while the cluster comes from
        // the gray lookup.
        if (isShadowConsumer()) {
            // 灰度区域的影子消费者获取灰度区域的权限信息
            cluster = getAvailableGrayClusterInfo(permKey);
        } else {
            // 获取权限默认从其所在的组获取
            cluster = getClusterInfo(topic, group);
        }
        // Only the gray path can yield null here, because getClusterInfo(topic, group) throws when
        // nothing matches.
        if (cluster == null) {
            throw new DMGException(String.format("you don't have read permission for topic %s, secretKey: %s",
                    this.topic, "******"));
        }
        // 校验是否与集群的mq类型一致
        if (cluster.getMqType() != getMqType()) {
            // Rejects a cluster whose queue type differs from this client's before any permission
            // is checked.
            throw new DMGException(String.format("auth cluster mqType[%s] do not match client " + "mqType[%s], please check! topic: %s ",
                    cluster.getMqType(), getMqType(), getTopic()));
        }

        // Throws when the permission is missing, and fills its flow group and zone from the
        // cluster when they are unset.
        perm = super.checkPermission(cluster, permKey);

        // A failed migrate request aborts initialization with the permission in the message.
        if (!migrateInit(this.perm)) {
            throw new DMGException(String.format("migrate init oper failed! %s", JSON.toJSONString(perm)));
        }
    }

    @Override
    public List<Permission> getPerms() {
        // A fresh one-element list is built on every call.
        List<Permission> perms = new ArrayList<Permission>();

        perms.add(perm);

        return perms;
    }

    /**
     * 生成consumers ID
     *
     * @return consumer ID
     */
    protected String generateConsumerInstanceId() {
        // The format is group, absolute topic hash, default client id, flow group; for example
        // group "g1" and flow group "f" give "g1-<hash>-<id>-f".
        return String.format("%s-%s-%s-%s", this.group, Math.abs(this.topic.hashCode()), Constants.DEF_CLIENT_ID_VAL,
                this.dmgConfigs.getFlowGroupCode());
    }

    /**
     * @return the topic
     */
    public String getTopic() {
        return this.topic;
    }

    /**
     * @param topic 主题
     */
    public void setTopic(String topic) {
        // Trimming means " t1 " and "t1" register and authorize as the same topic; null stays
        // null.
        if (topic != null) {
            topic = topic.trim();
        }

        this.topic = topic;
    }

    /**
     * @return 返回group
     */
    public String getGroup() {
        return this.group;
    }

    /**
     * @param group 组
     */
    public void setGroup(String group) {
        if (group != null) {
            group = group.trim();
        }

        this.group = group;
    }

    public static void restartAll() {
        // The cached cluster lists are dropped before any consumer restarts.
        clearClusterMap();
        // The registry is copied first so restarts that add or remove entries do not disturb this
        // loop.
        List<ConsumerClientTemplate> consumers = new ArrayList<>();
        consumers.addAll(consumeTaskMap.values());
        LOGGER.info("restart consumers begin, restart size: {}.", consumers.size());
        // Up to five consumers restart at once.
        ExecutorService restartPool = Executors.newFixedThreadPool(5);
        // One count per consumer; with no consumers the await returns at once.
        final CountDownLatch restartLatch = new CountDownLatch(consumers.size());
        try {
            restarting = true;
            for (final ConsumerClientTemplate c : consumers) {
                restartPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Counting down in finally keeps a failing restart from leaving the
                            // wait below blocked forever.
                            c.restart();
                        } finally {
                            restartLatch.countDown();
                        }
                    }
                });

            }

            restartLatch.await();

        } catch (InterruptedException e) {
            // The interrupt status is restored before returning; shutdown still runs and lets
            // queued restarts finish in the background.
            Thread.currentThread().interrupt();
            return;
        } finally {
            restarting = false;
            restartPool.shutdown();
        }
    }

    /**
     * Global pause state set only by pauseAll and resumeAll, and compared against each consumer's
     * paused flag in queryAll.
     */
    private static volatile boolean allClientPaused = false;

    /**
     * @return 所有消费者处于暂停状态时返回true，否则返回false
     */
    public static boolean allConsumersPaused() {
        return allClientPaused;
    }

    /**
     * 恢复所有consumer消费
     */
    public synchronized static void resumeAll() {
        // Synchronized on the class, so two resumeAll calls cannot interleave.
        Collection<ConsumerClientTemplate> consumers = consumeTaskMap.values();
        LOGGER.info("try to resume all consumers, size: {}.", consumers.size());
        for (ConsumerClientTemplate c : consumers) {
            try {
                c.resume();
            } catch (Exception e) {
                // The first failure stops the loop, leaving later consumers untouched and the
                // global flag unchanged.
                throw new DMGException(e);
            }
        }
        allClientPaused = false;
        LOGGER.info("all consumers have been resumed successfully!");
    }

    /**
     * 暂停所有consumer消费
     */
    public static void pauseAll() {
        // Like resumeAll, the first failing consumer aborts the loop before the global flag is
        // set.
        Collection<ConsumerClientTemplate> consumers = consumeTaskMap.values();
        LOGGER.info("try to pause all consumers, size: {}.", consumers.size());
        for (ConsumerClientTemplate c : consumers) {
            try {
                c.pause();
            } catch (Exception e) {
                throw new DMGException(e);
            }
        }
        allClientPaused = true;
        LOGGER.info("all consumers have been paused successfully!");
    }

    /**
     * 查询consumers的状态信息
     * 
     * @return  true：当客户端处于pause状态，false：非pause状态。
     */
    public static boolean queryAll() {
        Collection<ConsumerClientTemplate> consumers = consumeTaskMap.values();
        LOGGER.info("try to query state of all consumers, size: {}.", consumers.size());
        //TODO 增加精确控制，Consumers数据在变化中！！！
        if (allClientPaused) {
            // When globally paused, every consumer must have paused set, or the state counts as
            // inconsistent.
            for (ConsumerClientTemplate c : consumers) {
                if (!c.paused) {
                    throw new IllegalStateException("The state of the consumer instances are inconsistent(Some are suspended "
                            + "states,Some are resumed states!");
                }
            }
            return allClientPaused;
        }

        // When not globally paused, any paused consumer is inconsistent; an empty registry just
        // returns the flag.
        for (ConsumerClientTemplate c : consumers) {
            if (c.paused) { throw new IllegalStateException("The state of the consumer instances are inconsistent(Some are suspended "
                            + "states,Some are resumed states!"); }
        }
        return allClientPaused;
    }

    /**
     * 重启consumer
     */
    protected void restartSelf() {
        // A paused consumer is resumed first, then destroyed, reinitialized and started in that
        // order.
        if (paused) {
            resume();
        }
        doDestroy();
        doInit();
        start();
    }

    /**
     * 根据已经存在的消费者创建新的影子消费者
     * 
     * @return 新的消费者
     */
    public abstract ConsumerClientTemplate cloneNewShadowConsumer(String topic);

    /**
     * 处理那个off-line组，topic跟组没有对应关系，直接获取对应的灰度topic信息
     */
    protected String handleTopicIfOfflineGroup(String topic) {
        //影子消费者直接使用原topic
        if (isShadowConsumer()) {
            // A shadow consumer already holds its gray topic, so no translation is applied.
            return topic;
        }
        //离线组且集群为灰度组时，订阅对应的灰度topic
        if (DmgUtil.isOffLineSign(this.dmgConfigs.getShareSign())
                && DmgUtil.isGrayGroup(this.cluster.getFlowGroupCode())) {
            // An offline instance bound to a gray cluster subscribes to the gray form of the topic
            // built from its own flow group code.
            return DmgUtil.transferGrayTopic(topic, dmgConfigs.getFlowGroupCode());
        }
        return topic;
    }
}
