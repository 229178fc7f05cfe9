/*
 * Request parameters for pulling clusters and permissions. AuthServiceImpl fills them from
 * DMGConfigs plus an MQ type and cluster code, and passes the object as request data. It also
 * copies zoneCode and flowGroupCode into request headers.
 */
package com.priberix.dmg.sdk4.comm.auth;

import com.priberix.dmg.sdk4.comm.enums.MQType;

/**
 * 集群授权拉取请求
 */
public class AuthReq {
  /**
   * 系统编码
   */
  private String projectCode;
  /**
   * 应用编码
   */
  private String appCode;
  /**
   * MQ类型
   */
  private MQType mqType;
  /**
   * 机房、地域信息 <br/>
   * 已过期，请使用{@link #zoneCode}作为替代
   */
  @Deprecated
  private String ldcCode;
  /**
   * 分组标识码, 流量拆分专用
   */
  private String flowGroupCode;
  /**
   * 集群标识编码
   */
  private String clusterCode;
  /**
   * 版本号
   */
  private String version;
  /**
   * 机房、地域信息
   */
  private String zoneCode;
  /**
   * 物理机房编码
   */
  private String physicalDcCode;
  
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
  /**
   * Set from the caller's argument, not from DMGConfigs.
   */
  public MQType getMqType() {
    return mqType;
  }
  public void setMqType(MQType mqType) {
    this.mqType = mqType;
  }
  /**
   * 已过期，请使用{@link #getZoneCode}作为替代
   */
  @Deprecated
  public String getLdcCode() {
    // The config-based auth path never sets this field, so it stays null there.
    return ldcCode;
  }
  /**
   * 已过期，请使用{@link #setZoneCode}作为替代
   */
  @Deprecated
  public void setLdcCode(String ldcCode) {
    this.ldcCode = ldcCode;
  }
  public String getFlowGroupCode() {
    return flowGroupCode;
  }
  /**
   * A non-null value is also sent, trimmed, as the group header.
   */
  public void setFlowGroupCode(String flowGroupCode) {
    this.flowGroupCode = flowGroupCode;
  }
  public String getClusterCode() {
    return clusterCode;
  }
  public void setClusterCode(String clusterCode) {
    this.clusterCode = clusterCode;
  }
  public String getVersion() {
    return version;
  }
  /**
   * Copied from DMGConfigs.getVersion in the config-based auth path.
   */
  public void setVersion(String version) {
    this.version = version;
  }
  /**
   * A non-null value is also sent, trimmed, as the zone header, while this object keeps the
   * untrimmed text.
   */
  public void setZoneCode(String zoneCode) {
    this.zoneCode = zoneCode;
  }
  public String getZoneCode() {
    return zoneCode;
  }
  public void setPhysicalDcCode(String physicalDcCode) {
    this.physicalDcCode = physicalDcCode;
  }
  public String getPhysicalDcCode() {
    return physicalDcCode;
  }

  
}
