/*
 * Calls the control platform over an ArchHttpClient to fetch the clusters an application may use
 * and to report a message migration. Both public entry points clamp the timeout, then go through
 * postWithHeader. postWithHeader adds the JSON content type and zone/group headers, and sends an
 * encrypted request with the secret key given at construction. auth turns failures into
 * exceptions, while migrateReq returns them inside a BaseRsp.
 */
package com.priberix.dmg.sdk4.comm.auth;

import com.alibaba.fastjson.JSON;
import com.priberix.arch.sdk.comm.BaseEnum;
import com.priberix.arch.sdk.comm.BaseRsp;
import com.priberix.arch.sdk.comm.auth.ArchHttpClient;
import com.priberix.dmg.sdk4.comm.DMGConfigs;
import com.priberix.dmg.sdk4.comm.enums.MQType;
import com.priberix.dmg.sdk4.comm.exception.DMGException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthServiceImpl implements AuthService {

  private static final String AUTH_URI = "/dmg/auth";
  private static final String MIGRATE_OPER_URI = "/dmg/migrate/oper";

  private String secretKey;
  private ArchHttpClient client;

  public AuthServiceImpl(String secretKey, ArchHttpClient client) {
    this.secretKey = secretKey;
    this.client = client;
  }

  /**
   * Expects the response data to be a JSON array string of Cluster. A bad cast or parse becomes a
   * DMGAuthException wrapping the cause. An unsuccessful response becomes a DMGAuthException
   * carrying the response data and the request as JSON.
   */
  @Override
  public List<Cluster> auth(AuthReq req, int timeout) {
    // 超出范围的超时时间重置为0
    if (timeout > 30000 || timeout < -1) {
      // The accepted range is -1 to 30000 inclusive: 45000 or -5 both become 0, while -1 and 30000
      // pass unchanged.
      timeout = 0;
    }

    BaseRsp rsp =
        postWithHeader(AUTH_URI, req.getProjectCode(), req.getAppCode(), secretKey, req.getZoneCode(),
            req.getFlowGroupCode(), req.getPhysicalDcCode(), req, timeout);

    if (rsp.isSuccess()) {
      try {
        String json = (String) rsp.getData();
        return JSON.parseArray(json, Cluster.class);
      } catch (Exception e) {
        throw new DMGAuthException(e);
      }
    } else {
      throw new DMGAuthException(String.format("auth failed! error: %s; req param: %s",
          rsp.getData(), JSON.toJSONString(req)));
    }
  }


  /**
   * Builds the request from configuration, then throws DMGException for a null or empty cluster
   * list instead of returning it.
   */
  @Override
  public List<Cluster> auth(DMGConfigs dmgConfigs, MQType mqType,
      String clusterCode, int daemonTaskTimeoutMs) {
    AuthReq authReq = new AuthReq();
    authReq.setProjectCode(dmgConfigs.getProjectCode());
    authReq.setAppCode(dmgConfigs.getAppCode());
    authReq.setZoneCode(dmgConfigs.getZoneCode());
    authReq.setFlowGroupCode(dmgConfigs.getFlowGroupCode());
    authReq.setPhysicalDcCode(dmgConfigs.getPhysicalDcCode());
    authReq.setMqType(mqType);
    authReq.setClusterCode(clusterCode);
    authReq.setVersion(dmgConfigs.getVersion());
    List<Cluster> clusterList = auth(authReq, daemonTaskTimeoutMs);
    if (clusterList == null || clusterList.size() == 0) {
      throw new DMGException("permissions list is empty! AuthReq:"
          + JSON.toJSONString(authReq));
    }
    return clusterList;
  }
  
  @Override
  public BaseRsp migrateReq(MigrateReq req, int timeout) {
    if (timeout > 30000 || timeout < -1) {
      timeout = 0;
    }

    try {
      return postWithHeader(MIGRATE_OPER_URI, req.getProjectCode(), req.getAppCode(), secretKey, 
          req.getZoneCode(), req.getFlowGroupCode(), req.getPhysicalDcCode(), req, timeout);
    } catch (Exception e) {
      // Unlike auth, any failure, including a client exception, is returned as a BaseRsp instead
      // of thrown.
      return BaseRsp.exception(e);
    }
  }

  private BaseRsp postWithHeader(String url, String projectCode, String appCode, String secretKey,
      String priberixZone, String priberixFlowGroup, String priberixPhysicalDc, Object data, int timeout) {
    Map<String, String> headers = new HashMap<String, String>(1);
    headers.put("Content-Type", "application/json");
    if (priberixZone != null) {
      headers.put("zone", priberixZone.trim());
    }
    if (priberixFlowGroup != null) {
      headers.put("group", priberixFlowGroup.trim());
    }
    return client.requestByEncrypt(url, BaseEnum.HttpMethod.POST, projectCode, appCode, secretKey, headers, data, timeout);
  }

}
