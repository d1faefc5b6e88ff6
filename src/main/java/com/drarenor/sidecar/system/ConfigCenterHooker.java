/*
 * Registers a caller's change listener for chosen keys on the Apollo "application" namespace, but
 * only when the JVM property isRemoteConfigOn is true. Otherwise nothing is registered and the
 * caller gets false.
 */
package com.drarenor.sidecar.system;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.ConfigService;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigCenterHooker {

    private static Log log = LogFactory.getLog(ConfigCenterHooker.class);

    public static boolean hook(ConfigChangeListener listener, Set<String> interestedKeys) {
        // Boolean.valueOf accepts only "true", in any case, so an absent or misspelled property
        // keeps remote hooking off.
        boolean isRemoteConfigOn = Boolean.valueOf(System.getProperty("isRemoteConfigOn", "false"));
        if (!isRemoteConfigOn) {
            return false;
        }
        log.info("[ConfigCenterHooker] hook remote: " + String.join(",", interestedKeys));
        Config config = ConfigService.getConfig("application");
        config.addChangeListener(listener, interestedKeys);
        return true;
    }


}
