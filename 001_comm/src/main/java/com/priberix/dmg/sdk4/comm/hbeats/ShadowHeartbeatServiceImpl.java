/*
 * Runs the same heartbeat exchange as HeartbeatServiceImpl but against the shadow heartbeat path,
 * with identical timeout handling, header building, nested-response decryption and null-on-failure
 * behaviour. Callers choose between the two implementations by which path the report belongs to;
 * the request body is whatever HeartbeatInfo is passed, including a ShadowHeartbeatInfo subclass.
 */
package com.priberix.dmg.sdk4.comm.hbeats;

import com.alibaba.fastjson.JSON;
import com.priberix.arch.sdk.comm.BaseEnum;
import com.priberix.arch.sdk.comm.BaseRsp;
import com.priberix.arch.sdk.comm.auth.ArchHttpClient;
import com.priberix.arch.sdk.comm.utils.CryptoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShadowHeartbeatServiceImpl implements HeartbeatService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShadowHeartbeatServiceImpl.class);

    /**
     * The only difference from HeartbeatServiceImpl; the server treats this path separately.
     */
    private static final String URI = "/dmg/heartbeats/shadow";

    private ArchHttpClient client;

    public ShadowHeartbeatServiceImpl(ArchHttpClient client) {
        this.client = client;
    }

    @Override
    public List<HeartbeatRsp> heartbeat(HeartbeatInfo hbi, int timeout) {
        // A timeout below 0 or above 30000 is replaced by 0.
        if (timeout < 0 || timeout > 30000) {
            timeout = 0;
        }
        try {
            BaseRsp rsp = client.postJson(URI, hbi, timeout);
            if (rsp.isSuccess()) {
                // Non-String data fails the cast and ends in the catch, returning null.
                String json = (String) rsp.getData();
                return JSON.parseArray(json, HeartbeatRsp.class);
            } else {
                LOGGER.warn("heartbeat failed! code:{}, error: {}", rsp.getCode(), rsp.getData());
            }
        } catch (Throwable t) {
            // Every failure, including JSON parsing, is logged here and reported as null.
            LOGGER.error("heartbeat exception!", t);
        }
        return null;
    }

    @Override
    public List<HeartbeatRsp> heartbeat(HeartbeatInfo hbi, String secretKey, int timeout) {
        if (timeout < 0 || timeout > 30000) {
            timeout = 0;
        }
        try {
            BaseRsp<String> rsp = postWithHeader(URI, hbi.getZoneCode(), hbi.getFlowGroupCode(), hbi, timeout);
            if (rsp.isSuccess()) {
                // Replaces the outer response with the one decoded from its data, so the later
                // checks read the inner flags.
                rsp = BaseRsp.fromJson(rsp.getData());
                String data = rsp.getData();
                // A secretKey that does not match makes decrypt fail, which the catch reports as
                // null.
                data = rsp.isEncrypt() ? CryptoUtil.decrypt(secretKey, data) : data;
                // Inner failure yields null silently; success parses the possibly decrypted data.
                return rsp.isSuccess() ? JSON.parseArray(data, HeartbeatRsp.class) : null;
            } else {
                LOGGER.warn("heartbeat failed! code:{}, error: {}", rsp.getCode(), rsp.getData());
            }
        } catch (Throwable t) {
            LOGGER.error("heartbeat exception!", t);
        }
        return null;
    }

    private BaseRsp postWithHeader(String url, String zoneCode, String flowGroupCode, Object data, int timeout) {
        // Content-Type is always set; zone and group are added only when non-null, each trimmed.
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Content-Type", "application/json");
        if (zoneCode != null) {
            headers.put("zone", zoneCode.trim());
        }
        if (flowGroupCode != null) {
            headers.put("group", flowGroupCode.trim());
        }
        return client.request(url, BaseEnum.HttpMethod.POST, headers, data, timeout);
    }


}
