/*
 * Lists three message formats, with lenient parsing and a text/value list built from the
 * constants.
 */
package com.priberix.dmg.sdk4.comm.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public enum MessageFormat {

	DDH,

	DDH_DDL,

	DLC;

	/**
	 * 名称不存在或为null时返回null
	 */
	public static MessageFormat parse(String msgFormat) {
		if (msgFormat == null) {
			return null;
		}
		// valueOf is case-sensitive, so "ddh" or any unknown name lands in the catch and yields
		// null.
		try {
			return valueOf(msgFormat);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each entry uses the constant name as both text and value, e.g. {text: DDH, value: DDH}, in
	 * declaration order.
	 */
	public static List<JSONObject> getMessageFormats() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (MessageFormat mf : values()) {
			JSONObject json = new JSONObject();
			json.put("text", mf.name());
			json.put("value", mf.name());
			list.add(json);
		}
		return list;
	}
}
