/*
 * Holds a message's trace as a tree of nodes, each recording receive, send and flight times at one
 * instance, with children for the instances that consumed what it sent.
 */
package com.priberix.dmg.sdk4.comm.trace;

import java.util.List;

/**
 * trace定义
 *
 */
public class Trace {

    public static class Node {
        String projectCode;
        String appCode;
        String instanceId;
        long receiveTime; //消费机receive消息时间
        long sendTime; //该节点本次send消息时间

        long flightTime; //本次send消息的轨迹时间

        List<Node> children; //本节点send消息出去, 可能分别被其他几台机器消费
    }

    String messageId;
    long birthTime;
    Node traceTree;

    static void updateTrace(String messageId, String projectCode, String appCode, Trace trace) {
    }


}
