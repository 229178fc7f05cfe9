package com.priberix.dmg.stubs.center;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.priberix.arch.sdk.comm.utils.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the DMG control center (the server that commands SDK instances): serves /dmg/auth,
 * /dmg/migrate/oper, /dmg/heartbeats and /dmg/heartbeats/shadow from a JSON config on 127.0.0.1,
 * and shows what it received at GET /stub/received.
 */
public final class ControlCenterStub {

    private static final Logger LOG = LoggerFactory.getLogger(ControlCenterStub.class);
    private static final long BEAT_WINDOW_MS = 90_000L;

    private final List<JSONObject> apps = new ArrayList<>();
    private final List<JSONObject> clusters = new ArrayList<>();
    private final Map<String, List<String>> received = new LinkedHashMap<>();
    /** app + topic -> instId -> time of its last heartbeat naming the topic as producer topic. */
    private final Map<String, Map<String, Long>> producerBeats = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private ControlCenterStub(int port, String configJson) throws IOException {
        JSONObject config = JSON.parseObject(configJson);
        JSONArray a = config.getJSONArray("apps");
        JSONArray c = config.getJSONArray("clusters");
        for (int i = 0; a != null && i < a.size(); i++) {
            apps.add(a.getJSONObject(i));
        }
        for (int i = 0; c != null && i < c.size(); i++) {
            clusters.add(c.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "center-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the given config JSON text. */
    public static ControlCenterStub start(int port, String configJson) {
        try {
            ControlCenterStub stub = new ControlCenterStub(port, configJson);
            stub.server.start();
            LOG.info("control center stand-in listening on 127.0.0.1:{}", stub.getPort());
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start control center stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The decoded JSON bodies received on uri, in order. */
    public synchronized List<String> getReceived(String uri) {
        return new ArrayList<>(received.getOrDefault(uri, List.of()));
    }

    /** args[0] = port, args[1] = path of the JSON config file. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ControlCenterStub <port> <config.json>");
            System.exit(2);
        }
        String config = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        ControlCenterStub stub = start(Integer.parseInt(args[0]), config);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String hdrProject = ex.getRequestHeaders().getFirst("projectCode");
        String hdrApp = ex.getRequestHeaders().getFirst("appCode");
        Reply reply;
        try {
            if ("GET".equals(method) && "/stub/received".equals(uri)) {
                reply = new Reply(200, receivedJson());
            } else if ("POST".equals(method) && ("/dmg/auth".equals(uri) || "/dmg/migrate/oper".equals(uri))) {
                reply = encrypted(uri, hdrProject, hdrApp, body);
            } else if ("POST".equals(method) && "/dmg/heartbeats".equals(uri)) {
                reply = heartbeat(uri, hdrProject, hdrApp, body);
            } else if ("POST".equals(method) && "/dmg/heartbeats/shadow".equals(uri)) {
                JSON.parseObject(body);
                record(uri, body);
                reply = new Reply(200, rsp(200, "[]", false));
            } else {
                reply = new Reply(404, rsp(404, "not found: " + method + " " + uri, false));
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, rsp(400, "bad request: " + e, false));
        }
        LOG.info("received {} {} app={} -> {} {}", method, uri, logApp(hdrProject, hdrApp, body), reply.status,
                abbreviate(reply.shown));
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** /dmg/auth and /dmg/migrate/oper: body encrypted under the app's secretKey. */
    private Reply encrypted(String uri, String projectCode, String appCode, String body) {
        JSONObject app = findApp(projectCode, appCode);
        if (app == null) {
            return new Reply(403, rsp(403, "unknown app " + projectCode + "/" + appCode, false));
        }
        String secretKey = app.getString("secretKey");
        String plain;
        JSONObject req;
        try {
            plain = CryptoUtil.decrypt(secretKey, body);
            req = JSON.parseObject(plain);
        } catch (RuntimeException e) {
            return new Reply(403, rsp(403, "body does not decrypt under the app's secretKey", false));
        }
        record(uri, plain);
        if ("/dmg/migrate/oper".equals(uri)) {
            return new Reply(200, rsp(200, "ok", false));
        }
        JSONArray answer = new JSONArray();
        for (JSONObject c : authClusters(projectCode, appCode, req)) {
            answer.add(toAuthCluster(c));
        }
        String json = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue);
        return new Reply(200, rsp(200, CryptoUtil.encrypt(secretKey, json), true), "encrypted " + json);
    }

    /** The app's clusters of the requested type (and cluster) in the requested flow group, else in "default". */
    private List<JSONObject> authClusters(String projectCode, String appCode, JSONObject req) {
        String mqType = req.getString("mqType");
        String clusterCode = req.getString("clusterCode");
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject c : clusters) {
            if (projectCode.equals(c.getString("projectCode")) && appCode.equals(c.getString("appCode"))
                    && (mqType == null || mqType.equalsIgnoreCase(c.getString("mqType")))
                    && (clusterCode == null || clusterCode.isBlank() || clusterCode.equals(c.getString("clusterCode")))) {
                own.add(c);
            }
        }
        List<JSONObject> picked = inGroup(own, req.getString("flowGroupCode"));
        return picked.isEmpty() ? inGroup(own, "default") : picked;
    }

    private static List<JSONObject> inGroup(List<JSONObject> cs, String flowGroupCode) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : cs) {
            if (flowGroupCode != null && flowGroupCode.equals(c.getString("flowGroupCode"))) {
                out.add(c);
            }
        }
        return out;
    }

    private static JSONObject toAuthCluster(JSONObject c) {
        JSONObject out = new JSONObject(true);
        for (String f : new String[] {"clusterCode", "mqType", "mqVersion", "brokers", "zkConns", "zoneCode",
                "flowGroupCode", "physicalDcCode"}) {
            out.put(f, c.get(f));
        }
        JSONObject perms = new JSONObject(true);
        JSONArray list = c.getJSONArray("permissions");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject p = list.getJSONObject(i);
            String right = p.getString("right");
            String group = "WRITE".equals(right) ? null : p.getString("group");
            JSONObject perm = new JSONObject(true);
            perm.put("topic", p.getString("topic"));
            perm.put("right", right);
            perm.put("group", group);
            perm.put("clusterCode", c.getString("clusterCode"));
            perm.put("produceTotalLimit", p.get("produceTotalLimit"));
            perm.put("produceInstNums", p.get("produceInstNums"));
            perm.put("migrateInitFlag", p.getBooleanValue("migrateInitFlag"));
            perm.put("migrating", p.getBooleanValue("migrating"));
            perm.put("migrateTopicId", p.get("migrateTopicId"));
            perm.put("zoneCode", c.getString("zoneCode"));
            perm.put("flowGroupCode", c.getString("flowGroupCode"));
            perm.put("messageFormat", p.get("messageFormat"));
            perms.put(p.getString("topic") + "#" + right + "#" + group, perm);
        }
        out.put("permissions", perms);
        return out;
    }

    /** /dmg/heartbeats: plain JSON; answers each producer topic's total limit and live instance count. */
    private Reply heartbeat(String uri, String hdrProject, String hdrApp, String body) {
        JSONObject beat = JSON.parseObject(body);
        record(uri, body);
        String projectCode = beat.getString("projectCode") != null ? beat.getString("projectCode") : hdrProject;
        String appCode = beat.getString("appCode") != null ? beat.getString("appCode") : hdrApp;
        JSONObject app = findApp(projectCode, appCode);
        if (app == null) {
            return new Reply(403, rsp(403, "unknown app " + projectCode + "/" + appCode, false));
        }
        String instId = String.valueOf(beat.getString("instId"));
        Set<String> topics = new LinkedHashSet<>();
        String producerTopics = beat.getString("producerTopics");
        if (producerTopics != null) {
            for (String entry : producerTopics.split(",")) {
                String topic = entry.trim().split("@", 2)[0];
                if (!topic.isEmpty()) {
                    topics.add(topic);
                }
            }
        }
        JSONArray answer = new JSONArray();
        long now = System.currentTimeMillis();
        for (String topic : topics) {
            int instNums = beatAndCount(projectCode + "/" + appCode + "/" + topic, instId, now);
            Long totalLimit = totalLimit(projectCode, appCode, topic);
            if (totalLimit == null) {
                LOG.warn("no WRITE permission of {}/{} for topic {}: left out of the answer", projectCode, appCode,
                        topic);
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("topic", topic);
            item.put("totalLimit", totalLimit);
            item.put("role", "Producer");
            item.put("instNums", instNums);
            answer.add(item);
        }
        String json = answer.toJSONString();
        return new Reply(200, rsp(200, CryptoUtil.encrypt(app.getString("secretKey"), json), true), "encrypted " + json);
    }

    private synchronized int beatAndCount(String key, String instId, long now) {
        Map<String, Long> beats = producerBeats.computeIfAbsent(key, k -> new HashMap<>());
        beats.put(instId, now);
        beats.values().removeIf(t -> now - t > BEAT_WINDOW_MS);
        return beats.size();
    }

    /** The largest produceTotalLimit of the app's WRITE permissions for topic, or null. */
    private Long totalLimit(String projectCode, String appCode, String topic) {
        Long max = null;
        for (JSONObject c : clusters) {
            if (!projectCode.equals(c.getString("projectCode")) || !appCode.equals(c.getString("appCode"))) {
                continue;
            }
            JSONArray list = c.getJSONArray("permissions");
            for (int i = 0; list != null && i < list.size(); i++) {
                JSONObject p = list.getJSONObject(i);
                if (topic.equals(p.getString("topic")) && "WRITE".equals(p.getString("right"))) {
                    long limit = p.getLongValue("produceTotalLimit");
                    max = max == null ? limit : Math.max(max, limit);
                }
            }
        }
        return max;
    }

    private JSONObject findApp(String projectCode, String appCode) {
        for (JSONObject a : apps) {
            if (projectCode != null && appCode != null && projectCode.equals(a.getString("projectCode"))
                    && appCode.equals(a.getString("appCode"))) {
                return a;
            }
        }
        return null;
    }

    /** uri -> list of the received decoded bodies, as JSON. */
    private synchronized String receivedJson() {
        JSONObject out = new JSONObject(true);
        received.forEach((uri, bodies) -> {
            JSONArray list = new JSONArray();
            bodies.forEach(b -> list.add(JSON.parse(b, Feature.OrderedField)));
            out.put(uri, list);
        });
        return out.toJSONString();
    }

    private synchronized void record(String uri, String decodedBody) {
        received.computeIfAbsent(uri, k -> new ArrayList<>()).add(decodedBody);
    }

    private static String rsp(int code, String data, boolean encrypt) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("data", data);
        o.put("encrypt", encrypt);
        return o.toJSONString();
    }

    /** The app named by the headers, else by a plain JSON body. */
    private static String logApp(String hdrProject, String hdrApp, String body) {
        if (hdrProject != null || hdrApp != null) {
            return hdrProject + "/" + hdrApp;
        }
        try {
            JSONObject o = JSON.parseObject(body);
            if (o != null && (o.containsKey("projectCode") || o.containsKey("appCode"))) {
                return o.getString("projectCode") + "/" + o.getString("appCode");
            }
        } catch (RuntimeException ignored) {
            // not JSON
        }
        return "-";
    }

    private static String abbreviate(String s) {
        return s.length() <= 300 ? s : s.substring(0, 300) + "...";
    }

    private static final class Reply {
        final int status;
        final String body;
        /** what the log line shows (the plain data of an encrypted answer) */
        final String shown;

        Reply(int status, String body) {
            this(status, body, body);
        }

        Reply(int status, String body, String shown) {
            this.status = status;
            this.body = body;
            this.shown = shown;
        }
    }
}
