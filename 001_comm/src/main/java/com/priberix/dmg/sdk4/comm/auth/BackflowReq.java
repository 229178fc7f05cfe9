/*
 * Carries the project, application and gray codes, plus optional zone and physical data-center
 * codes, for a backflow request. The shorter constructors delegate to the five-argument one with
 * null for the omitted codes.
 */
package com.priberix.dmg.sdk4.comm.auth;

/**
 * 回流请求
 */
public class BackflowReq {
  /**
   * 系统编码
   */
  private String projectCode;
  /**
   * 应用编码
   */
  private String appCode;
  /**
   * 分组标识码
   */
  private String grayCode;
  /**
   * 物理机房编码
   */
  private String physicalDcCode;
  /**
   * 机房、地域信息
   */
  private String zoneCode;

  /**
   * Both zoneCode and physicalDcCode end up null.
   */
  public BackflowReq(String projectCode, String appCode, String grayCode) {
    this(projectCode, appCode, grayCode, null, null);
  }

  /**
   * physicalDcCode ends up null; in the full constructor the zone code comes before the physical
   * code.
   */
  public BackflowReq(String projectCode, String appCode, String grayCode,
      String zoneCode) {
    this(projectCode, appCode, grayCode, zoneCode, null);
  }

  /**
   * No argument is checked for null or trimmed.
   */
  public BackflowReq(String projectCode, String appCode, String grayCode,
      String zoneCode, String physicalDcCode) {
    this.projectCode = projectCode;
    this.appCode = appCode;
    this.grayCode = grayCode;
    this.zoneCode = zoneCode;
    this.physicalDcCode = physicalDcCode;
  }

  /**
   * Plain setters; nothing here validates or trims values.
   */
  public void setGrayCode(String grayCode) {
    this.grayCode = grayCode;
  }

  public void setProjectCode(String projectCode) {
    this.projectCode = projectCode;
  }

  public void setAppCode(String appCode) {
    this.appCode = appCode;
  }

  public void setPhysicalDcCode(String physicalDcCode) {
    this.physicalDcCode = physicalDcCode;
  }

  public void setZoneCode(String zoneCode) {
    this.zoneCode = zoneCode;
  }

  public String getGrayCode() {
    return grayCode;
  }

  public String getProjectCode() {
    return projectCode;
  }

  public String getAppCode() {
    return appCode;
  }

  public String getPhysicalDcCode() {
    return physicalDcCode;
  }

  public String getZoneCode() {
    return zoneCode;
  }

  
}
