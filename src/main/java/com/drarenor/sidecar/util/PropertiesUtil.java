/*
 * Resolves a setting by key from three sources: the sidecar's application.properties, process
 * environment variables, and the config center's application namespace. System properties choose
 * the order and whether the remote source is consulted at all. The caller's default is used only
 * when no source has the key. Nothing is kept between calls, so every lookup rereads the file and
 * asks the config service again.
 */
package com.drarenor.sidecar.util;

import com.ctrip.framework.apollo.ConfigFile;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesUtil {
    private static Log log = LogFactory.getLog(PropertiesUtil.class);

    public static final String CONFIG_POLICY_KEY = "configPolicy";
    public static final String IS_REMOTE_CONFIG_ON_KEY = "isRemoteConfigOn";

    public static String getOrDefault(String key, String defaultValue) {
        String value = null;
        // Any policy other than local_first, compared case-insensitively, means remote first.
        // Remote is used only when isRemoteConfigOn parses as true.
        String configPolicy = System.getProperty(CONFIG_POLICY_KEY, "local_first");
        boolean isRemoteConfigOn = Boolean.valueOf(System.getProperty(IS_REMOTE_CONFIG_ON_KEY, "false"));

        // 优先本地配置
        if ("local_first".equalsIgnoreCase(configPolicy)) {
            value = getFromLocal(key);

            // 本地不存在，远程配置开启的情况下，去远程获取
            if (value == null && isRemoteConfigOn) {
                value = getFromRemote(key);
            }

            // A key present with an empty value is returned as an empty string, not the default.
            // Callers such as HttpClient's listeners guard against this with defaultIfBlank.
            if (value != null) {
                return value;
            }
        } else {
            // 优先远程配置
            if (isRemoteConfigOn) {
                value = getFromRemote(key);
            }

            // 远程不存在，从本地获取
            if (value == null) {
                // Example: with policy remote_first, remote on and the key absent remotely, this
                // reads the file, then the environment, then falls back to the default.
                value = getFromLocal(key);
            }

            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    private static String getFromLocal(String key) {
        String value = getFromProperties(key);
        if (value != null) {
            return value;
        }
        
        // The file comes first, so a key in application.properties overrides an environment
        // variable of the same name. A file that cannot be read also falls through to the
        // environment.
        return getFromEnv(key);
    }

    /**
     * 获取sidecar文件配置文件路径下的application.properties文件
     */
    public static File getApplicationPropertiesFile() {
        // D:/exe/Sidecar/conf/application.properties
        String sidecarConfPath = PathUtil.getSidecarConfPath();
        // Only builds the path. The file may not exist, and callers test exists() before reading
        // it.
        String fileFullPath = sidecarConfPath + File.separator + "application.properties";

        return new File(fileFullPath);
    }

    private static String getFromProperties(String key) {
        File file = getApplicationPropertiesFile();

        if (file == null || !file.exists()) {
            return null;
        }

        try {
            URL url = file.toURI().toURL();

            // 防止url不存在
            if (url == null) {
                return null;
            }

            try (InputStream inputStream = url.openStream() ) {
                Properties properties = new Properties();
                properties.load(inputStream);

                // 防止属性值不存在
                if (!properties.containsKey(key)) {
                    return null;
                }
                return properties.getProperty(key);
            } catch (Exception e) {
                // Logs the full stack trace and returns null, so resolution continues with the
                // next source.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                String stackTrace = stringWriter.toString();

                log.error("[PropertiesUtil] " + stackTrace);
                return null;
            }
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter    printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();

            log.error("[PropertiesUtil] " + stackTrace);
            return null;
        }
    }

    private static String getFromEnv(String key) {
        Map<String, String> env = System.getenv();
        // 防止属性值不存在
        if (!env.containsKey(key)) {
            return null;
        }

        return env.get(key);
    }

    private static String getFromRemote(String key) {
        // Reads the whole application namespace as properties text and parses it on every call.
        // Null content means no value.
        ConfigFile configFile = ConfigService.getConfigFile("application", ConfigFileFormat.Properties);
        String content = configFile.getContent();

        if (content == null) {
            return null;
        }

        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (Exception e) {
            // Unparseable remote content counts as no value, without logging, so the caller moves
            // on to the next source.
            return null;
        }

        // 防止属性值不存在
        if (!properties.containsKey(key)) {
            return null;
        }

        return (String) properties.get(key);
    }
}
