/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.config;

/**
 * Circuit breaker of one key: it opens when failureRate percent of the last closeCalculateSize calls
 * failed, stays open openSec seconds, then lets halfOpenCalculateSize calls through to decide.
 */
public record OutboundConfig(String key, boolean enable, float failureRate, int openSec,
        int halfOpenCalculateSize, int closeCalculateSize) {

    public boolean isEnable() {
        return enable;
    }

    public int getOpenSec() {
        return openSec;
    }
}
