/*
 * Supplies DMG configuration values from JVM system properties and from the monitor SDK's project
 * and app codes, reading them on every call with no caching. Subclasses still provide the version
 * and the gray clone that DMGConfigs declares.
 */
package com.priberix.dmg.sdk4.comm;

import com.priberix.monitor.sdk.Monitor;
import com.priberix.monitor.sdk.utils.StringUtils;

/**
 * SDK名字配置类
 *
 */
public abstract class AbstractConfigs implements DMGConfigs {
	/**
	 * Each getter reads its property when called, so a property set after startup is still picked
	 * up.
	 */
	private static final String PRIBERIX_ZONE_ENV_NAME = "com.priberix.zone";
	private static final String PRIBERIX_GROUP_ENV_NAME = "com.priberix.group";
	private static final String PRIBERIX_PHYSICAL_DC_ENV_NAME = "com.priberix.physical.dc";
	public static final String PRIBERIX_SHARE_ENV_NAME_DEPRECATED = "dubbo.application.shared";
	public static final String PRIBERIX_SHARE_ENV_NAME = "com.priberix.shared";

	@Override
	public String getFlowGroupCode() {
		return System.getProperty(PRIBERIX_GROUP_ENV_NAME);
	}

	@Override
	public String getProjectCode() {
		return Monitor.getProCode();
	}

	@Override
	public String getAppCode() {
		return Monitor.getAppCode();
	}

	@Override
	public String getZoneCode() {
		return System.getProperty(PRIBERIX_ZONE_ENV_NAME);
	}

	@Override
	public String getPhysicalDcCode() {
		return System.getProperty(PRIBERIX_PHYSICAL_DC_ENV_NAME);
	}

	/**
	 * 是否资源共享给其它应用
	 * 
	 * @return
	 */
	@Override
	public String getShareSign() {
		String val;
		// The newer share property wins unless it is blank. Otherwise the deprecated property is
		// read, and "true" comes back only when that one is unset as well.
		if (StringUtils.isBlank(val = System.getProperty(PRIBERIX_SHARE_ENV_NAME))) {
			return System.getProperty(PRIBERIX_SHARE_ENV_NAME_DEPRECATED, "true");
		}
		return val;
	}

	public static String getPriberixZoneEnvName() {
		return PRIBERIX_ZONE_ENV_NAME;
	}

}
