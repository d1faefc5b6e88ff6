/*
 * Builds the sidecar config directory under the JVM working directory. For example, a user.dir of
 * /opt/app on Unix gives /opt/app/sidecar/conf.
 */
package com.drarenor.sidecar.util;

import java.io.File;

public class PathUtil {

    public static String getSidecarConfPath() {
        String sidecarPath = getSidecarPath();
        return sidecarPath + File.separator + "sidecar" + File.separator + "conf";
    }

    public static String getSidecarPath() {
        return System.getProperty("user.dir");
    }
}
