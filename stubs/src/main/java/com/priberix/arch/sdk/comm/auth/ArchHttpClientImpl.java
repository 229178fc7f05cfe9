package com.priberix.arch.sdk.comm.auth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priberix.arch.sdk.comm.BaseEnum;
import com.priberix.arch.sdk.comm.BaseRsp;
import com.priberix.arch.sdk.comm.utils.CryptoUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the arch SDK's ArchHttpClientImpl: HttpURLConnection to http://serverAddr + uri, JSON by fastjson. */
public class ArchHttpClientImpl implements ArchHttpClient {

    private static final Logger LOG = LoggerFactory.getLogger(ArchHttpClientImpl.class);
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    private final String serverAddr;

    /** @param serverAddr "host:port", without http:// */
    public ArchHttpClientImpl(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    @Override
    public BaseRsp request(String uri, BaseEnum.HttpMethod method, Map<String, String> headers, Object data,
                           int timeout) {
        String body = data == null ? null : JSON.toJSONString(data);
        try {
            Answer a = send(uri, method, headers, body, "application/json; charset=UTF-8", timeout);
            return new BaseRsp<>(a.ok() ? BaseRsp.SUCCESS : a.status, a.body);
        } catch (IOException e) {
            LOG.warn("request {} to {} failed: {}", uri, serverAddr, e.toString());
            return BaseRsp.exception(e);
        }
    }

    @Override
    public BaseRsp postJson(String uri, Object data, int timeout) {
        try {
            Answer a = send(uri, BaseEnum.HttpMethod.POST, null, JSON.toJSONString(data),
                    "application/json; charset=UTF-8", timeout);
            if (!a.ok()) {
                return new BaseRsp<>(a.status, a.body);
            }
            return BaseRsp.fromJson(a.body);
        } catch (IOException e) {
            LOG.warn("postJson {} to {} failed: {}", uri, serverAddr, e.toString());
            return BaseRsp.exception(e);
        }
    }

    @Override
    public BaseRsp requestByEncrypt(String uri, BaseEnum.HttpMethod method, String projectCode, String appCode,
                                    String secretKey, Map<String, String> headers, Object data, int timeout) {
        Map<String, String> all = new HashMap<>();
        if (headers != null) {
            all.putAll(headers);
        }
        all.put("projectCode", projectCode);
        all.put("appCode", appCode);
        try {
            String body = CryptoUtil.encrypt(secretKey, JSON.toJSONString(data));
            Answer a = send(uri, method, all, body, "text/plain; charset=UTF-8", timeout);
            if (!a.ok() && !isBaseRspJson(a.body)) {
                return new BaseRsp<>(a.status, a.body);
            }
            BaseRsp<String> rsp = BaseRsp.fromJson(a.body);
            if (rsp.isEncrypt() && rsp.getData() != null) {
                rsp.setData(CryptoUtil.decrypt(secretKey, rsp.getData()));
                rsp.setEncrypt(false);
            }
            return rsp;
        } catch (IOException | IllegalStateException e) {
            LOG.warn("requestByEncrypt {} to {} failed: {}", uri, serverAddr, e.toString());
            return BaseRsp.exception(e);
        }
    }

    private static boolean isBaseRspJson(String text) {
        try {
            Object o = JSON.parse(text);
            return o instanceof JSONObject && ((JSONObject) o).containsKey("code");
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Answer send(String uri, BaseEnum.HttpMethod method, Map<String, String> headers, String body,
                        String contentType, int timeout) throws IOException {
        int t = timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS;
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + serverAddr + uri).openConnection();
        try {
            conn.setConnectTimeout(t);
            conn.setReadTimeout(t);
            conn.setRequestMethod(method.name());
            conn.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                headers.forEach((k, v) -> {
                    if (k != null && v != null) {
                        conn.setRequestProperty(k, v);
                    }
                });
            }
            // a GET carries no body (HttpURLConnection would turn it into a POST)
            if (body != null && method != BaseEnum.HttpMethod.GET) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Answer(status, text);
        } finally {
            conn.disconnect();
        }
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean ok() {
            return status >= 200 && status < 300;
        }
    }
}
