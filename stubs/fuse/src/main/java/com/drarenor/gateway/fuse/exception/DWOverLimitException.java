/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.exception;

/**
 * No permit was free within the wait: the permits left and the nanoseconds until one is free.
 */
public class DWOverLimitException extends Exception {

    private final int remaining;
    private final long reset;

    public DWOverLimitException(int remaining, long reset) {
        super("over limit, remaining " + remaining + ", reset " + reset);
        this.remaining = remaining;
        this.reset = reset;
    }

    public int getRemaining() {
        return remaining;
    }

    public long getReset() {
        return reset;
    }
}
