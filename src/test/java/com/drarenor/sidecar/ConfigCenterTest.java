package com.drarenor.sidecar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.sidecar.util.PropertiesUtil;

import java.nio.file.Files;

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
}
