/*
 * Distinguishes producing from consuming instances; HeartbeatRsp uses it to tag each reply entry.
 */
package com.priberix.dmg.sdk4.comm.enums;

/**
 * 客户端实例身份标识
 */
public enum Role {
    Producer,
    Consumer
}
