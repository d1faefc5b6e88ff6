/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.config;

/**
 * Builds an InboundConfig from the text of the settings.
 */
public class InboundConfigBuilder {

    private final String key;
    private String enable;
    private String maxWaitSec;
    private String limit;
    private String resetNanoSec;

    public InboundConfigBuilder(String key) {
        this.key = key;
    }

    public InboundConfigBuilder enable(String enable) {
        this.enable = enable;
        return this;
    }

    public InboundConfigBuilder maxWaitSec(String maxWaitSec) {
        this.maxWaitSec = maxWaitSec;
        return this;
    }

    public InboundConfigBuilder limit(String limit) {
        this.limit = limit;
        return this;
    }

    public InboundConfigBuilder resetNanoSec(String resetNanoSec) {
        this.resetNanoSec = resetNanoSec;
        return this;
    }

    public InboundConfig build() {
        return new InboundConfig(key, Boolean.parseBoolean(enable), Integer.parseInt(maxWaitSec),
                Integer.parseInt(limit), Long.parseLong(resetNanoSec));
    }
}
