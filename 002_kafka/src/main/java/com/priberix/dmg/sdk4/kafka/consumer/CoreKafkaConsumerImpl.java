/*
 * Acts as a version-neutral Kafka consumer facade. doInit validates the topic, group, auth
 * information and handler, then initializes the shared KafkaRuntimeContext. It looks up the
 * cluster for the topic, or a gray cluster for a shadow consumer, and then builds and initializes
 * a Kafka08ConsumerImpl or a Kafka20ConsumerImpl to match the cluster's version. start, pause,
 * resume and doDestroy are forwarded to that inner consumer, so doInit must run first.
 * cloneNewShadowConsumer copies this consumer's settings into a new, not yet initialized shadow
 * instance for another topic.
 */
package com.priberix.dmg.sdk4.kafka.consumer;

import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.MQVersion;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.dmg.sdk4.comm.util.Preconditions;
import com.priberix.dmg.sdk4.comm.util.PropsUtil;
import com.priberix.dmg.sdk4.kafka.KafkaRuntimeContext;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreKafkaConsumerImpl extends DMGKafkaConsumer{

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreKafkaConsumerImpl.class);

    private KafkaMessageHandler messageHandler;

    private Cluster cluster;
    /**
     * Null until doInit finishes a branch of its version switch; every forwarding method
     * dereferences it.
     */
    private DMGKafkaConsumer consumerClient;

    @Override
    public void doInit() {
        //初始化参数校验，配置校验
        Preconditions.checkNotNull(getTopic(),"topic");
        Preconditions.checkNotNull(getGroup(),"group");
        // For example, "group_orders" passes and "orders" fails.
        Preconditions.checkArgument(getGroup().startsWith("group_"),"parameter 'group' must start with prefix: group_!");
        Preconditions.checkNotNull(authInfo,"authInfo");
        Preconditions.checkNotNull(messageHandler,"handler");

        //初始化上下文及本地配置
        KafkaRuntimeContext.init(authInfo);
        dmgConfigs = KafkaRuntimeContext.get().getDmgConfigs();
        authService = KafkaRuntimeContext.get().getAuthService();

        if(isShadowConsumer()){
            // A shadow topic is mapped back to its original topic, and the key is built from it
            // with READ right and the group.
            String permKey = Cluster.genPermKey(DmgUtil.getOriginTopic(getTopic()), Right.READ, getGroup());
            // 获取灰度环境对应的集群信息
            cluster = getAvailableGrayClusterInfo(permKey);
        }else{
            cluster = getClusterInfo(getTopic(), getGroup());
        }
        switch (cluster.getMqVersion()){
            case K_V_0_8_2:
                propertiesCompatibility(MQVersion.K_V_0_8_2, props);
                Kafka08ConsumerImpl oldConsumer = new Kafka08ConsumerImpl();
                oldConsumer.setTopic(getTopic());
                oldConsumer.setGroup(getGroup());
                oldConsumer.setProps(PropsUtil.clone(props));
                oldConsumer.setCluster(cluster);
                oldConsumer.setAuthInfo(authInfo);
                oldConsumer.setClusterCode(clusterCode);
                oldConsumer.setMessageHandler(messageHandler);
                oldConsumer.setShutdownWithCommitOffset(shutdownWithCommitOffset);
                // The inner consumer is made a shadow before its own doInit, so it initializes as
                // one.
                if(isShadowConsumer()){
                    DmgUtil.makeConsumerShadow(oldConsumer);
                }
                oldConsumer.doInit();
                consumerClient = oldConsumer;
                break;
            case K_V_2_0_0:
            case K_V_2_3_0:
                // Both 2.0.0 and 2.3.0 clusters have their properties adjusted as 2.3.0.
                propertiesCompatibility(MQVersion.K_V_2_3_0, props);
                Kafka20ConsumerImpl newConsumer = new Kafka20ConsumerImpl();
                newConsumer.setTopic(getTopic());
                newConsumer.setGroup(getGroup());
                newConsumer.setProps(PropsUtil.clone(props));
                newConsumer.setCluster(cluster);
                newConsumer.setAuthInfo(authInfo);
                newConsumer.setClusterCode(clusterCode);
                newConsumer.setMessageHandler(messageHandler);
                newConsumer.setShutdownWithCommitOffset(shutdownWithCommitOffset);
                if(isShadowConsumer()){
                    DmgUtil.makeConsumerShadow(newConsumer);
                }
                newConsumer.doInit();
                consumerClient = newConsumer;
                break;
            default:
                // A cluster version outside these cases fails init, and nothing is registered.
                throw new DMGException("unknown kafka version:" + cluster.getMqVersion());
        }
        LOGGER.info("init kafka consumer version: {} ...", cluster.getMqVersion());
        // Runs last, so any exception above leaves this consumer out of the task map.
        updateConsumeTaskMap(this);
    }

    @Override
    public void doDestroy() {
        // The inner consumer is shut down before this facade removes itself.
        consumerClient.doDestroy();
        removeConsumer();
    }

    @Override
    protected void realCommitOffset() {
        //此方法不执行，在此处不做处理
    }

    @Override
    public void start() {
        consumerClient.start();
    }


    @Override
    public void pause() {
        consumerClient.pause();
        // The flag changes only after the inner pause returns; if that call throws, the flag keeps
        // its old value.
        super.paused = true;
    }

    @Override
    public void resume() {
        consumerClient.resume();
        super.paused = false;
    }

    @Override
    public ConsumerClientTemplate cloneNewShadowConsumer(String topic){
        CoreKafkaConsumerImpl shadowConsumer = new CoreKafkaConsumerImpl();
        // Marked as a shadow first, so a later doInit takes the gray-cluster path; doInit is not
        // called here and must be run by the caller.
        shadowConsumer.makeConsumerShadow();
        shadowConsumer.setTopic(topic);
        shadowConsumer.setGroup(getGroup());
        shadowConsumer.setProps(PropsUtil.clone(getProps()));
        shadowConsumer.setAuthInfo(getAuthInfo());
        shadowConsumer.setClusterCode(getClusterCode());
        shadowConsumer.setShutdownWithCommitOffset(getShutdownWithCommitOffset());
        shadowConsumer.setMessageHandler(getMessageHandler());
        return shadowConsumer;
    }


    @Override
    public Set<String> getClientTopics() {
        // Always a single-element set holding this consumer's topic.
        Set<String> set = new HashSet<String>();
        set.add(getTopic());
        return set;
    }

    @Override
    protected void createConsumer() {

    }

    @Override
    public MQType getMqType() {
        return MQType.KAFKA;
    }

    @Override
    public Role getRole() {
        return Role.Consumer;
    }


    public KafkaMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(KafkaMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public DMGKafkaConsumer setShutdownWithCommitOffset(boolean shutdownWithCommitOffset) {
        super.shutdownWithCommitOffset = shutdownWithCommitOffset;
        return this;
    }

    /**
     * 重启消费者。
     */
    public void restart() {
        LOGGER.info("restart kafka consumer[Topic={},group={}] ...", getTopic(), getGroup());
        long startTime = System.currentTimeMillis();
        // The logged cost is the wall-clock time of restartSelf in milliseconds.
        super.restartSelf();
        LOGGER.info("restart kafka consumer[Topic={},group={}] successfully, cost:{} ms", getTopic(), getGroup(),
                (System.currentTimeMillis() - startTime));
    }

}
