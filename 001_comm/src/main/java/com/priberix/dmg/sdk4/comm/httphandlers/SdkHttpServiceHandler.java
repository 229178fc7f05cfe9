/*
 * Serves control-center operation requests over the JDK HTTP server. handle decrypts the body with
 * the secret key and parses it as JSON. doOper then dispatches on the oper field, either to the
 * consumer and producer templates' static pause, resume, query and restart operations or to
 * starting a shadow consumer. answer writes the resulting BaseRsp as JSON. A body that cannot be
 * decrypted or parsed gets 403; every parsed request gets 200, even when its operation fails or is
 * unknown.
 */
package com.priberix.dmg.sdk4.comm.httphandlers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priberix.arch.sdk.comm.BaseRsp;
import com.priberix.arch.sdk.comm.utils.CryptoUtil;
import com.priberix.dmg.sdk4.comm.client.ConsumerClientTemplate;
import com.priberix.dmg.sdk4.comm.client.ProducerClientTemplate;
import com.priberix.dmg.sdk4.comm.util.DmgUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dmg管控中心推送的操作请求处理：请求体为用secretKey加密的json，{"oper": "...", "topic": "...", "group": "...", "grayCode": "..."}
 */
public class SdkHttpServiceHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SdkHttpServiceHandler.class);

    public static final String PAUSE_ALL = "pauseAll";
    public static final String RESUME_ALL = "resumeAll";
    public static final String QUERY_ALL = "queryAll";
    public static final String RESTART_CONSUMERS = "restartConsumers";
    public static final String RESTART_PRODUCERS = "restartProducers";
    public static final String SHADOW_CONSUMER = "shadowConsumer";

    private String secretKey;

    public SdkHttpServiceHandler(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject req;
        try {
            // The whole body is read as UTF-8 before decryption; any decryption or JSON failure
            // lands in the catch below.
            req = JSON.parseObject(CryptoUtil.decrypt(secretKey, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (req == null) {
                // 空请求体解密后为空串
                throw new IllegalArgumentException("empty request");
            }
        } catch (Exception e) {
            // Only the exception message is logged, and the reply is a generic 403, so the
            // decryption error itself never reaches the response.
            LOGGER.warn("refuse dmg sdk operation request from {}: {}", exchange.getRemoteAddress(), e.getMessage());
            answer(exchange, 403, BaseRsp.fail("illegal request"));
            return;
        }
        BaseRsp rsp;
        try {
            // Once the body has decrypted and parsed, operation failures are reported inside a 200
            // through BaseRsp.exception.
            rsp = doOper(req);
        } catch (Exception e) {
            LOGGER.error("dmg sdk operation failed! request: {}", req, e);
            rsp = BaseRsp.exception(e);
        }
        LOGGER.info("dmg sdk operation: {}, result: {}", req, JSON.toJSONString(rsp));
        answer(exchange, 200, rsp);
    }

    private BaseRsp doOper(JSONObject req) {
        // A missing oper reads as null, matches no branch and ends in the unknown-operation
        // failure.
        String oper = req.getString("oper");
        if (PAUSE_ALL.equals(oper)) {
            ConsumerClientTemplate.pauseAll();
            return BaseRsp.success(true);
        } else if (RESUME_ALL.equals(oper)) {
            ConsumerClientTemplate.resumeAll();
            return BaseRsp.success(true);
        } else if (QUERY_ALL.equals(oper)) {
            return BaseRsp.success(ConsumerClientTemplate.queryAll());
        } else if (RESTART_CONSUMERS.equals(oper)) {
            ConsumerClientTemplate.restartAll();
            return BaseRsp.success(true);
        } else if (RESTART_PRODUCERS.equals(oper)) {
            ProducerClientTemplate.restartAll();
            return BaseRsp.success(true);
        } else if (SHADOW_CONSUMER.equals(oper)) {
            String topic = req.getString("topic");
            String group = req.getString("group");
            // DmgUtilTest shows the form: orders___v1 with gray code gc1 gives orders___v1___gc1.
            String grayTopic = DmgUtil.transferGrayTopic(topic, req.getString("grayCode"));
            // Locking on the handler makes lookup and start one step, so two concurrent requests
            // cannot both find the shadow absent and start it twice.
            synchronized (this) {
                ConsumerClientTemplate consumer = ConsumerClientTemplate.getConsumerClient(topic, group);
                if (consumer == null) {
                    return BaseRsp.fail(String.format("consumer not found, topic: %s, group: %s", topic, group));
                }
                // 同一影子消费者只启动一次
                if (ConsumerClientTemplate.getConsumerClient(grayTopic, group) == null) {
                    // The shadow is cloned from the live consumer for the gray topic and must be
                    // initialised before it starts.
                    ConsumerClientTemplate shadowConsumer = consumer.cloneNewShadowConsumer(grayTopic);
                    shadowConsumer.doInit();
                    shadowConsumer.start();
                }
            }
            return BaseRsp.success(true);
        }
        return BaseRsp.fail("unknown operation: " + oper);
    }

    private void answer(HttpExchange exchange, int status, BaseRsp rsp) throws IOException {
        byte[] body = JSON.toJSONString(rsp).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The content length is the byte count of the UTF-8 body; closing the response stream
        // afterwards completes the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
