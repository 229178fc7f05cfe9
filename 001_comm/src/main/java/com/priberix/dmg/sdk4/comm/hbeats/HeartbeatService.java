package com.priberix.dmg.sdk4.comm.hbeats;

import java.util.List;

/**
 * <p>SDK和配置中心直接交互接口，用于上报心跳</p>
 *
 */
public interface HeartbeatService {

    /**
     * 正常心跳请求
     *
     * @param hbi 心跳消息请求包结构
     */
    List<HeartbeatRsp> heartbeat(HeartbeatInfo hbi, int timeout);

    /**
     * 带密钥解密的心跳请求
     *
     * @param hbi 心跳消息请求包结构
     * @param secretKey 接入密钥
     */
    List<HeartbeatRsp> heartbeat(HeartbeatInfo hbi, String secretKey, int timeout);
}
