package com.drarenor.sidecar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.sidecar.util.HttpClient;
import com.drarenor.sidecar.util.PropertiesUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ConnectionRequestTimeoutException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigCenterTest {

    @BeforeAll
    static void start() throws Exception {
        Sidecar.start();
    }

    @Test
    @Order(1)
    void logLevelIsSetAtStart() {
        assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
    }

    @Test
    @Order(2)
    void settingsComeFromFileEnvironmentAndCenterInPolicyOrder() throws Exception {
        Sidecar.settings("");
        assertEquals("local", PropertiesUtil.getOrDefault("remote.both", null));
        assertEquals("remote", PropertiesUtil.getOrDefault("remote.only", null));
        System.setProperty(PropertiesUtil.CONFIG_POLICY_KEY, "remote_first");
        try {
            assertEquals("remote", PropertiesUtil.getOrDefault("remote.both", null));
        } finally {
            System.setProperty(PropertiesUtil.CONFIG_POLICY_KEY, "local_first");
        }

        assertEquals(System.getenv("PATH"), PropertiesUtil.getOrDefault("PATH", null));
        Sidecar.settings("PATH=from-file\n");
        assertEquals("from-file", PropertiesUtil.getOrDefault("PATH", null));
    }

    @Test
    @Order(3)
    void logLevelFollowsTheCenter() throws Exception {
        Files.writeString(Sidecar.REMOTE_FILE, Sidecar.REMOTE + "sidecar.log.level=WARN\n");
        for (int i = 0; i < 100 && LogManager.getRootLogger().getLevel() != Level.WARN; i++) {
            Thread.sleep(100);
        }
        assertEquals(Level.WARN, LogManager.getRootLogger().getLevel());
    }

    @Test
    @Order(4)
    void httpClientChangeFromTheCenterKeepsTheOtherSettings() throws Exception {
        Sidecar.Recorder slow = new Sidecar.Recorder((exchange, hit) -> {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(Long.parseLong(exchange.getRequestURI().getPath().substring(1))));
            Sidecar.reply(exchange, 200, hit);
        });
        Sidecar.settings("sidecar.httpClient.socketTimeout=1000\nsidecar.httpClient.pool.maxPerRoute=1\n");
        // The client's listeners are in place before the center changes.
        assertEquals(200, call(slow, 0));
        Files.writeString(Sidecar.REMOTE_FILE, Files.readString(Sidecar.REMOTE_FILE)
                + "sidecar.httpClient.connectionRequestTimeout=100\nsidecar.httpClient.pool.max=100\n");
        // Once the change is in, the local limit of one connection makes the second of two calls
        // wait for the first one's connection longer than the center's lease timeout allows.
        ExecutorService two = Executors.newFixedThreadPool(2);
        Callable<Integer> call = () -> call(slow, 400);
        boolean refused = false;
        for (int i = 0; i < 30 && !refused; i++) {
            for (Future<Integer> answer : two.invokeAll(List.of(call, call))) {
                try {
                    assertEquals(200, answer.get());
                } catch (ExecutionException e) {
                    assertTrue(e.getCause() instanceof ConnectionRequestTimeoutException, e.toString());
                    refused = true;
                }
            }
        }
        two.shutdown();
        assertTrue(refused);
        assertThrows(SocketTimeoutException.class, () -> call(slow, 2000));
    }

    private static int call(Sidecar.Recorder server, long millis) throws IOException {
        try (CloseableHttpClient client = HttpClient.get()) {
            return client.execute(new HttpGet("http://127.0.0.1:" + server.port + "/" + millis), response -> response.getCode());
        }
    }
}
