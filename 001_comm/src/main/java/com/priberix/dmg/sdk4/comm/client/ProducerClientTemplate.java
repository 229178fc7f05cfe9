/*
 * Keeps, for each producer, maps from topic write-permission keys to the clusters that may take
 * its messages: one built from the regular cluster list and one from the gray cluster list. For
 * each send it picks a cluster and producer from these maps. Subclasses supply createProducers and
 * pickProducer0. permClusterMap must be filled before initPermsCheck and initProducer, which both
 * read it. A daemon thread rebuilds both maps every 10 seconds. Before a send, the message helpers
 * rewrite the topic and add headers from the chosen sign and from GlobalUtils values. A static map
 * keyed by joined topics lets restartAll reach every registered producer, and the started flag
 * with wait/notify holds senders back while a restart runs.
 */
package com.priberix.dmg.sdk4.comm.client;

import com.alibaba.fastjson.JSON;
import com.priberix.dmg.sdk4.comm.AbstractConfigs;
import com.priberix.dmg.sdk4.comm.Constants;
import com.priberix.dmg.sdk4.comm.Tuple;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.exception.DMGSendException;
import com.priberix.dmg.sdk4.comm.message.BaseMessage;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.infra.common.GlobalUtils;
import com.priberix.monitor.sdk.Monitor;
import com.priberix.monitor.sdk.utils.MonitorUtils;
import com.priberix.monitor.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for concrete producers; the permission maps and the started flag belong to one
 * instance, while produceTaskMap is shared by all instances.
 */
public abstract class ProducerClientTemplate extends ClientTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProducerClientTemplate.class);
    /**
     * 当前客户端所生产消息对应的所有topic
     */
    protected Set<String> topics;

    /**
     * 封装permClusterMap权限的list，用于扫描打印输出
     */
    private List<Cluster.Permission> permList = new ArrayList<>();

    /**
     * Null until scheduleUpdateGrayPermission creates it, which is why stop checks for null before
     * shutting it down.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * 缓存Map的key为写权限key（topic + WRITE），value为对应集群
     */
    protected volatile Map<String, Cluster> permClusterMap = new HashMap<>();

    /**
     * Same key form as permClusterMap but filled from getGrayClusterInfo; the refresh paths
     * replace it whole instead of editing it, so a sending thread reads either the old map or the
     * new one.
     */
    protected volatile Map<String, Cluster> grayPermClusterMap = new HashMap<>();

    /**
     * 保存topics与对应producer的映射，这里的key使用多个topic逗号串在一起
     */
    public static Map<String, ProducerClientTemplate> produceTaskMap = new ConcurrentHashMap<>();

    /**
     * 重新加载shutdown标识
     */
    private AtomicBoolean started = new AtomicBoolean(true);

    /**
     * Read once when the class loads, from the system property whose name AbstractConfigs gives;
     * it stays null if the property is unset, and attachReferer copies it onto every message.
     */
    private static final String REFERER_ZONE = System.getProperty(AbstractConfigs.getPriberixZoneEnvName());

    /**
     * Resolved once when the class loads and shared by all producers in the JVM.
     */
    private static final String REFERER_IP = MonitorUtils.getLocalIP();

    /**
     * Adds entries to the existing permClusterMap rather than replacing it, so entries from an
     * earlier call remain; topics must already be set or topics.contains throws a
     * NullPointerException.
     */
    protected void initClusterInfo() {
        List<Cluster> clusterList = super.getClusterInfo();
        // 组织Topic维度权限Map数据结构， {Topic#WRITE权限key} -> cluster
        for (Cluster cluster : clusterList) {
            if (cluster.getPermissions() != null) {
                for (String permKey : cluster.getPermissions().keySet()) {
                    Cluster.Permission perm = cluster.getPermissions().get(permKey);
                    if (perm.getRight() == Right.WRITE && topics.contains(perm.getTopic())) {
                        //当前客户端需要推送的Topic权限范围
                        permClusterMap.put(permKey, cluster);
                    }
                }
            }
        }
    }

    /**
     * 用于刷新权限的调用
     */
    protected Map<String, Cluster> getPermClusterMap() {
        // Applies the same WRITE-and-own-topic filter as initClusterInfo but into a fresh map, so
        // the scheduled refresh can publish it in one assignment; if two clusters hold the same
        // key, the later one in the list wins.
        List<Cluster> clusterList = super.getClusterInfo();
        Map<String, Cluster> tempPermClusterMap = new HashMap<String, Cluster>();
        // 组织Topic维度权限Map数据结构， {Topic#WRITE权限key} -> cluster
        for (Cluster cluster : clusterList) {
            if (cluster.getPermissions() != null) {
                for (String permKey : cluster.getPermissions().keySet()) {
                    Cluster.Permission perm = cluster.getPermissions().get(permKey);
                    if (perm.getRight() == Right.WRITE && topics.contains(perm.getTopic())) {
                        //当前客户端需要推送的Topic权限范围
                        tempPermClusterMap.put(permKey, cluster);
                    }
                }
            }
        }
        return tempPermClusterMap;
    }

    /**
     * 开启定时任务用于权限更新
     */
    protected void startTaskWhenOfflineGroup() {
        // Loads the gray map once on the calling thread, so an initProducer that follows sees gray
        // clusters without waiting for the first scheduled run.
        updateGrayClusterInfo();
        //每个10s更新一次权限
        scheduleUpdateGrayPermission();
    }

    /**
     * 刷新权限
     */
    protected void updateGrayClusterInfo() {
        // The local shadows the field; printGraySwitchStatus must compare the old field with the
        // new map before the assignment below overwrites it.
        Map<String, Cluster> permClusterMap = getGrayPermClusterMap();
        printGraySwitchStatus(grayPermClusterMap, permClusterMap);
        grayPermClusterMap = permClusterMap;
    }

    protected Map<String, Cluster> getGrayPermClusterMap() {
        List<Cluster> grayClusterInfo = getGrayClusterInfo();
        Map<String, Cluster> grayPermClusterMap = new HashMap<String, Cluster>();
        // 组织Topic维度权限Map数据结构， {Topic#WRITE权限key} -> cluster
        for (Cluster cluster : grayClusterInfo) {
            if (cluster.getPermissions() != null) {
                for (String permKey : cluster.getPermissions().keySet()) {
                    Cluster.Permission perm = cluster.getPermissions().get(permKey);
                    if (perm.getRight() == Right.WRITE && topics.contains(perm.getTopic())) {
                        grayPermClusterMap.put(permKey, cluster);
                    }
                }
            }
        }
        return grayPermClusterMap;
    }

    protected void scheduleUpdateGrayPermission() {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("update.permission");
                thread.setDaemon(true);
                return thread;
            }
        });
        // With a fixed delay, the first run comes 10 s after scheduling and each later run starts
        // 10 s after the previous one ends, so runs never overlap.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // Producers are created before the new map is published; if anything throws,
                    // the old permClusterMap stays in use and the next run retries.
                    Map<String, Cluster> remotePermClusterMap = getPermClusterMap();
                    createProducers(new HashSet<Cluster>(remotePermClusterMap.values()));
                    permClusterMap = remotePermClusterMap;
                } catch (Throwable e) {
                    //Ignore
                }

                try {
                    // Gray producers are created only when the gray map goes from empty to
                    // non-empty. This block runs even if the regular refresh above failed.
                    Map<String, Cluster> remoteGrayPermClusterMap = getGrayPermClusterMap();
                    if (grayPermClusterMap.isEmpty() && !remoteGrayPermClusterMap.isEmpty()) {
                        createProducers(new HashSet<Cluster>(remoteGrayPermClusterMap.values()));
                    }
                    printGraySwitchStatus(grayPermClusterMap, remoteGrayPermClusterMap);
                    grayPermClusterMap = remoteGrayPermClusterMap;
                } catch (Throwable e) {
                    //Ignore
                }
            }
        }, 10000, 10000, TimeUnit.MILLISECONDS);
    }

    /**
     * 调用执行前need保证权限初始化命令已执行
     */
    protected void initProducer() {
        // Takes the union of the clusters named by both maps, so a cluster found in both is passed
        // to createProducers once.
        Set<Cluster> mergedCluster = new HashSet<>();
        Set<Cluster> clusters = getClusterFromPerMap(this.permClusterMap);
        Set<Cluster> grayClusters = getClusterFromPerMap(this.grayPermClusterMap);
        mergedCluster.addAll(clusters);
        mergedCluster.addAll(grayClusters);
        createProducers(mergedCluster);
    }

    /**
     * 从权限map中获取对应的集群
     */
    private Set<Cluster> getClusterFromPerMap(Map<String, Cluster> perMap) {
        // Looks up each of this client's topics. Topics without an entry are skipped, while a type
        // mismatch or a failed migrateInit throws and aborts initProducer. An empty map returns an
        // empty set at once.
        Set<Cluster> clusterSet = new HashSet<>();
        if (perMap.isEmpty()) {
            return clusterSet;
        }
        for (String topic : topics) {
            String permKey = getProducerPermKey(topic);
            Cluster cluster = perMap.get(permKey);
            if (cluster == null) {
                continue;
            }
            if (cluster.getMqType() != this.getMqType()) {
                throw new DMGException(String.format("auth cluster mqType[%s] do not match client mqType[%s], please check! topics: %s ", cluster.getMqType(), this.getMqType(), getTopics().toString()));
            }

            Cluster.Permission perm = cluster.getPermissions() == null ? null : cluster.getPermissions().get(permKey);
            if (perm == null) {
                continue;
            }
            //topic级别执行迁移动作
            if (!migrateInit(perm)) {
                throw new DMGException(String.format("migrate init oper failed! %s", JSON.toJSONString(perm)));
            }
            clusterSet.add(cluster);
        }
        return clusterSet;
    }

    /**
     * 权限初始化成功之后，依据Map获取到的MQ集群信息执行producer初始化
     */
    protected abstract void createProducers(Set<Cluster> clusters);

    protected String getProducerPermKey(String topic) {
        return Cluster.genPermKey(topic, Right.WRITE, null);
    }

    /**
     * 生成Producer唯一clientId
     */
    protected String genProducerInstanceId(Cluster cluster) {
        // The random suffix ranges from 0 to 999, so two ids for the same cluster usually differ
        // but can match; for example, cluster code A and flow group G give
        // "A-G-<DEF_CLIENT_ID_VAL>-417".
        return String.format("%s-%s-%s-%s", cluster.getClusterCode(), cluster.getFlowGroupCode(),
                Constants.DEF_CLIENT_ID_VAL, new Random().nextInt(1000));
    }

    /**
     * 依据集群与Topic信息检测Producer权限
     */
    protected void initPermsCheck() {
        // Each call appends one permission per topic to permList without clearing it first.
        for (String topic : this.topics) {
            Cluster.Permission perm = sendPermsCheck(topic);
            permList.add(perm);
        }
    }

    /**
     * 用topic检查配置权限
     */
    protected Cluster.Permission sendPermsCheck(String topic) {
        String permKey = getProducerPermKey(topic);
        // The thrown message masks the secret key and lists the other settings to help find the
        // wrong one.
        if (!this.permClusterMap.containsKey(permKey)) {
            throw new DMGException(String.format("you don't have write permission for topic='%s'. Other config details: projectCode='%s', appCode='%s', secretKey='%s', serverAddr='%s', mqType='%s'", topic, this.dmgConfigs.getProjectCode(), this.dmgConfigs.getAppCode(), "******", authInfo.getServerAddr(), getMqType()));
        }
        return super.checkPermission(this.permClusterMap.get(permKey), permKey);
    }

    protected Cluster getClusterByTopic(String topic) {
        return this.permClusterMap.get(this.getProducerPermKey(topic));
    }

    protected Cluster getGrayClusterByTopic(String topic) {
        return this.grayPermClusterMap.get(this.getProducerPermKey(topic));
    }

    @Override
    public List<Cluster.Permission> getPerms() {
        return permList;
    }

    public Set<String> getTopics() {
        return topics;
    }

    /**
     * Trims every topic, so names that differ only by spaces collapse into one, e.g. {"a", " a"}
     * becomes {"a"}; a null set is kept as null, while a null element throws on trim.
     */
    public void setTopics(Set<String> topics) {
        if (topics != null) {
            Set<String> trimTopics = new HashSet<>();
            for (String t : topics) {
                trimTopics.add(t.trim());
            }
            this.topics = trimTopics;
        } else {
            this.topics = topics;
        }
    }

    /**
     * 用于发送端更新ProduceTaskMap
     */
    protected void updateProduceTaskMap(ProducerClientTemplate producer) {
        // The key follows the set's iteration order; a later producer with the same key replaces
        // the earlier entry.
        String key = join(",", this.topics);
        produceTaskMap.put(key, producer);
    }

    /**
     * For example, {"a","b"} with "," gives "a,b" or "b,a" depending on iteration order; a null or
     * empty set gives "".
     */
    private static String join(String separator, Set<String> topics) {
        if (topics != null && topics.size() > 0) {
            String[] topicArr = topics.toArray(new String[topics.size()]);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < topicArr.length; i++) {
                sb.append(topicArr[i]);
                if (i != topicArr.length - 1) {
                    sb.append(separator);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * clearClusterMap runs before any restart. The producers are copied into a list so the loop
     * walks a fixed snapshot even if restarts change produceTaskMap.
     */
    public static void restartAll() {
        clearClusterMap();
        List<ProducerClientTemplate> producers = new ArrayList<>();
        producers.addAll(produceTaskMap.values());
        LOGGER.info("restart producers begin, restart size: {}.", producers.size());
        for (ProducerClientTemplate p : producers) {
            p.restart();
        }
    }

    /**
     * Destroy comes before init. Waiting senders are woken only after init returns, and
     * notifyAfterRestartSuccessfully does that only if started is true by then.
     */
    protected void restartSelf() {
        doDestroy();
        doInit();
        this.notifyAfterRestartSuccessfully();
    }

    /**
     * Loops until the flag reads false and shuts down the refresh executor; shutdown lets a
     * refresh that is already running finish.
     */
    protected void stop() {
        while (this.started.get()) {
            this.started.compareAndSet(true, false);
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
        }
    }

    protected void startup() {
        while (!this.started.get()) {
            this.started.compareAndSet(false, true);
        }
    }

    /**
     * wait and notifyAll need this object's monitor, which checkStateAndWaitIfNeed also holds
     * while waiting.
     */
    protected void notifyAfterRestartSuccessfully() {
        synchronized (this) {
            if (this.started.get()) {
                this.notifyAll();
            }
        }
    }

    /**
     * Waits at most about one second once; if the producer is still not started it throws instead
     * of waiting again. An interrupt restores the thread's interrupt flag before throwing.
     */
    protected void checkStateAndWaitIfNeed() {
        synchronized (this) {
            while (!this.started.get()) {
                try {
                    LOGGER.info("producer may be not has been initialized completely,wait a moment!");
                    this.wait(1000);
                    if (!this.started.get()) {
                        throw new DMGException("producer service state not OK[started=" + started + "]!");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new DMGException("producer service state not OK[started=" + started + "]!", e);
                }
            }
        }
    }

    public <T> T pickProducer0(Cluster cluster) {
        throw new IllegalStateException("pickProducer0 must be override");
    }

    /**
     * 是否会改变topic的请求标
     */
    protected <T> Tuple<String, T> pickProducer(String topic) throws DMGSendException {
        // The gray map is consulted only when the client's own share sign is not offline but the
        // shared cache is, giving sign "online.to.offline". Otherwise the regular map is used,
        // with sign "online" only when the cluster's flow group is not gray. A regular cluster in
        // a gray flow group returns a null sign.
        String sign = null;
        Cluster cluster = null;
        /*
         * 灰度环境享有使用离线环境资源的权限
         * 若当前服务注册为离线灰度组则忽略离线灰度开关
         */
        if (!DmgUtil.isOffLineSign(this.dmgConfigs.getShareSign())
                && DmgUtil.isOffLineSign(GlobalUtils.getSharedCache())) {
            cluster = getGrayClusterByTopic(topic);

            if (cluster != null) {
                sign = "online.to.offline";
            }
        }

        if (cluster == null) {
            cluster = getClusterByTopic(topic);
            if (cluster != null && !DmgUtil.isGrayGroup(cluster.getFlowGroupCode())) {
                sign = "online";
            }
        }

        if (cluster == null) {
            // Neither map has a cluster for this topic, so there is nothing to send through.
            throw new DMGSendException(String.format("topicClusterMap value is null for %s!", topic));
        }

        final T producer = this.pickProducer0(cluster);

        if (producer == null) {
            throw new DMGSendException(String.format("clusterProducerMap value is null for %s!", topic));
        }

        return new Tuple<>(sign, producer);
    }

    /**
     * The topic is rewritten before the headers are added.
     */
    protected void handleMsgTopicBeforeSend(BaseMessage message, String sign) {
        handleTopicWhenNotShared(message, sign);
        appendStreamSign(message);
    }

    protected void handleTopicWhenNotShared(BaseMessage message, String sign) {
        // The topic is rewritten only when DmgUtil.isOnline rejects the sign. An offline share
        // sign uses the client's own flow group code; otherwise only the "online.to.offline" sign
        // rewrites, using the flag cache.
        if (!DmgUtil.isOnline(sign)) {
            if (DmgUtil.isOffLineSign(this.dmgConfigs.getShareSign())) {
                message.setTopic(DmgUtil.transferGrayTopic(message.getTopic(), this.dmgConfigs.getFlowGroupCode()));
            } else {
                if (DmgUtil.isOnlineToOffline(sign)) {
                    message.setTopic(DmgUtil.transferGrayTopic(message.getTopic(), GlobalUtils.getFlagCache()));
                }

            }
        }
    }

    protected void appendStreamSign(BaseMessage message) {
        // Values from GlobalUtils take precedence over the client config, and the two headers are
        // added together or not at all.
        String sharedSign = StringUtils.isBlank(GlobalUtils.getSharedCache()) ? this.dmgConfigs.getShareSign() : GlobalUtils.getSharedCache();
        String flagSign = StringUtils.isBlank(GlobalUtils.getFlagCache()) ? this.dmgConfigs.getFlowGroupCode() : GlobalUtils.getFlagCache();

        if (StringUtils.isNotBlank(sharedSign) && StringUtils.isNotBlank(flagSign)) {
            message.addHeaders(GlobalUtils.getSharedKey(), sharedSign);
            message.addHeaders(GlobalUtils.getFlagKey(), flagSign);
        }
    }

    /**
     * For each key in either map, logs "off" when the key has disappeared and "on" when it has
     * newly appeared. The topic is the text before the first '#' (e.g. "t1#x" gives "t1"), or the
     * whole key if there is none or it starts the key.
     */
    protected void printGraySwitchStatus(Map<String, Cluster> oldGrayPermClusterMap, Map<String, Cluster> grayPermClusterMap) {
        Set<String> keys = new HashSet<String>();
        keys.addAll(oldGrayPermClusterMap.keySet());
        keys.addAll(grayPermClusterMap.keySet());
        for (String key : keys) {
            if (oldGrayPermClusterMap.containsKey(key) && !grayPermClusterMap.containsKey(key)) {
                int index = key.indexOf("#");
                String topic = index > 0 ? key.substring(0, index) : key;
                LOGGER.info("topic {} gray group write switch off", topic);
            }
            if (!oldGrayPermClusterMap.containsKey(key) && grayPermClusterMap.containsKey(key)) {
                int index = key.indexOf("#");
                String topic = index > 0 ? key.substring(0, index) : key;
                LOGGER.info("topic {} gray group write switch on", topic);
            }
        }
    }

    /**
     * Locale first, then referer fields, then the dye flag header.
     */
    protected void attachTags(BaseMessage message) {
        attachLocale(message);
        attachReferer(message);

        appendDyeFlag(message);
    }

    protected void attachReferer(BaseMessage message) {
        String projectCode = Monitor.getProCode();
        String appCode = Monitor.getAppCode();

        message.setRefererProCode(projectCode);
        message.setRefererAppCode(appCode);
        message.setRefererIp(REFERER_IP);
        message.setZone(REFERER_ZONE);
    }

    protected void attachLocale(BaseMessage message) {
        String language;
        // Fills each field only when the message leaves it blank, so values the caller set are
        // kept.
        if (StringUtils.isBlank(message.getLanguage()) && StringUtils.isNotBlank((language = GlobalUtils.getLanguage()))) {
            message.setLanguage(language);
        }
        String localeZone;
        if (StringUtils.isBlank(message.getLocaleZone()) && StringUtils.isNotBlank((localeZone = GlobalUtils.getZone()))) {
            message.setLocaleZone(localeZone);
        }
    }

    protected void appendDyeFlag(BaseMessage message) {
        // Uses the flag cache and falls back to the configured flow group code; no header is
        // written when both are blank.
        String dyeFlag = StringUtils.isBlank(GlobalUtils.getFlagCache()) ? this.dmgConfigs.getFlowGroupCode() : GlobalUtils.getFlagCache();
        if (StringUtils.isNotBlank(dyeFlag)) {
            message.addHeaders(GlobalUtils.getFlagKey(), dyeFlag);
        }
    }
}
