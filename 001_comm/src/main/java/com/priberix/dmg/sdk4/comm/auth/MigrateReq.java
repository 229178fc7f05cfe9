/*
 * Request data for reporting a migration operation to the control platform through
 * AuthServiceImpl.migrateReq. It identifies the application, its zone and group, and the topic
 * being migrated.
 */
package com.priberix.dmg.sdk4.comm.auth;

/**
 * 消息升级请求
 */
public class MigrateReq {
  /**
   * 系统编码
   */
  private String projectCode;
  /**
   * 应用编码
   */
  private String appCode;
  /**
   * 机房、地域信息
   */
  private String zoneCode;
  /**
   * 物理机房编码
   */
  private String physicalDcCode;
  /**
   * 分组标识码
   */
  private String flowGroupCode;
  /**
   * 消息TopicID
   */
  private Long migrateTopicId;

  
  public String getProjectCode() {
    return projectCode;
  }
  /**
   * migrateReq passes projectCode and appCode to the encrypted request call together with the
   * secret key.
   */
  public void setProjectCode(String projectCode) {
    this.projectCode = projectCode;
  }
  public String getAppCode() {
    return appCode;
  }
  public void setAppCode(String appCode) {
    this.appCode = appCode;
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
  public Long getMigrateTopicId() {
    return migrateTopicId;
  }
  public void setMigrateTopicId(Long migrateTopicId) {
    this.migrateTopicId = migrateTopicId;
  }
  /**
   * A non-null zone code is also sent, trimmed, as the zone header by migrateReq.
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
