/*
 * Describes one message-queue cluster returned by the auth call, with its connection addresses and
 * a map of Permission entries keyed by topic, right and group. genPermKey builds keys in that
 * form, and each Permission lazily caches its own key through it. equals and hashCode for a
 * cluster rest on MQ type, codes and connection strings, compared after trimming. genClusterKey
 * gives a separate string form of a similar set of fields.
 */
package com.priberix.dmg.sdk4.comm.auth;

import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.enums.MQVersion;
import com.priberix.dmg.sdk4.comm.enums.MessageFormat;
import com.priberix.dmg.sdk4.comm.enums.Right;

import java.util.Map;

/** 集群信息 */
public class Cluster {

  /**
   * Not part of equals or hashCode, so two clusters differing only in id, zone, physical data
   * center, client version or permissions compare equal.
   */
  private Long id;
  /** 机房标识码 */
  @Deprecated
  private String dataCenterCode;
  /**
   * 分组标识码, 流量拆分专用
   */
  private String flowGroupCode;
  /** 物理机房编码 */
  private String physicalDcCode;
  /**
   * 逻辑机房编码
   */
  private String zoneCode;
  /** 消息平台类型 */
  private MQType mqType;
  /** 消息平台的客户端版本 */
  private MQVersion mqVersion;
  /** 集群英文名 */
  private String clusterCode;
  /** Kafka集群地址 */
  private String brokers;
  /** zookeeper地址串 */
  private String zkConns;
  /** Rocketmq nameserver列表 */
  private String nameserverList;
  /**
   * key：topic#right#group<br/>
   * topic为消息的topic名<br/>
   * right为消息Right的name<br/>
   * group为组名，如果right为WRITE时，则group为null
   */
  private Map<String, Permission> permissions;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /** 机房标识码 已下线use zoneCode instead */
  @Deprecated
  public String getDataCenterCode() {
    return dataCenterCode;
  }

  /** 机房标识码 已下线use zoneCode instead */
  @Deprecated
  public void setDataCenterCode(String dataCenterCode) {
    this.dataCenterCode = dataCenterCode;
  }

  /** 逻辑机房编码 */
  public void setZoneCode(String zoneCode) {
    this.zoneCode = zoneCode;
  }

  /** 逻辑机房编码 */
  public String getZoneCode() {
    return zoneCode;
  }

  public String getFlowGroupCode() {
    return flowGroupCode;
  }
  
  public void setFlowGroupCode(String flowGroupCode) {
    this.flowGroupCode = flowGroupCode;
  }
  
  /** 物理机房编码 */
  public void setPhysicalDcCode(String physicalDcCode) {
    this.physicalDcCode = physicalDcCode;
  }
  
  /** 物理机房编码 */
  public String getPhysicalDcCode() {
    return physicalDcCode;
  }
  
  public MQType getMqType() {
    return mqType;
  }

  public void setMqType(MQType mqType) {
    this.mqType = mqType;
  }

  public MQVersion getMqVersion() {
    return mqVersion;
  }

  public void setMqVersion(MQVersion clientVersion) {
    this.mqVersion = clientVersion;
  }

  public String getClusterCode() {
    return clusterCode;
  }

  public void setClusterCode(String clusterCode) {
    this.clusterCode = clusterCode;
  }

  public String getBrokers() {
    return brokers;
  }

  public void setBrokers(String brokers) {
    this.brokers = brokers;
  }

  public String getZkConns() {
    return zkConns;
  }

  public void setZkConns(String zkConns) {
    this.zkConns = zkConns;
  }

  public String getNameserverList() {
    return nameserverList;
  }

  public void setNameserverList(String nameserverList) {
    this.nameserverList = nameserverList;
  }

  /**
   * Keys follow the topic#right#group form; nothing here checks values against their keys.
   */
  public Map<String, Permission> getPermissions() {
    return permissions;
  }

  public void setPermissions(Map<String, Permission> permissions) {
    this.permissions = permissions;
  }

  
  /** 集群信息-权限 */
  public static class Permission {
    /** 消息Topic */
    private String topic;
    /** 读取或写入的标识 */
    private Right right;
    /** 集群英文名 */
    private String clusterCode;
    /** 组名 */
    private String group;
    /** 生产总量限制 */
    private int produceTotalLimit;
    /** 生产者应该初始化的实例数 */
    private int produceInstNums;
    /** 迁移初始化标识 */
    private boolean migrateInitFlag;
    /** 表明该应用的消费者是否正在迁移任务中 */
    private boolean migrating;
    /** 迁移topic的标识 */
    private Long migrateTopicId;
    /** rocketmq消费者在该集群上的初始化时间 */
    private String migrateRocketConsumeTimeStamp;
    /** 低水位容忍差值 */
    private int lagTolerateThreshold;
    /** 权益键 */
    private String permKey;
    /** 逻辑机房 */
    private String zoneCode;
    /**
     * Like zoneCode, this field plays no part in equals, hashCode or the permission key.
     */
    private String flowGroupCode;
    /** 消息格式 */
    private MessageFormat messageFormat;

    public String getTopic() {
      return topic;
    }

    public void setTopic(String topic) {
      this.topic = topic;
    }

    public String getClusterCode() {
      return clusterCode;
    }

    public void setClusterCode(String clusterCode) {
      this.clusterCode = clusterCode;
    }

    public String getGroup() {
      return group;
    }

    public void setGroup(String consumerGroup) {
      this.group = consumerGroup;
    }

    public Right getRight() {
      return right;
    }

    public void setRight(Right right) {
      this.right = right;
    }

    public int getProduceTotalLimit() {
      return produceTotalLimit;
    }

    public void setProduceTotalLimit(int produceTotalLimit) {
      this.produceTotalLimit = produceTotalLimit;
    }

    public int getProduceInstNums() {
      return produceInstNums;
    }

    public void setProduceInstNums(int produceInstNums) {
      this.produceInstNums = produceInstNums;
    }

    public boolean getMigrateInitFlag() {
      return migrateInitFlag;
    }

    public void setMigrateInitFlag(boolean migrateInitFlag) {
      this.migrateInitFlag = migrateInitFlag;
    }

    public boolean isMigrating() {
      return migrating;
    }

    public void setMigrating(boolean migrating) {
      this.migrating = migrating;
    }

    public Long getMigrateTopicId() {
      return migrateTopicId;
    }

    public void setMigrateTopicId(Long migrateTopicId) {
      this.migrateTopicId = migrateTopicId;
    }

    public String getMigrateRocketConsumeTimeStamp() {
      return migrateRocketConsumeTimeStamp;
    }

    public void setMigrateRocketConsumeTimeStamp(
        String migrateRocketConsumeTimeStamp) {
      this.migrateRocketConsumeTimeStamp = migrateRocketConsumeTimeStamp;
    }

    public int getLagTolerateThreshold() {
      return lagTolerateThreshold;
    }

    public void setLagTolerateThreshold(int lagTolerateThreshold) {
      this.lagTolerateThreshold = lagTolerateThreshold;
    }

    /**
     * Computes the key from topic, right and group on the first call and caches it with
     * double-checked locking. Later changes to those fields do not change the cached key. right
     * must be non-null by then, since genPermKey calls right.name().
     */
    public String getPermKey() {
      if (permKey == null) {
        synchronized (this) {
          if (permKey == null) {
            permKey = genPermKey(topic, right, group);
          }
        }
      }
      return permKey;
    }

    /** 逻辑机房 */
    public void setZoneCode(String zoneCode) {
      this.zoneCode = zoneCode;
    }

    /** 逻辑机房 */
    public String getZoneCode() {
      return zoneCode;
    }

    public String getFlowGroupCode() {
      return flowGroupCode;
    }
    
    public void setFlowGroupCode(String flowGroupCode) {
      this.flowGroupCode = flowGroupCode;
    }    
    
    public MessageFormat getMessageFormat() {
      return messageFormat;
    }

    public void setMessageFormat(MessageFormat messageFormat) {
      this.messageFormat = messageFormat;
    }

    /**
     * Hashes only the topic, right name and group, matching equals. clusterCode, zone, limits and
     * migration fields are ignored, so a set keeps only one of two permissions that differ only in
     * those.
     */
    @Override
    public int hashCode() {
      int result = 17;
      result = 31 * result + (topic == null ? 0 : topic.hashCode());
      // Uses name().hashCode() so the value stays the same across runs, unlike an enum's
      // identity-based hash.
      result = 31 * result + (right == null ? 0 : right.name().hashCode());
      result = 31 * result + (group == null ? 0 : group.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }

      if (obj == this) {
        return true;
      }

      // Topic and group compare by equals, with null matching only null; any non-Permission object
      // is unequal.
      if (obj instanceof Permission) {
        Permission other = (Permission) obj;
        if (other.getTopic() == null) {
          if (this.topic != null) {
            return false;
          }
        } else if (!other.getTopic().equals(this.topic)) {
          return false;
        }

        // Enum constants are singletons, so reference comparison is enough; two null rights count
        // as equal.
        if (other.getRight() != this.right) {
          return false;
        }

        if (other.getGroup() == null) {
          if (this.group != null) {
            return false;
          }
        } else if (!other.getGroup().equals(this.group)) {
          return false;
        }
        return true;
      }

      return false;
    }

  }

  /**
   * Builds keys in the topic#right#group form documented on permissions. For WRITE the group is
   * dropped, so ("orders", WRITE, "g1") gives orders#WRITE#null, while any other right keeps it as
   * orders#<right name>#g1. A null topic or group becomes the text null; a null right throws
   * NullPointerException.
   */
  public static String genPermKey(String topic, Right right, String group) {
    // Write keys are never group-specific, so any group passed in is discarded.
    if (right == Right.WRITE) {
      group = null;
    }
    return String.format("%s#%s#%s", topic, right.name(), group);
  }

  /**
   * Returns the text before the first '#', so it relies on topic names containing no '#'; for
   * example, orders#WRITE#null gives orders. A null key throws NullPointerException.
   */
  public static String getTopicFromPermKey(String permKey) {
    return permKey.split("#")[0];
  }
  
  /**
   * Joins the six values with '#' in argument order, writing null as the text null and trimming
   * nothing; for example, ("k", "c1", null, "b:9092", null, null) gives
   * k#c1#null#b:9092#null#null.
   */
  public static String genClusterKey(String mqType, String clusterCode,
      String flowgroupCode, String brokers, String zkConns, String nameServers) {
    return String.format("%s#%s#%s#%s#%s#%s", mqType, clusterCode,
        flowgroupCode, brokers, zkConns, nameServers); 
  }

  /**
   * String fields compare after trimming but keep case, and null matches only null; mqType
   * compares by reference. The deprecated dataCenterCode still takes part.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (o instanceof Cluster) {
      Cluster cluster = (Cluster) o;
      if (mqType != cluster.mqType) return false;
      if (this.dataCenterCode == null) {
        if (cluster.dataCenterCode != null) {
          return false;
        }
      } else if (cluster.dataCenterCode == null
          || !dataCenterCode.trim().equals(cluster.dataCenterCode.trim())) {
        return false;
      }
      
      if (this.flowGroupCode == null) {
        if (cluster.flowGroupCode != null) {
          return false;
        }
      } else if (cluster.flowGroupCode == null
          || !flowGroupCode.trim().equals(cluster.flowGroupCode.trim())) {
        return false;
      }
      
      if (this.clusterCode == null) {
        if (cluster.clusterCode != null) {
          return false;
        }
      } else if (cluster.clusterCode == null
          || !clusterCode.trim().equals(cluster.clusterCode.trim())) {
        return false;
      }
      
      if (this.zkConns == null) {
        if (cluster.zkConns != null) {
          return false;
        }
      } else if (cluster.zkConns == null || !zkConns.trim().equals(cluster.zkConns.trim())) {
        return false;
      }
      if (this.brokers == null) {
        if (cluster.brokers != null) {
          return false;
        }
      } else if (cluster.brokers == null || !brokers.trim().equals(cluster.brokers.trim())) {
        return false;
      }
      // The same null-or-trimmed-equal rule as the fields above, applied to the nameserver list.
      if (this.nameserverList == null) {
        if (cluster.nameserverList != null){
          return false;
        }
      }else{
        if (cluster.nameserverList == null
            || !nameserverList.trim().equals(cluster.nameserverList.trim())) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Hashes the same seven fields that equals compares, trimmed and lower-cased. Equal trimmed
   * strings lower-case alike, so equal clusters always hash alike; names differing only in case
   * also hash alike yet stay unequal.
   */
  @Override
  public int hashCode() {
    int result = 17;
    // Uses the enum name so the hash does not depend on identity hash codes, which change between
    // runs.
    result = 31 * result + (mqType == null ? 0 : mqType.name().toUpperCase().hashCode());
    result = 31 * result + (clusterCode == null ? 0 : clusterCode.trim().toLowerCase().hashCode());
    result = 31 * result + (dataCenterCode == null ? 0 : dataCenterCode.trim().toLowerCase().hashCode());
    result = 31 * result + (flowGroupCode == null ? 0 : flowGroupCode.trim().toLowerCase().hashCode());
    result = 31 * result + (zkConns == null ? 0 : zkConns.trim().toLowerCase().hashCode());
    result = 31 * result + (brokers == null ? 0 : brokers.trim().toLowerCase().hashCode());
    result = 31 * result + (nameserverList == null ? 0 : nameserverList.trim().toLowerCase().hashCode());
    return result;
  }
}
