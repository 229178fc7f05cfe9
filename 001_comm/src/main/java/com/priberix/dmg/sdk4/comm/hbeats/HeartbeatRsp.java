/*
 * Each element of a heartbeat reply names a topic and role with a total limit and instance count;
 * the services build these with fastjson parseArray, which fills them through the setters.
 */
package com.priberix.dmg.sdk4.comm.hbeats;

import com.priberix.dmg.sdk4.comm.enums.Role;

/**
 * <p>心跳回复消息对象</p>
 *
 */
public class HeartbeatRsp {

    private String topic;
    /**
     * A primitive, so it stays 0 when the reply JSON omits it.
     */
    private int totalLimit;
    private Role role;
    /**
     * Also primitive; a missing value reads as 0, not null.
     */
    private int instNums;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getTotalLimit() {
        return totalLimit;
    }

    public void setTotalLimit(int totalLimit) {
        this.totalLimit = totalLimit;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public int getInstNums() {
        return instNums;
    }

    public void setInstNums(int instNums) {
        this.instNums = instNums;
    }
}
