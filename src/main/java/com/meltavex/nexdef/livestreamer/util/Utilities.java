package com.meltavex.nexdef.livestreamer.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

import java.net.ProxySelector;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The shared thread pool, timer and HTTP client of the streaming engine.
 */
public final class Utilities {

    private static final int TIMEOUT_MILLIS = 30000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "nexdef-pool");
            t.setDaemon(true);
            return t;
        }
    });

    private static final Timer TIMER = new Timer("nexdef-timer", true);

    private static PoolingHttpClientConnectionManager connectionManager;
    private static HttpClient httpClient;

    private Utilities() {
    }

    /**
     * Unbounded: RTSP connections and the URI wait block their threads for long.
     */
    public static ExecutorService getCachedThreadExecutor() {
        return EXECUTOR;
    }

    public static Timer getTimer() {
        return TIMER;
    }

    /**
     * A pooled client for http only, routed through the JVM's proxy settings as java.net.URL is.
     * Only plain sockets are registered: the old org.apache.http.conn.ssl classes that Android
     * carries break httpclient's SSL socket factory.
     */
    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
            // Several callers leave the body of a failed response unread, which keeps its
            // connection leased; a roomy pool keeps the stream going.
            connectionManager.setMaxTotal(40);
            connectionManager.setDefaultMaxPerRoute(20);
            httpClient = HttpClients.custom()
                    .setConnectionManager(connectionManager)
                    .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                    .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
                            .setSocketTimeout(TIMEOUT_MILLIS).build())
                    .build();
        }
        return httpClient;
    }

    /**
     * Drops every pooled connection after a network change; the next getHttpClient builds a new pool.
     */
    public static synchronized void resetConnectionPool() {
        if (connectionManager != null) {
            connectionManager.shutdown();
        }
        connectionManager = null;
        httpClient = null;
    }
}
