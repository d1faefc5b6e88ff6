/*
 * Starts the sidecar as a reactive Spring Boot application once configuration values have been
 * copied into JVM system properties. main forces reactive web mode, reads the ports and the
 * config-center settings through PropertiesUtil, and picks the config environment from the
 * config-center URL. Only after that does it build and run the SpringApplication. Druid's
 * data-source auto-configuration is excluded, and the gateway configuration is imported so its
 * handler mapping is registered.
 */
package com.drarenor.sidecar;

import com.alibaba.druid.spring.boot3.autoconfigure.DruidDataSourceAutoConfigure;
import com.drarenor.sidecar.util.PropertiesUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Import;

@SpringBootApplication(exclude={DruidDataSourceAutoConfigure.class})
@Import({DWGatewayAutoConfiguration.class})
public class DWSidecarApplication {

    // Property names looked up through PropertiesUtil; the defaults below apply when they are not
    // found.
    public static final String SIDECAR_PORT_KEY = "sidecarPort";
    public static final String SERVER_PORT_KEY = "serverPort";
    private static final String DEFAULT_SIDECAR_PORT = "32623";
    private static final String DEFAULT_SERVER_PORT = "32622";

    public static void main(String[] args) throws Exception {
        System.setProperty("spring.main.web-application-type", "reactive");
        // configPolicy and isRemoteConfigOn are set here and set again after the PropertiesUtil
        // lookups below, which use the same defaults.
        System.setProperty("configPolicy", "local_first");
        System.setProperty("isRemoteConfigOn", "false");

        String sidecarPort = PropertiesUtil.getOrDefault(SIDECAR_PORT_KEY, DEFAULT_SIDECAR_PORT);
        String serverPort = PropertiesUtil.getOrDefault(SERVER_PORT_KEY, DEFAULT_SERVER_PORT);
        // server.port, the port Spring Boot listens on, takes the sidecar port (default 32623).
        // serverPort holds the separate server port (default 32622).
        System.setProperty("server.port", sidecarPort);
        System.setProperty("serverPort", serverPort);

        // Apollo想要获取的信息是什么，是一些配置信息。
        // Apollo的管理单位有以下几个层级：app、cluster、namespace、item/key。这些信息会在配置的时候被用到。
        // app id 唯一标识一个app，关键词：namespace
        String appId = PropertiesUtil.getOrDefault("APPIMAGENAME", "");
        String configCenterUrl = PropertiesUtil.getOrDefault("configCenterUrl", "");
        String applicationVersion = PropertiesUtil.getOrDefault("SMALLVERSION", "default");
        String configPolicy = PropertiesUtil.getOrDefault("configPolicy", "local_first");
        String isRemoteConfigOn = PropertiesUtil.getOrDefault("isRemoteConfigOn", "false");

        // The check is case-sensitive: a URL containing dev or test sets env to dev and stores the
        // URL in dev_meta. Any other URL sets env to pro and stores it in pro_meta.
        if (configCenterUrl.contains("test") || configCenterUrl.contains("dev")) {//用环境变量中是否含有test或dev判断应该使用test还是dev环境
            System.setProperty("env", "dev");
            System.setProperty("dev_meta", configCenterUrl);
        }else{//否则使用prd环境
            System.setProperty("env", "pro");
            System.setProperty("pro_meta", configCenterUrl);
        }
        // These are Apollo client settings. The cluster comes from SMALLVERSION and falls back to
        // default.
        System.setProperty("apollo.loadConfigQPS", "20000");
        System.setProperty("app.id", appId);
        System.setProperty("apollo.cluster", applicationVersion);
        System.setProperty("configPolicy", configPolicy);
        System.setProperty("isRemoteConfigOn", isRemoteConfigOn);

        SpringApplication springApplication = new SpringApplication(DWSidecarApplication.class);
        // ApplicationPidFileWriter writes this process id to sidecar.pid during startup.
        springApplication.addListeners(new ApplicationPidFileWriter("sidecar.pid"));
        springApplication.setMainApplicationClass(DWSidecarApplication.class);
        try{
            springApplication.run(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log log = LogFactory.getLog(DWSidecarApplication.class);
            log.error("DWSidecarApplication startup failed!", ex);
        }
    }
}
