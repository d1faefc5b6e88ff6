/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.config;

/**
 * Builds an OutboundConfig from the text of the settings.
 */
public class OutboundConfigBuilder {

    private final String key;
    private String enable;
    private String failureRate;
    private String openSec;
    private String halfOpenCalculateSize;
    private String closeCalculateSize;

    public OutboundConfigBuilder(String key) {
        this.key = key;
    }

    public OutboundConfigBuilder enable(String enable) {
        this.enable = enable;
        return this;
    }

    public OutboundConfigBuilder failureRate(String failureRate) {
        this.failureRate = failureRate;
        return this;
    }

    public OutboundConfigBuilder openSec(String openSec) {
        this.openSec = openSec;
        return this;
    }

    public OutboundConfigBuilder halfOpenCalculateSize(String halfOpenCalculateSize) {
        this.halfOpenCalculateSize = halfOpenCalculateSize;
        return this;
    }

    public OutboundConfigBuilder closeCalculateSize(String closeCalculateSize) {
        this.closeCalculateSize = closeCalculateSize;
        return this;
    }

    public OutboundConfig build() {
        return new OutboundConfig(key, Boolean.parseBoolean(enable), Float.parseFloat(failureRate),
                Integer.parseInt(openSec), Integer.parseInt(halfOpenCalculateSize),
                Integer.parseInt(closeCalculateSize));
    }
}
