/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.execute;

/**
 * What a permitted inbound call leaves: the permits left and the nanoseconds until a permit is free.
 */
public class DWFuseVoidResponse {

    private final int remaining;
    private final long reset;

    public DWFuseVoidResponse(int remaining, long reset) {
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
