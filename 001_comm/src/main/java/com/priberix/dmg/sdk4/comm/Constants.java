/*
 * Holds process-wide constants computed once at class load: the ip:pid instance ID, a client ID
 * safe for Kafka, the reserved header names and a UTF-8 helper.
 */
package com.priberix.dmg.sdk4.comm;

import com.priberix.monitor.sdk.utils.MonitorUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * SDK公共常量
 */
public abstract class Constants {

	/**
	 * 当前实例ID：ip:pid
	 */
	public static final String DEF_INST_ID_VAL = MonitorUtils.getLocalIP() + ":" + MonitorUtils.getPid();

	/**
	 * 客户端ID，kafka 0.8.2的client.id只允许字母、数字、'.'、'_'和'-'
	 */
	public static final String DEF_CLIENT_ID_VAL = DEF_INST_ID_VAL.replaceAll("[^A-Za-z0-9._-]", "_");

	/**
	 * BaseMessage通过自身setter设置的内置消息头，用户不可使用
	 */
	public static final Set<String> BUILT_IN_MSG_HEADERS = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("vid", "_ZONE", "_PROCODE", "_APPCODE", "_IP")));

	/**
	 * A null input gives null instead of throwing.
	 */
	public static byte[] getByteByUTF8(String str) {
		return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
	}
}
