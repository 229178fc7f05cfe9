/*
 * Enumerates two migration operations; the constants carry nothing beyond their names.
 */
package com.priberix.dmg.sdk4.comm.enums;

/**
 * 队列集群迁移操作
 */
public enum MigrateOper {
    KFK_CREATE_GROUP,

    RKT_UPDATE_STATUS

}
