package com.drarenor.sidecar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SidecarTest {

    @BeforeAll
    static void start() throws Exception {
        Sidecar.start();
    }

    @Test
    void startWritesPidAndEffectiveSettings() throws Exception {
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(Path.of("sidecar.pid")).trim());
        String config = Files.readString(Path.of("config"));
        assertTrue(config.contains("sidecarPort = " + Sidecar.port + System.lineSeparator()), config);
        assertTrue(config.contains("serverPort = " + Sidecar.service.port + System.lineSeparator()), config);
        assertTrue(config.contains("configCenterUrl = " + Sidecar.centerUrl + System.lineSeparator()), config);
    }

    @Test
    void echoAnswersOnTheConfiguredPath() throws Exception {
        Sidecar.settings("");
        HttpResponse<String> echo = Sidecar.get("/sidecar/echo");
        assertEquals(200, echo.statusCode());
        assertEquals("echo", echo.body());

        Sidecar.settings("sidecar.echo.url=/ping\n");
        assertEquals("echo", Sidecar.get("/ping").body());
        assertEquals("GET /sidecar/echo ", Sidecar.get("/sidecar/echo").body());
    }

    @Test
    void routingPassesMethodPathQueryAndBody() throws Exception {
        Sidecar.settings("");
        HttpResponse<String> answer = Sidecar.send("PUT", "/orders/7?x=1&y=a%20b", "hello");
        assertEquals(200, answer.statusCode());
        assertEquals("PUT /orders/7?x=1&y=a%20b hello", answer.body());

        HttpResponse<String> form = Sidecar.send("POST", "/form", "_method=DELETE",
                "Content-Type", "application/x-www-form-urlencoded");
        assertEquals("POST /form _method=DELETE", form.body());
        assertEquals(404, Sidecar.get("/status/404").statusCode());
    }

    @Test
    void retrySendsListedMethodsAgain() throws Exception {
        Sidecar.settings("sidecar.retry.enable=true\nsidecar.retry.retries=2\n");
        assertEquals(503, Sidecar.get("/status/503/retry").statusCode());
        assertEquals(3, Sidecar.service.count("GET /status/503/retry "));

        assertEquals(503, Sidecar.send("POST", "/status/503/retry", "x").statusCode());
        assertEquals(1, Sidecar.service.count("POST /status/503/retry "));
    }
}
