/*
 * Reads the level from Log4jConfig, sets it back, then calls its remote hook.
 */
package com.drarenor.sidecar.system;

import com.drarenor.sidecar.config.Log4jConfig;

public class LogInitializer {

    public void initialize() {
        String level = Log4jConfig.getLevel();
        Log4jConfig.setLevel(level);
        Log4jConfig.hookRemote();
    }
}
