/*
 * Value holder pairing a topic with its cluster code and the application's zone and flow-group
 * codes. The constructor sets all four, and setters can replace them.
 */
package com.priberix.dmg.sdk4.comm.auth;

/** Topic所在集群的机房信息 */
public class ZoneInfo {
  /** 业务方应用Topic字符串 */
  private String topic;
  /** 集群英文名 */
  private String clusterCode;
  /** 业务方应用机房信息 */
  private String zoneCode;
  /** 业务方应用机房分组信息 */
  private String flowGroupCode;
  
  /**
   * Values are stored as given, with no null check or trimming, unlike AuthInfo.
   */
  public ZoneInfo(String topic, String clusterCode, String zoneCode, String flowGroupCode) {
    this.topic = topic;
    this.clusterCode = clusterCode;
    this.zoneCode = zoneCode;
    this.flowGroupCode = flowGroupCode;
  }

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

  public void setZoneCode(String zoneCode) {
    this.zoneCode = zoneCode;
  }

  public String getZoneCode() {
    return zoneCode;
  }

  public String getFlowGroupCode() {
    return flowGroupCode;
  }

  public void setFlowGroupCode(String flowGroupCode) {
    this.flowGroupCode = flowGroupCode;
  }
  

}
