package com.priberix.arch.sdk.comm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the arch SDK's ArchHttpServerImpl, over the JDK's com.sun.net.httpserver.HttpServer. */
public class ArchHttpServerImpl implements ArchHttpServer {

    private static final Logger LOG = LoggerFactory.getLogger(ArchHttpServerImpl.class);
    public static final String PORT_PROPERTY = "dmg.sdk.http.port";

    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private HttpServer server;

    @Override
    public synchronized void createAndStartServer(boolean daemon) {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger(PORT_PROPERTY, 0);
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind port " + port, e);
        }
        AtomicInteger n = new AtomicInteger();
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "arch-http-" + n.incrementAndGet());
            t.setDaemon(daemon);
            return t;
        });
        server.setExecutor(executor);
        handlers.forEach(server::createContext);
        // the dispatcher thread takes the daemon flag of the thread that starts the server
        Thread starter = new Thread(server::start, "arch-http-start");
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LOG.info("http server started on port {}", getServerPort());
    }

    @Override
    public synchronized int getServerPort() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    @Override
    public synchronized void addHandler(String path, HttpHandler handler) {
        handlers.put(path, handler);
        if (server != null) {
            server.createContext(path, handler);
        }
    }

    @Override
    public void addMetricsHandler() {
        addHandler("/metrics", ex -> {
            StringWriter w = new StringWriter();
            TextFormat.write004(w, CollectorRegistry.defaultRegistry.metricFamilySamples());
            reply(ex, 200, TextFormat.CONTENT_TYPE_004, w.toString());
        });
    }

    @Override
    public void addHealthHandler() {
        addHandler("/health", ex -> reply(ex, 200, "text/plain; charset=utf-8", "UP"));
    }

    @Override
    public void addControlHandler(String secretKey) {
        addHandler("/control", ex -> {
            String given = ex.getRequestHeaders().getFirst("secretKey");
            if (secretKey != null && secretKey.equals(given)) {
                reply(ex, 200, "application/json; charset=utf-8",
                        "{\"status\":\"UP\",\"port\":" + getServerPort() + "}");
            } else {
                reply(ex, 403, "text/plain; charset=utf-8", "forbidden");
            }
        });
    }

    private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
