package com.drarenor.sidecar.util;

import java.util.Map;

/**
 * The JSON error body that ErrorResponse writes. The throwable detail is kept as text so Gson can
 * write it.
 */
public class StandardError {

    private int statusCode;
    private String errorCode;
    private String errorType;
    private String errorMessage;
    private String errorMessageDetail;
    private Map<Integer, String> errorInstructors;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessageDetail() {
        return errorMessageDetail;
    }

    public void setErrorMessageDetail(Throwable e) {
        this.errorMessageDetail = e.toString();
    }

    public void setErrorInstructors(Map<Integer, String> errorInstructors) {
        this.errorInstructors = errorInstructors;
    }
}
