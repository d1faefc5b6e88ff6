/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.exception;

/**
 * The circuit of a key is open, so the call was not made.
 */
public class DWBrokenCircuitException extends Exception {

    public DWBrokenCircuitException(String message) {
        super(message);
    }
}
