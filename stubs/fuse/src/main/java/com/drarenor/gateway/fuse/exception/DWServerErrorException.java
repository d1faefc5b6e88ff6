/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.exception;

/**
 * The service answered with a status that counts as a failure of the call.
 */
public class DWServerErrorException extends Exception {

    public DWServerErrorException(int httpStatus, String message) {
        super("HTTP " + httpStatus + " " + message);
    }
}
