/*
 * Lists the two queue types; convert upper-cases its input, so "kafka" yields KAFKA and unknown
 * names throw.
 */
package com.priberix.dmg.sdk4.comm.enums;

public enum MQType {
    ROCKETMQ,
    KAFKA;

    public static MQType convert(String mqType){
        return valueOf(mqType.toUpperCase());
    }
}
