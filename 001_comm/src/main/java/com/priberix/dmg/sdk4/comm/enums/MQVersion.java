/*
 * Lists queue client versions; convert upper-cases the name, so "k_v_2_0_0" gives K_V_2_0_0.
 */
package com.priberix.dmg.sdk4.comm.enums;

public enum MQVersion {

    K_V_0_8_2,
    K_V_2_0_0,
    K_V_2_3_0,
    R_V_4_2_0;

    public static MQVersion convert(String mqVersion){
        return valueOf(mqVersion.toUpperCase());
    }
}
