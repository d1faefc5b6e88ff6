/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse.execute;

/**
 * How the caller wants refusals reported. Flags may be given as booleans or as their text.
 */
public class DWFuseOption {

    private boolean ignoreUnassignedXRateLimitHeader;
    private boolean collectMetrics;
    private boolean xRateLimitHeaderOn;
    private boolean autoFuseHttpStatusCode;
    private int inboundErrorHttpStatusCode;
    private int outboundErrorHttpStatusCode;

    public void setIgnoreUnassignedXRateLimitHeader(boolean ignoreUnassignedXRateLimitHeader) {
        this.ignoreUnassignedXRateLimitHeader = ignoreUnassignedXRateLimitHeader;
    }

    public void setCollectMetrics(boolean collectMetrics) {
        this.collectMetrics = collectMetrics;
    }

    public boolean isXRateLimitHeaderOn() {
        return xRateLimitHeaderOn;
    }

    public void setXRateLimitHeaderOn(boolean xRateLimitHeaderOn) {
        this.xRateLimitHeaderOn = xRateLimitHeaderOn;
    }

    public void setXRateLimitHeaderOn(String xRateLimitHeaderOn) {
        setXRateLimitHeaderOn(Boolean.parseBoolean(xRateLimitHeaderOn));
    }

    public boolean isAutoFuseHttpStatusCode() {
        return autoFuseHttpStatusCode;
    }

    public void setAutoFuseHttpStatusCode(boolean autoFuseHttpStatusCode) {
        this.autoFuseHttpStatusCode = autoFuseHttpStatusCode;
    }

    public void setAutoFuseHttpStatusCode(String autoFuseHttpStatusCode) {
        setAutoFuseHttpStatusCode(Boolean.parseBoolean(autoFuseHttpStatusCode));
    }

    public int getInboundErrorHttpStatusCode() {
        return inboundErrorHttpStatusCode;
    }

    public void setInboundErrorHttpStatusCode(String inboundErrorHttpStatusCode) {
        this.inboundErrorHttpStatusCode = Integer.parseInt(inboundErrorHttpStatusCode);
    }

    public int getOutboundErrorHttpStatusCode() {
        return outboundErrorHttpStatusCode;
    }

    public void setOutboundErrorHttpStatusCode(String outboundErrorHttpStatusCode) {
        this.outboundErrorHttpStatusCode = Integer.parseInt(outboundErrorHttpStatusCode);
    }

    @Override
    public String toString() {
        return "DWFuseOption[ignoreUnassignedXRateLimitHeader=" + ignoreUnassignedXRateLimitHeader
                + ", collectMetrics=" + collectMetrics + ", xRateLimitHeaderOn=" + xRateLimitHeaderOn
                + ", autoFuseHttpStatusCode=" + autoFuseHttpStatusCode + ", inboundErrorHttpStatusCode="
                + inboundErrorHttpStatusCode + ", outboundErrorHttpStatusCode=" + outboundErrorHttpStatusCode + "]";
    }
}
