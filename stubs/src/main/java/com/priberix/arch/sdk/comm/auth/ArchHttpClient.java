package com.priberix.arch.sdk.comm.auth;

import com.priberix.arch.sdk.comm.BaseEnum;
import com.priberix.arch.sdk.comm.BaseRsp;
import java.util.Map;

/** Stand-in for the arch SDK's ArchHttpClient: only the members the DMG SDK calls. Timeouts in ms, 0 = default. */
public interface ArchHttpClient {

    /** The raw answer: code 200 for any HTTP 2xx (else the HTTP status), data = the body. */
    BaseRsp request(String uri, BaseEnum.HttpMethod method, Map<String, String> headers, Object data, int timeout);

    /** POSTs data as JSON and parses the answer as a BaseRsp. */
    BaseRsp postJson(String uri, Object data, int timeout);

    /** Sends data as encrypted JSON with projectCode/appCode headers; decrypts the answer's data when encrypted. */
    BaseRsp requestByEncrypt(String uri, BaseEnum.HttpMethod method, String projectCode, String appCode,
                             String secretKey, Map<String, String> headers, Object data, int timeout);
}
