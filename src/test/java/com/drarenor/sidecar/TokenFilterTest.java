package com.drarenor.sidecar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenFilterTest {

    private static Sidecar.Recorder iam;
    private static String checkOn;

    @BeforeAll
    static void start() throws Exception {
        Sidecar.start();
        iam = new Sidecar.Recorder((exchange, hit) -> {
            if ("good".equals(exchange.getRequestHeaders().getFirst("digi-middleware-auth-user"))) {
                Sidecar.reply(exchange, 200, "{}");
            } else {
                exchange.getResponseHeaders().add("X-Iam", "refused");
                Sidecar.reply(exchange, 401, "{\"reason\":\"bad token\"}");
            }
        });
        checkOn = "sidecar.filter.token.enable=true\niamUrl=http://127.0.0.1:" + iam.port + "\n";
    }

    @Test
    void tokenCheckLetsGoodTokensThroughAndRelaysRefusals() throws Exception {
        Sidecar.settings(checkOn);
        assertEquals("GET /guarded/a ", Sidecar.get("/guarded/a", "token", "good").body());
        assertEquals(1, iam.count("POST /api/iam/v2/identity/token/analyze"));

        HttpResponse<String> refused = Sidecar.get("/guarded/b", "token", "bad");
        assertEquals(401, refused.statusCode());
        assertEquals("refused", refused.headers().firstValue("X-Iam").orElseThrow());
        assertEquals("{\"reason\":\"bad token\"}", refused.body());
        assertEquals(0, Sidecar.service.count("GET /guarded/b "));
    }

    @Test
    void tokenCheckIsSkippedOrRefusedBySettings() throws Exception {
        Sidecar.settings("sidecar.filter.token.enable=true\n");
        HttpResponse<String> noIam = Sidecar.get("/guarded/c", "token", "good");
        assertEquals(500, noIam.statusCode());
        assertTrue(noIam.body().contains("\"errorCode\":\"65001\""), noIam.body());
        assertTrue(noIam.body().contains("edit iamUrl"), noIam.body());

        int asked = iam.hits.size();
        Sidecar.settings(checkOn + "sidecar.filter./open.exclude=true\n");
        assertEquals(200, Sidecar.get("/open", "token", "bad").statusCode());
        Sidecar.settings("");
        assertEquals(200, Sidecar.get("/guarded/d", "token", "bad").statusCode());
        assertEquals(asked, iam.hits.size());
    }
}
