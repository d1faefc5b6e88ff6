/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.config;

/**
 * Rate limit of one key: limit permits every resetNanoSec nanoseconds, waiting up to maxWaitSec
 * seconds for one.
 */
public record InboundConfig(String key, boolean enable, int maxWaitSec, int limit, long resetNanoSec) {

    public boolean isEnable() {
        return enable;
    }
}
