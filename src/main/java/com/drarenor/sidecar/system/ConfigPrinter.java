/*
 * Gathers the sidecar's effective settings (ports, IAM URL, token-filter switch, conf path,
 * config-center settings and log level) and logs them in three labelled sections, then writes the
 * same name = value lines to a file. Values come from system properties, PropertiesUtil lookups
 * (local file, environment or remote, per its policy), PathUtil and Log4jConfig, each read once
 * per print call.
 */
package com.drarenor.sidecar.system;

import com.drarenor.sidecar.config.Log4jConfig;
import com.drarenor.sidecar.util.PathUtil;
import com.drarenor.sidecar.util.PropertiesUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigPrinter {
    private Log log = LogFactory.getLog(ConfigPrinter.class);

    public void print() {
        log.info("Sidecar Config------------------------------");

        // 1 常规配置------------------------------------------------------
        String sidecarPort = System.getProperty("server.port");
        // serverPort and server.port are separate system properties. Either may be unset, and then
        // it prints as null.
        String serverPort = System.getProperty("serverPort");
        // Resolved through PropertiesUtil, so a missing iamUrl logs as null here, while the token
        // switch falls back to false.
        String iamUrl = PropertiesUtil.getOrDefault("iamUrl", null);
        String isTokenFilterEnable = PropertiesUtil.getOrDefault("sidecar.filter.token.enable", "false");

        log.info("[sidecar]");
        log.info("sidecarPort = " + sidecarPort);
        log.info("serverPort = " + serverPort);
        log.info("iamUrl = " + iamUrl);
        log.info("sidecar.filter.token.enable = " + isTokenFilterEnable);

        String sidecarConfPath = PathUtil.getSidecarConfPath();
        log.info("sidecarConfPath = " + sidecarConfPath);
        File file = PropertiesUtil.getApplicationPropertiesFile();
        // exists() is called again when the file is written, so the two outputs can differ if the
        // file appears or vanishes in between.
        log.info("isApplicationPropertiesExists = " + file.exists());

        // 2 远程配置相关--------------------------------------------------------
        log.info("[configcenter]");

        String appId = System.getProperty("app.id");
        // DWSidecarApplication stores the URL under dev_meta or pro_meta, as env chooses.
        String configCenterUrl = System.getProperty(System.getProperty("env") + "_meta");
        String applicationVersion = System.getProperty("apollo.cluster");
        String configPolicy = System.getProperty(PropertiesUtil.CONFIG_POLICY_KEY);
        String isRemoteConfigOn = System.getProperty(PropertiesUtil.IS_REMOTE_CONFIG_ON_KEY);

        log.info("appId = " + appId);
        log.info("configCenterUrl = " + configCenterUrl);
        log.info("applicationVersion = " + applicationVersion);
        log.info("configPolicy = " + configPolicy);
        log.info("isRemoteConfigOn = " + isRemoteConfigOn);

        // 3 log -----------------------------
        log.info("[log]");

        String level = Log4jConfig.getLevel();
        log.info("level = " + level);
        log.info("--------------------------------------------");


        // 输出文件
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("config"), "utf-8"))) {
            // The file is named config, is resolved against the working directory and is
            // overwritten on each call. Any failure, including a write error, only prints a stack
            // trace, and print still returns normally.
            writer.write("sidecarPort = " + sidecarPort + System.lineSeparator());
            writer.write("serverPort = " + serverPort + System.lineSeparator());
            writer.write("iamUrl = " + iamUrl + System.lineSeparator());
            writer.write("sidecar.filter.token.enable = " + isTokenFilterEnable + System.lineSeparator());

            writer.write("sidecarConfPath = " + sidecarConfPath + System.lineSeparator());
            writer.write("isApplicationPropertiesExists = " + file.exists() + System.lineSeparator());

            writer.write("appId = " + appId + System.lineSeparator());
            writer.write("configCenterUrl = " + configCenterUrl + System.lineSeparator());
            writer.write("applicationVersion = " + applicationVersion + System.lineSeparator());
            writer.write("configPolicy = " + configPolicy + System.lineSeparator());
            writer.write("isRemoteConfigOn = " + isRemoteConfigOn + System.lineSeparator());

            // The last entry has no line separator after it.
            writer.write("level = " + level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
