package com.priberix.dmg.sdk4.comm.auth;

import com.priberix.arch.sdk.comm.BaseRsp;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.enums.MQType;

import java.util.List;

/**
 * Auth服务
 */
public interface AuthService {
  
  /**
   * 拉取集群列表, 检查权限是否有效
   * @param req 请求参数
   * @param daemonTaskTimeoutMs 超时时间
   * @return cluster列表
   */
  List<Cluster> auth(AuthReq req, int daemonTaskTimeoutMs);

  /**
   * 拉取集群列表, 检查权限是否有效
   * @param dmgConfigs 传入的配置
   * @param mqType 集群的MQ类型
   * @param clusterCode 集群英文名
   * @param daemonTaskTimeoutMs 超时时间
   * @return cluster列表
   */
  List<Cluster> auth(DMGConfigs dmgConfigs, MQType mqType, String clusterCode,
      int daemonTaskTimeoutMs);
  
  /**
   * 消息升级, 上报升级操作
   * @param req 消息升级请求
   * @param daemonTaskTimeoutMs 超时时间
   * @return 消息升级结果
   */
  BaseRsp migrateReq(MigrateReq req, int daemonTaskTimeoutMs);
}
