/*
 * Abstract base for message-queue clients that authenticates against a remote auth service and
 * resolves which cluster and permission a client may use for a topic. Subclasses supply the queue
 * type, role, topics and permissions and must set dmgConfigs, authInfo and authService before any
 * lookup runs. getClusterInfo() is the core lookup: it authenticates and stores the cluster list
 * in a JVM-wide map keyed by queue type and cluster code. The topic, group and gray lookups build
 * on it. checkPermission then validates a permission for the role, and migrateInit may issue a
 * migrate request for it.
 */
package com.priberix.dmg.sdk4.comm.client;

import com.alibaba.fastjson.JSON;
import com.priberix.arch.sdk.comm.BaseRsp;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.auth.AuthInfo;
import com.priberix.dmg.sdk4.comm.auth.AuthService;
import com.priberix.dmg.sdk4.comm.auth.Cluster;
import com.priberix.dmg.sdk4.comm.auth.Cluster.Permission;
import com.priberix.dmg.sdk4.comm.auth.MigrateReq;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.Right;
import com.priberix.dmg.sdk4.comm.enums.Role;
import com.priberix.dmg.sdk4.comm.exception.DMGException;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.priberix.monitor.sdk.MonitorConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientTemplate {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientTemplate.class);
	
	// key: mqType_clusterCode
	private static Map<String, List<Cluster>> clusterMap = new ConcurrentHashMap<String, List<Cluster>>();
	
	/**
	 * Only written as JSON in the startup log by printStartInfo.
	 */
	protected Properties props;
	
	/**
	 * Supplies the auth timeout for every remote call and the server address for logs and error
	 * messages, so it must be set before any lookup.
	 */
	protected AuthInfo authInfo;
	
	/**
	 * Passed to every auth call and used as the second half of the cluster map key; a null value
	 * is allowed and yields a key ending in "_null".
	 */
	@Deprecated
	protected String clusterCode;
	
	/**
	 * Performs the auth and migrate remote calls; it must be non-null before getClusterInfo,
	 * getGrayClusterInfo or migrateInit run.
	 */
	protected AuthService authService;
	
	/**
	 * Source of the share sign that decides offline handling, plus the project, app, zone and flow
	 * group codes sent in requests.
	 */
	protected DMGConfigs dmgConfigs;
	
	//监控配置
	protected MonitorConfig monitorConfig;
	
	/**
	 * 模板初始化方法
	 */
	@PostConstruct
	public abstract void doInit();
	
	/**
	 * destroy method
	 */
	@PreDestroy
	public abstract void doDestroy();
	
	/**
	 * 获取当前对象持有的topic
	 * @return
	 */
	public abstract Set<String> getClientTopics();
	
	/**
	 * 获取当前对象所持有的客户端类型
	 * @return
	 */
	public abstract MQType getMqType();
	
	/**
	 * 获取角色信息：producer/Consumer
	 * @return
	 */
	public abstract Role getRole();
	
	/**
	 * 获取持有的权限信息
	 * @return
	 */
	public abstract List<Cluster.Permission> getPerms();
	
	
	/**
	 * 鉴权并获取集群信息，结果缓存于clusterMap
	 * @return
	 */
	protected List<Cluster> getClusterInfo() {
	    MQType mqType = getMqType();
        // Example: a null clusterCode gives the key "<MQType name>_null", so every client of the
        // same queue type without a cluster code shares one entry.
        String key = getKey(mqType, clusterCode);
        // The map is static, so this lock serializes authentication across every client instance
        // in the JVM, not just this one.
        synchronized (clusterMap) {
            List<Cluster> clusters = null;
            //如果分享组为离线标识，则直接鉴权灰度组的应用
            if(DmgUtil.isOffLineSign(dmgConfigs.getShareSign())) {
                // The gray clone of the configs is used in place of the normal configs for the
                // auth call.
                DMGConfigs grayDmgConfigs = dmgConfigs.cloneGrayDmgConfigs();
                clusters = authService.auth(grayDmgConfigs, mqType, clusterCode, authInfo.getAuthTimeout());
            } else {
                clusters = authService.auth(dmgConfigs, mqType, clusterCode, authInfo.getAuthTimeout());
            }
            
            // Each call authenticates again and overwrites the entry; the list is read back from
            // the map after the lock is released.
            clusterMap.put(key, clusters);
        }
        return clusterMap.get(key);
	}
	
	/**
	 * 获取灰度集群列表
	 * 
	 */
    protected List<Cluster> getGrayClusterInfo() {
        // Unlike getClusterInfo, this always authenticates with the gray configs and stores
        // nothing in the map.
        List<Cluster> grayClusterInfo = new ArrayList<>();
        MQType mqType = getMqType();
        DMGConfigs grayDmgConfigs = dmgConfigs.cloneGrayDmgConfigs();
        List<Cluster> clusters = authService.auth(grayDmgConfigs, mqType, clusterCode,
                authInfo.getAuthTimeout());
        // Only clusters whose flow group code counts as gray are kept, so the result is empty when
        // auth returns no gray clusters.
        for (Cluster cluster : clusters) {
            if (!DmgUtil.isGrayGroup(cluster.getFlowGroupCode())) {
                continue;
            }
            grayClusterInfo.add(cluster);
        }
        return grayClusterInfo;
    }
	
	
	/**
	 * 根据topic获取该topic所在集群信息
	 * <br> 注：废弃，对于cluster-1,cluster-2下的相同topic就出现问题定位错误
	 * 
	 * @param topic
	 * @return
	 */
	@Deprecated
	protected Cluster getClusterInfo(String topic) {
		// The first cluster in auth order with a READ or BOTH permission on the topic wins; if
		// none matches, the exception below is thrown.
		List<Cluster> clusterList = getClusterInfo();
		for(Cluster c : clusterList) {
			for(Permission perm : c.getPermissions().values()) {
				// 只校验读权限
				if(! topic.equals(perm.getTopic())) {
					continue;
				}
				Right right = perm.getRight();
				if(right == Right.BOTH || right == Right.READ) {
					return c;
				}
			}
		}
		throw new DMGException("you don't have read permission for topic: " + topic);
	}
	
	/**
	 * <pre>
	 * 根据topic,group获取该topic所在集群信息
	 * 权限按topic、读权限与group生成的permKey匹配
	 * </pre>
	 * 
	 * @param topic
	 * @param group
	 * @return
	 */
	protected Cluster getClusterInfo(String topic, String group) {
		List<Cluster> clusterList = getClusterInfo();
		for(Cluster c : clusterList) {
			for(Permission perm : c.getPermissions().values()) {
				// The READ key is the same on every iteration; a cluster matches when any of its
				// permissions carries exactly this key, and the first such cluster in auth order
				// is returned.
				String permKey = Cluster.genPermKey(topic, Right.READ, group);
				if(permKey.equals(perm.getPermKey())) {
					return c;
				}
			}
		}
		// The secret key is written as a fixed mask so it does not appear in the exception text.
		throw new DMGException(String.format("you don't have read permission for topic='%s', group='%s'. "
		                + "Other config details: projectCode='%s', appCode='%s', secretKey='%s', serverAddr='%s', mqType='%s'", 
		                topic, group, this.dmgConfigs.getProjectCode(), this.dmgConfigs.getAppCode(), "******", 
		                this.authInfo.getServerAddr(), this.getMqType()));
	}
	
	/**
	 * 获取灰度可用集群信息
	 * 
	 * @param permKey
	 * @return
	 */
	protected Cluster getAvailableGrayClusterInfo(String permKey) {
        // An empty gray list is an error, but gray clusters that simply lack the key lead to a
        // null return, which callers must check.
        List<Cluster> clusterList = getGrayClusterInfo();
        if(clusterList.isEmpty()) {
            throw new DMGException("Not find gray cluster info");
        }
        for (Cluster cluster : clusterList) {
            if (null == cluster || null == cluster.getPermissions() 
                    || null == cluster.getPermissions().get(permKey)) {
                continue;
            }
            
            return cluster;
        }
        return null;
	}
	
	/**
	 * 权限校验
	 * @param cluster
	 * @param permKey
	 * @return
	 */
	protected Permission checkPermission(Cluster cluster, String permKey) {
		// Both supported roles fail the same way on a missing permission and differ only in the
		// message; any other role is rejected even when a permission exists.
		Cluster.Permission perm = cluster.getPermissions().get(permKey);
		switch(getRole()) {
		case Producer:
			if(perm == null) {
				throw new DMGException(String.format("you don't have write permission for topic: %s.", Cluster.getTopicFromPermKey(permKey)));
			}
			break;
		case Consumer:
			if(perm == null) {
				// 结尾增加权限key，方便后续定位问题
				throw new DMGException(String.format("you don't have read permission for topic: %s! perm key is: %s.", Cluster.getTopicFromPermKey(permKey), permKey));
			}
			break;
		default:
			throw new DMGException("do not support mq role when check permission! " + getRole());
		}
		
		// Missing flow group and zone codes are filled in from the owning cluster, which changes
		// the Permission object held inside that cluster.
		if(perm.getFlowGroupCode() == null) {
		    perm.setFlowGroupCode(cluster.getFlowGroupCode());
		}
		if(perm.getZoneCode() == null) {
		    perm.setZoneCode(cluster.getZoneCode());
		}
		
		return perm;
	}
	
	/**
	 * 迁移初始化
	 * @param perm
	 * @return
	 */
	protected boolean migrateInit(Permission perm) {
		// Only this branch can return false; migrating and ordinary permissions both return true
		// without a remote call.
		if(perm.getMigrateInitFlag()) {
			LOGGER.info("do migrate init job, {}", JSON.toJSONString(perm));
			MigrateReq mreq = new MigrateReq();
			mreq.setProjectCode(dmgConfigs.getProjectCode());
			mreq.setAppCode(dmgConfigs.getAppCode());
			mreq.setMigrateTopicId(perm.getMigrateTopicId());
	        mreq.setZoneCode(dmgConfigs.getZoneCode());
	        mreq.setFlowGroupCode(dmgConfigs.getFlowGroupCode());
			BaseRsp br = authService.migrateReq(mreq, authInfo.getAuthTimeout());
			// On failure the response data is logged as the cause and false is returned for the
			// caller to act on.
			if(! br.isSuccess()) {
				LOGGER.error("migrate init invoke failed! cause: {}, param: {}", br.getData(), JSON.toJSONString(perm));
			}
			
			return br.isSuccess();
		} else if(perm.isMigrating()) {
			LOGGER.info("migrate perm: {}", JSON.toJSONString(perm));
			return true;
		}
		return true;
	}
	
	/**
	 * 获取当前客户端的所有有效的生产端权限列表
	 * 有效指：该客户端内声明的topic
	 * @return
	 */
	public List<Cluster.Permission> getAllWritePermissions() {
		// Only permissions whose right is exactly WRITE and whose topic is one of this client's
		// topics are collected; getClientTopics is called again for each permission.
		List<Cluster.Permission> perms = new ArrayList<Permission>();
		for(Cluster cluster : getClusterInfo()) {
			for(Cluster.Permission perm : cluster.getPermissions().values()) {
				if(getClientTopics().contains(perm.getTopic()) && perm.getRight() == Right.WRITE) {
					perms.add(perm);
				}
			}
		}
		return perms;
	}
	
	/**
	 * 打印启动信息
	 */
	protected void printStartInfo() {
		// The secret key slot is logged as a fixed mask.
		LOGGER.info("dmg client info: [{}]; [{}, {}, {}, {}]; [{}, {}, {}]; {}; {} init...", 
				dmgConfigs.getFlowGroupCode(),
				dmgConfigs.getProjectCode(), dmgConfigs.getAppCode(), "******", authInfo.getServerAddr(),
				getMqType(), getRole(), getClusterCode(), JSON.toJSONString(getClientTopics()), 
				JSON.toJSONString(props));
	}
	
	/**
	 * 根据conf 的cluster code 以及 mqType 产生集群的map，集群唯一key
	 *  mqtype + "_" + clusterCode;
	 * 
	 * @param mqType
	 * @param clusterCode
	 * @return
	 */
	private String getKey(MQType mqType, String clusterCode) {
		// Example: queue type name X and cluster code "c1" give "X_c1".
		return String.format("%s_%s", mqType.name(), clusterCode);
	}
	
	public Properties getProps() {
		return props;
	}

	public void setProps(Properties props) {
		this.props = props;
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}
	
	@Deprecated
	public String getClusterCode() {
		return clusterCode;
	}

	@Deprecated
	public void setClusterCode(String clusterCode) {
		this.clusterCode = clusterCode;
	}

	public AuthService getAuthService() {
		return authService;
	}

	public DMGConfigs getDmgConfigs() {
		return dmgConfigs;
	}

	public MonitorConfig getMonitorConfig() {
		return monitorConfig;
	}

	public void setMonitorConfig(MonitorConfig monitorConfig) {
		this.monitorConfig = monitorConfig;
	}

	public abstract void restart();
	
	
	/**
	 * The map is static, so this clears cached clusters for every client in the JVM.
	 */
	public static void clearClusterMap() {
		clusterMap.clear();
	}
	
	/**
	 * <pre>
	 * 验证cluster是否为灰度
	 * 如果是离线组，需要cluster是灰度集群
	 * </pre>
	 * 
	 * @param cluster
	 */
	public void checkClusterIsGray(Cluster cluster) {
	    // Throws only when the instance carries the offline share sign and the cluster's flow
	    // group is not gray; otherwise it returns silently.
	    if(DmgUtil.isOffLineSign(dmgConfigs.getShareSign()) && 
	            !DmgUtil.isGrayGroup(cluster.getFlowGroupCode())) {
	        throw new DMGException("(1) the cluster info must be gray when instance is offline group"
	                + " or (2) gray group write switch must be turned on");
	    }
	}
	
}
