/*
 * String codes for error bodies; ErrorResponse uses UNEXPECTED for errors built from a thrown
 * exception.
 */
package com.drarenor.sidecar.util;

public class ErrorCode {

    public static final String UNEXPECTED = "64001";
    public static final String SETTING = "65001";
    public static final String OVER_LIMIT = "66001";
    public static final String BROKEN_CIRCUIT = "66002";
}
