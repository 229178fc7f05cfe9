/*
 * Holds what an instance reports in a heartbeat: identity (project, app, instance, pid), placement
 * (flow group, zone, data center), reachability (host and HTTP port), queue type, version, and
 * topic lists including those under migration. Both heartbeat service implementations send it as
 * the JSON request body, and their secret-key overloads also read zone and flow group from it to
 * build request headers. cloneShadowHeartbeat derives a ShadowHeartbeatInfo from it, copying only
 * identity and address fields; the nested type adds per-topic consumer details and a status byte.
 */
package com.priberix.dmg.sdk4.comm.hbeats;

import com.priberix.dmg.sdk4.comm.enums.MQType;

import java.util.Date;

/**
 * <p>心跳消息对象</p>
 *
 */
public class HeartbeatInfo {

    private String projectCode;
    private String appCode;
    private String instId;

    /**
     * Also sent, trimmed, as the "group" header by the secret-key heartbeat overloads; null omits
     * that header.
     */
    private String flowGroupCode;

    /**
     * Likewise sent, trimmed, as the "zone" header; null omits it.
     */
    private String zoneCode;
    private String physicalDcCode;

    /**
     * cloneShadowHeartbeat copies this into the shadow's ip field, not into its inherited
     * remoteHost.
     */
    private String remoteHost;
    /**
     * Copied into the shadow's boxed port, so an unset value of 0 arrives there as 0 rather than
     * null.
     */
    private int httpExposePort;
    private int pid;

    private MQType mqType;
    private String version;
    /**
     * Topic lists are plain Strings; this class neither splits nor checks them.
     */
    private String producerTopics;
    private String consumerTopics;
    @Deprecated
    private String producerClusterCode;
    @Deprecated
    private String consumerClusterCode;
    private String migrateProducerTopics;
    private String migrateConsumerTopics;
    @Deprecated
    private String migrateProducerClusterCodes;
    @Deprecated
    private String migrateConsumerClusterCodes;
    /**
     * Not copied by cloneShadowHeartbeat, so a shadow starts with created null.
     */
    private Date created;

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getInstId() {
        return instId;
    }

    public void setInstId(String instId) {
        this.instId = instId;
    }

    public String getFlowGroupCode() {
        return flowGroupCode;
    }

    public void setFlowGroupCode(String flowGroupCode) {
        this.flowGroupCode = flowGroupCode;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getHttpExposePort() {
        return httpExposePort;
    }

    public void setHttpExposePort(int httpExposePort) {
        this.httpExposePort = httpExposePort;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public MQType getMqType() {
        return mqType;
    }

    public void setMqType(MQType mqType) {
        this.mqType = mqType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProducerTopics() {
        return producerTopics;
    }

    public void setProducerTopics(String producerTopics) {
        this.producerTopics = producerTopics;
    }

    public String getConsumerTopics() {
        return consumerTopics;
    }

    public void setConsumerTopics(String consumerTopics) {
        this.consumerTopics = consumerTopics;
    }

    public String getProducerClusterCode() {
        return producerClusterCode;
    }
    @Deprecated
    public void setProducerClusterCode(String producerClusterCode) {
        this.producerClusterCode = producerClusterCode;
    }

    public String getConsumerClusterCode() {
        return consumerClusterCode;
    }
    @Deprecated
    public void setConsumerClusterCode(String consumerClusterCode) {
        this.consumerClusterCode = consumerClusterCode;
    }

    public String getMigrateProducerTopics() {
        return migrateProducerTopics;
    }

    public void setMigrateProducerTopics(String migrateProducerTopics) {
        this.migrateProducerTopics = migrateProducerTopics;
    }

    public String getMigrateConsumerTopics() {
        return migrateConsumerTopics;
    }

    public void setMigrateConsumerTopics(String migrateConsumerTopics) {
        this.migrateConsumerTopics = migrateConsumerTopics;
    }

    public String getMigrateProducerClusterCodes() {
        return migrateProducerClusterCodes;
    }
    @Deprecated
    public void setMigrateProducerClusterCodes(String migrateProducerClusterCodes) {
        this.migrateProducerClusterCodes = migrateProducerClusterCodes;
    }

    public String getMigrateConsumerClusterCodes() {
        return migrateConsumerClusterCodes;
    }
    @Deprecated
    public void setMigrateConsumerClusterCodes(String migrateConsumerClusterCodes) {
        this.migrateConsumerClusterCodes = migrateConsumerClusterCodes;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

	public void setPhysicalDcCode(String physicalDcCode) {
		this.physicalDcCode = physicalDcCode;
	}
	
	public String getPhysicalDcCode() {
		return physicalDcCode;
	}
	
	/**
	 * Copies project, app, instance id and pid, and maps remoteHost to ip and httpExposePort to
	 * port. Every other inherited field, including flow group, zone, mqType, version, topics and
	 * created, stays null or zero in the result, and topic, consume group, gray code and status
	 * are left for the caller to set.
	 */
	public ShadowHeartbeatInfo cloneShadowHeartbeat() {
    	ShadowHeartbeatInfo shadowHeartbeatInfo = new ShadowHeartbeatInfo();
    	shadowHeartbeatInfo.setProjectCode(this.getProjectCode());
    	shadowHeartbeatInfo.setAppCode(this.getAppCode());
    	shadowHeartbeatInfo.setInstId(this.getInstId());
    	shadowHeartbeatInfo.setPid(this.getPid());
    	shadowHeartbeatInfo.setIp(this.getRemoteHost());
    	shadowHeartbeatInfo.setPort(this.getHttpExposePort());
    	return shadowHeartbeatInfo;
    }
	
	/**
	 * Extends HeartbeatInfo and so inherits every parent field; ip and port are separate fields
	 * that duplicate remoteHost and httpExposePort rather than reuse them.
	 */
	public static class ShadowHeartbeatInfo extends HeartbeatInfo{
		
		/**
		 * The only status value defined here, compared against the Byte status field.
		 */
		public static final byte HEALTHY = 1;
		private String topic;
		private String consumeGroup;
		private String grayCode;
		private String ip;
		/**
		 * Boxed, so null can mean unset, unlike the parent's int httpExposePort, which defaults to
		 * 0.
		 */
		private Integer port;
		private Date lastTimestamp;
		/**
		 * Boxed Byte, so null is possible before a status is assigned.
		 */
		private Byte status;
		private String exeFiled;
		
		public String getTopic() {
			return topic;
		}
		public void setTopic(String topic) {
			this.topic = topic;
		}
		public String getConsumeGroup() {
			return consumeGroup;
		}
		public void setConsumeGroup(String consumeGroup) {
			this.consumeGroup = consumeGroup;
		}
		public String getGrayCode() {
			return grayCode;
		}
		public void setGrayCode(String grayCode) {
			this.grayCode = grayCode;
		}
		public String getIp() {
			return ip;
		}
		public void setIp(String ip) {
			this.ip = ip;
		}
		public Integer getPort() {
			return port;
		}
		public void setPort(Integer port) {
			this.port = port;
		}
		public Date getLastTimestamp() {
			return lastTimestamp;
		}
		public void setLastTimestamp(Date lastTimestamp) {
			this.lastTimestamp = lastTimestamp;
		}
		public String getExeFiled() {
			return exeFiled;
		}
		public void setExeFiled(String exeFiled) {
			this.exeFiled = exeFiled;
		}
		public void setStatus(Byte status) {
			this.status = status;
		}
		public Byte getStatus() {
			return status;
		}
	}
}
