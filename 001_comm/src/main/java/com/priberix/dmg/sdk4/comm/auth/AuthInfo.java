/*
 * Holds the secret key, server address and HTTP timeout used to talk to the control platform's
 * server. Both constructors and setSecretKey trim the key. Every address passes through
 * formatServerAddr, so stored addresses keep only what comes before the first path slash.
 */
package com.priberix.dmg.sdk4.comm.auth;

/**
 * 管控平台密钥信息
 */
public class AuthInfo {
  /**
   * 用于同管控平台服务端做授权交互的密钥
   */
  private String secretKey;
  /**
   * 管控平台服务地址
   */
  private String serverAddr;
  
  /**
   * 拉取权限和集群信息的时候HttpClient请求的超时时间
   */
  private int authTimeout;
  
  /**
   * Leaves authTimeout at 0; use the three-argument form to set it.
   */
  public AuthInfo(String secretKey, String serverAddr) {
    if (secretKey != null) {
      secretKey = secretKey.trim();
    }
    this.secretKey = secretKey;
    this.serverAddr = formatServerAddr(serverAddr);
  }
  
  public AuthInfo(String secretKey, String serverAddr, int authTimeout) {
    if (secretKey != null) {
      secretKey = secretKey.trim();
    }
    this.secretKey = secretKey;
    this.serverAddr = formatServerAddr(serverAddr);
    this.authTimeout = authTimeout;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    if (secretKey != null) {
      secretKey = secretKey.trim();
    }
    this.secretKey = secretKey;
  }

  public String getServerAddr() {
    return serverAddr;
  }

  public void setServerAddr(String serverAddr) {
    if (serverAddr != null) {
      serverAddr = serverAddr.trim();
    }
    this.serverAddr = formatServerAddr(serverAddr);
  }

  public int getAuthTimeout() {
    return authTimeout;
  }

  public void setAuthTimeout(int authTimeout) {
    this.authTimeout = authTimeout;
  }

  /**
   * 去掉http://前缀以及第一个'/'之后的路径部分
   */
  private String formatServerAddr(String url) {
    if (url == null) {
      return null;
    }
    
    url = url.trim();
    if (url.startsWith("http://")) {
      url = url.substring("http://".length());
    }
    if (url.indexOf("/") > 0) {
      url = url.substring(0, url.indexOf("/"));
    }
    return url;
  }
  
}
