/*
 * Supplies Apache HttpClient 5 clients that all share one pooled connection manager, sized and
 * timed from PropertiesUtil settings with fallbacks. A static block sets the pool limits, builds
 * the request timeouts, starts a daemon thread that prunes stale connections, and registers
 * config-center listeners through ConfigCenterHooker. Those listeners later resize the pool in
 * place and swap the static requestConfig. get() wraps the pool in a new client with a keep-alive
 * rule and a retry rule built from the settings current at that call.
 */
package com.drarenor.sidecar.util;

import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.model.ConfigChange;
import com.drarenor.sidecar.system.ConfigCenterHooker;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.http.message.HeaderGroup;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;

public class HttpClient {
    /**
     * Milliseconds. It is the default for the connect, connection-request and socket timeouts and
     * for the keep-alive fallback.
     */
    private static final String ONE_MINUTE = "60000";

    private static final String MAX_TOTAL_KEY = "sidecar.httpClient.pool.max";
    private static final String MAX_PER_ROUTE_KEY = "sidecar.httpClient.pool.maxPerRoute";
    private static final String CONNECT_TIMEOUT_KEY = "sidecar.httpClient.connectTimeout";
    private static final String CONNECTION_REQUEST_TIMEOUT_KEY = "sidecar.httpClient.connectionRequestTimeout";
    private static final String SOCKET_TIMEOUT_KEY = "sidecar.httpClient.socketTimeout";
    private static final String RETRY_KEY = "sidecar.httpClient.retry";
    private static final String KEEP_ALIVE_KEY = "sidecar.httpClient.keepAlive";

    /**
     * Pool defaults allow up to 500 connections in total and 500 per route, so one host can use
     * the whole pool.
     */
    private static final String DEFAULT_MAX_TOTAL = "500";
    private static final String DEFAULT_PER_ROUTE = "500";
    /**
     * Counts executions, not extra attempts; see the retry strategy.
     */
    private static final String DEFAULT_RETRY = "3";

    // pool
    private static PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
    /**
     * Assigned before the static block runs, because static initializers execute in text order.
     * The block replaces it, and the request-config listener replaces it again on each relevant
     * change, so get() picks up whatever value the field holds at that moment.
     */
    private static RequestConfig requestConfig = RequestConfig.DEFAULT;

    static {
        // A non-numeric pool or timeout setting makes valueOf throw here, and the class then fails
        // to initialize, so no client can be obtained.
        initializeConnectionManager();
        initializeRequestConfig();
        initializeMonitorThread();
        hookRemote();
    }

    private static void initializeConnectionManager() {
        // 1 read configs
        String maxTotal = PropertiesUtil.getOrDefault(MAX_TOTAL_KEY, DEFAULT_MAX_TOTAL);
        String maxPerRoute = PropertiesUtil.getOrDefault(MAX_PER_ROUTE_KEY, DEFAULT_PER_ROUTE);
        // The connect timeout lives on ConnectionConfig, the pool-wide default for connections,
        // rather than on RequestConfig.
        String connectTimeout = PropertiesUtil.getOrDefault(CONNECT_TIMEOUT_KEY, ONE_MINUTE);

        // 2 create connectionConfig
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(Long.valueOf(connectTimeout), TimeUnit.MILLISECONDS)
                .build();

        // 3 set configs
        connectionManager.setMaxTotal(Integer.valueOf(maxTotal));
        connectionManager.setDefaultMaxPerRoute(Integer.valueOf(maxPerRoute));
        connectionManager.setDefaultConnectionConfig(connectionConfig);
    }

    private static void initializeRequestConfig() {
        // 1 read configs
        String connectionRequestTimeout = PropertiesUtil.getOrDefault(CONNECTION_REQUEST_TIMEOUT_KEY, ONE_MINUTE);
        // The connection-request timeout bounds the wait to lease a connection from the pool. The
        // setting named socket timeout is applied as the response timeout, the longest wait for
        // response data.
        String socketTimeout = PropertiesUtil.getOrDefault(SOCKET_TIMEOUT_KEY, ONE_MINUTE);

        // 2 requestConfig
        requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Long.valueOf(connectionRequestTimeout), TimeUnit.MILLISECONDS)
                .setResponseTimeout(Long.valueOf(socketTimeout), TimeUnit.MILLISECONDS)
                .build();
    }

    private static void initializeMonitorThread() {
        IdleConnectionMonitorThread monitorThread = new IdleConnectionMonitorThread(connectionManager);
        // Daemon, so this thread does not keep the JVM alive on its own.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    /**
     * Each call builds a new client over the shared pool, which closing the client leaves open. The
     * retry and keep-alive settings are re-read now, and the current requestConfig is captured. A
     * later remote change only reaches clients built after it.
     */
    public static CloseableHttpClient get() {
        // Both strategies re-read their settings through PropertiesUtil, which may reload
        // application.properties from disk on each lookup, so each get() can do that work twice.
        ConnectionKeepAliveStrategy keepAliveStrategy = getConnectionKeepAliveStrategy();
        HttpRequestRetryStrategy retryStrategy = getHttpRequestRetryStrategy();

        return HttpClients.custom().setKeepAliveStrategy(keepAliveStrategy)
                .setDefaultRequestConfig(requestConfig)
                .setRetryStrategy(retryStrategy)
                .setConnectionManager(connectionManager)
                .setConnectionManagerShared(true)
                .build();
    }

    private static ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
        // Read once per get(). The lambda captures this value, in milliseconds.
        long keepAlive = Long.valueOf(PropertiesUtil.getOrDefault(KEEP_ALIVE_KEY, ONE_MINUTE));

        // Runs for each response and decides how long the connection may stay in the pool for
        // reuse.
        return (response, context) -> {
            // honour the server's Keep-Alive timeout
            final Header[] allHeaderArray = response.getHeaders();
            HeaderGroup headerGroup = new HeaderGroup();
            // Copies the response headers into a HeaderGroup so the Keep-Alive header can be
            // iterated by name.
            headerGroup.setHeaders(allHeaderArray);

            final Iterator<Header> headerIterator = headerGroup.headerIterator("Keep-Alive");
            final BasicHeaderElementIterator headerElementIterator = new BasicHeaderElementIterator(headerIterator);
            while (headerElementIterator.hasNext()) {
                HeaderElement headerElement = headerElementIterator.next();

                String name = headerElement.getName();
                String value = headerElement.getValue();
                // Parameter names match case-insensitively. For Keep-Alive: max=100, timeout=5 the
                // loop skips max and returns 5 × 1000 = 5000 ms. A non-numeric timeout makes
                // parseLong throw.
                if (value != null && name.equalsIgnoreCase("timeout")) {
                    return TimeValue.ofMilliseconds(Long.parseLong(value) * 1000);
                }
            }

            // no timeout sent by the server, use the configured value
            return TimeValue.ofMilliseconds(keepAlive);
        };
    }

    /**
     * Builds a strategy that retries only after a dropped connection or a connect timeout, bounded
     * by the retry count read at this call.
     */
    private static HttpRequestRetryStrategy getHttpRequestRetryStrategy() {
        // 1 配置读取
        int retry = Integer.valueOf(PropertiesUtil.getOrDefault(RETRY_KEY, DEFAULT_RETRY));

        // 2 retryStrategy
        return new HttpRequestRetryStrategy() {
            @Override
            public boolean retryRequest(HttpRequest request, IOException exception, int execCount, HttpContext context) {
                // execCount is the number of executions so far, starting at 1. With the default of
                // 3, failures after the 1st and 2nd executions may retry and the 3rd stops, so
                // there are at most three executions in total. A setting of 1 or less disables
                // retry.
                if (execCount >= retry) {
                    return false;
                }

                if (exception instanceof NoHttpResponseException) {
                    // 服务器丢掉了连接，可以重试
                    return true;
                }
                if (exception instanceof SSLHandshakeException) {
                    // 不要重试SSL握手异常
                    return false;
                }
                // ConnectTimeoutException is a SocketTimeoutException, and so an
                // InterruptedIOException. This check must stay above the InterruptedIOException
                // one, or connect timeouts would stop being retried.
                if (exception instanceof ConnectTimeoutException) {
                    // 连接超时
                    return true;
                }
                if (exception instanceof UnknownHostException) {
                    // 目标服务器不可达
                    return false;
                }
                if (exception instanceof InterruptedIOException) {
                // 超时
                    return false;
                }
                if (exception instanceof SSLException) {
                    // SSL异常
                    return false;
                }
                // Any other I/O failure is not retried.
                return false;
            }

            @Override
            public boolean retryRequest(HttpResponse response, int execCount, HttpContext context) {
                // Retries based on the response, such as on its status code, are never made.
                return false;
            }

            @Override
            public TimeValue getRetryInterval(HttpResponse response, int execCount, HttpContext context) {
                return TimeValue.ZERO_MILLISECONDS;
            }
        };
    }

    private static void hookRemote() {
        // Each call registers its own listener. The pool listener leaves requestConfig alone, and
        // the request-config listener leaves the pool alone.
        hookConnectionManager();
        hookRequestConfig();
    }

    /**
     * The listener rebuilds the pool settings from the configured values and the keys present in
     * the change event.
     */
    private static void hookConnectionManager() {
        // 1 listener define
        ConfigChangeListener listener = changeEvent -> {
            // These start from the configured values, so keys the change leaves alone keep them, and
            // each falls back to its default if reading its change throws.
            String connectTimeout = StringUtils.defaultIfBlank(
                    PropertiesUtil.getOrDefault(CONNECT_TIMEOUT_KEY, null), ONE_MINUTE);
            String maxTotal = StringUtils.defaultIfBlank(
                    PropertiesUtil.getOrDefault(MAX_TOTAL_KEY, null), DEFAULT_MAX_TOTAL);
            String maxPerRoute = StringUtils.defaultIfBlank(
                    PropertiesUtil.getOrDefault(MAX_PER_ROUTE_KEY, null), DEFAULT_PER_ROUTE);

            try {
                // Example: an event that changes only the pool max to 800 leaves connectTimeout
                // and maxPerRoute at their configured values, say 30000 and 500, and then applies
                // all three.
                if (changeEvent.isChanged(CONNECT_TIMEOUT_KEY)) {
                    ConfigChange configChange = changeEvent.getChange(CONNECT_TIMEOUT_KEY);
                    String newValue = configChange.getNewValue();

                    // A blank new value keeps the configured value (or the default) rather than
                    // clearing the setting.
                    if (!StringUtils.isBlank(newValue))  connectTimeout = newValue;
                }
            } catch (Exception e) {connectTimeout = ONE_MINUTE;}

            try {
                if (changeEvent.isChanged(MAX_TOTAL_KEY)) {
                    ConfigChange configChange = changeEvent.getChange(MAX_TOTAL_KEY);
                    String newValue = configChange.getNewValue();

                    if (!StringUtils.isBlank(newValue))  maxTotal = newValue;
                }
            } catch (Exception e) {maxTotal = DEFAULT_MAX_TOTAL;}

            try {
                if (changeEvent.isChanged(MAX_PER_ROUTE_KEY)) {
                    ConfigChange configChange = changeEvent.getChange(MAX_PER_ROUTE_KEY);
                    String newValue = configChange.getNewValue();

                    if (!StringUtils.isBlank(newValue))  maxPerRoute = newValue;
                }
            } catch (Exception e) {maxPerRoute = DEFAULT_PER_ROUTE;}

            // A bad connectTimeout throws before anything is applied. A bad maxTotal throws after
            // the connect timeout is already set, leaving the pool sizes unchanged. Unlike
            // requestConfig, these settings reach clients already built, since they all share this
            // manager.
            ConnectionConfig connectionConfig = ConnectionConfig.custom()
                    .setConnectTimeout(Long.valueOf(connectTimeout), TimeUnit.MILLISECONDS)
                    .build();

            connectionManager.setDefaultConnectionConfig(connectionConfig);
            connectionManager.setMaxTotal(Integer.valueOf(maxTotal));
            connectionManager.setDefaultMaxPerRoute(Integer.valueOf(maxPerRoute));
        };

        // 2 keySet
        Set<String> interestedKeys = new HashSet<>(Arrays.asList(
                CONNECT_TIMEOUT_KEY,
                MAX_TOTAL_KEY,
                MAX_PER_ROUTE_KEY
        ));

        // 3 hook
        ConfigCenterHooker.hook(listener, interestedKeys);
    }

    private static void hookRequestConfig() {
        // 1 listener define
        ConfigChangeListener listener = changeEvent -> {
            // As above, a timeout the change leaves alone keeps its configured value.
            String connectionRequestTimeout = StringUtils.defaultIfBlank(
                    PropertiesUtil.getOrDefault(CONNECTION_REQUEST_TIMEOUT_KEY, null), ONE_MINUTE);
            String socketTimeout = StringUtils.defaultIfBlank(
                    PropertiesUtil.getOrDefault(SOCKET_TIMEOUT_KEY, null), ONE_MINUTE);

            try {
                if (changeEvent.isChanged(CONNECTION_REQUEST_TIMEOUT_KEY)) {
                    ConfigChange configChange = changeEvent.getChange(CONNECTION_REQUEST_TIMEOUT_KEY);
                    String newValue = configChange.getNewValue();

                    if (!StringUtils.isBlank(newValue))  connectionRequestTimeout = newValue;
                }
            } catch (Exception e) {connectionRequestTimeout = ONE_MINUTE;}

            try {
                if (changeEvent.isChanged(SOCKET_TIMEOUT_KEY)) {
                    ConfigChange configChange = changeEvent.getChange(SOCKET_TIMEOUT_KEY);
                    String newValue = configChange.getNewValue();

                    if (!StringUtils.isBlank(newValue))  socketTimeout = newValue;
                }
            } catch (Exception e) {socketTimeout = ONE_MINUTE;}

            // Parsed as int here, unlike the long parse at startup. A value above
            // Integer.MAX_VALUE (about 24.8 days in ms) throws, and requestConfig then keeps its
            // previous value.
            requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(Integer.valueOf(connectionRequestTimeout), TimeUnit.MILLISECONDS)
                    .setResponseTimeout(Integer.valueOf(socketTimeout), TimeUnit.MILLISECONDS)
                    .build();
        };

        // 2 keySet
        Set<String> interestedKeys = new HashSet<>(Arrays.asList(
                CONNECTION_REQUEST_TIMEOUT_KEY,
                SOCKET_TIMEOUT_KEY
        ));

        // 3 hook
        ConfigCenterHooker.hook(listener, interestedKeys);
    }

    /**
     * Periodically evicts expired and idle connections from the pool.
     */
    public static class IdleConnectionMonitorThread extends Thread {
        private Log log = LogFactory.getLog(IdleConnectionMonitorThread.class);

        private final PoolingHttpClientConnectionManager connectionManager;
        /**
         * Volatile so the loop sees the flag that shutdown() sets from another thread.
         */
        private volatile boolean shutdown;

        public IdleConnectionMonitorThread(PoolingHttpClientConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
        }

        @Override
        public void run() {
            try {
                while (!shutdown) {
                    synchronized (this) {
                        // Waits up to 5 s per round. notifyAll from shutdown() ends the wait
                        // early; one last cleanup round then runs before the flag is checked.
                        wait(5000);
                        // Close expired connections
                        connectionManager.closeExpired();
                        // Optionally, close connections
                        // that have been idle longer than 60 sec
                        connectionManager.closeIdle(TimeValue.of(60, TimeUnit.SECONDS));
                    }
                }
            } catch (InterruptedException ignored) {
                // Interruption ends the loop for good, because the catch is outside it. The
                // interrupt flag is restored for any code further up the stack.
                log.warn("Interrupted!", ignored);
                // terminate
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Sets the flag before waking the thread, so the woken loop sees it on its next check and
         * exits.
         */
        public void shutdown() {
            shutdown = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
