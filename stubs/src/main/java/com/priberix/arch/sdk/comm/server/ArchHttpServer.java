package com.priberix.arch.sdk.comm.server;

import com.sun.net.httpserver.HttpHandler;

/** Stand-in for the arch SDK's ArchHttpServer: only the members the DMG SDK calls. */
public interface ArchHttpServer {

    /** Binds the port of system property dmg.sdk.http.port (0 = a free one) and starts. */
    void createAndStartServer(boolean daemon);

    int getServerPort();

    void addHandler(String path, HttpHandler handler);

    /** /metrics: Prometheus text of the default registry. */
    void addMetricsHandler();

    /** /health: 200 "UP". */
    void addHealthHandler();

    /** /control: answers only to the header secretKey equal to the given key. */
    void addControlHandler(String secretKey);
}
