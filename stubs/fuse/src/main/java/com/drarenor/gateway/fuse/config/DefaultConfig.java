/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.config;

/**
 * Defaults of the options, as the text that the settings hold.
 */
public class DefaultConfig {

    public static final String IS_XRATELIMIT_HEADER_ON_STRING = "true";
    public static final String IS_AUTO_FUSE_HTTP_STATUS_CODE_STRING = "true";
    public static final String INBOUND_ERROR_HTTP_STATUS_CODE_STRING = "429";
    public static final String OUTBOUND_ERROR_HTTP_STATUS_CODE_STRING = "503";
}
