package com.drarenor.sidecar.util;

import java.io.File;

public class PathUtil {

    public static String getSidecarConfPath() {
        String sidecarPath = getSidecarPath();
        // For a working directory of /opt/app this gives /opt/app/sidecar/conf.
        String sidecarConfPath = sidecarPath + File.separator + "sidecar" + File.separator + "conf";
        return sidecarConfPath;
    }

    public static String getSidecarPath() {
        String sidecarPath = System.getProperty("user.dir");
        return sidecarPath;
    }
}
