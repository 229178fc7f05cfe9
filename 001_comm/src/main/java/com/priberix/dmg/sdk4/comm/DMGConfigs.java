package com.priberix.dmg.sdk4.comm;

/**
 * The context reads these values when it builds heartbeats and rate-limiter IDs.
 */
public interface DMGConfigs {
	/**
	 * Heartbeats send this version as "<mqType>-<version>".
	 */
	String getVersion();

	/**
	 * 获取研发自定义的流量组码
	 * 
	 * @return
	 */
	String getFlowGroupCode();

	/**
	 * 获取项目码
	 * 
	 * @return
	 */
	String getProjectCode();

	/**
	 * 获取应用码
	 * 
	 * @return
	 */
	String getAppCode();

	/**
	 * 获取当前zone码
	 * 
	 * @return
	 */
	String getZoneCode();

	/**
	 * 获取物理IDC
	 * 
	 * @return
	 */
	String getPhysicalDcCode();

	/**
	 * 是否资源共享给其它应用
	 * 
	 * @return
	 */
	String getShareSign();

	DMGConfigs cloneGrayDmgConfigs();
}
