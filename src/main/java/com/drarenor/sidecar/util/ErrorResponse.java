/*
 * Writes a StandardError to a reactive HTTP response as a UTF-8 JSON body, takes the status from
 * the error, and can log it first. The Throwable overload builds a StandardError with the
 * UNEXPECTED code and message "unexpected". The overloads without isLog pass true, and every path
 * ends in the first get.
 */
package com.drarenor.sidecar.util;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class ErrorResponse {

    private static Log log = LogFactory.getLog(ErrorResponse.class);

    public static Mono<Void> get(ServerHttpResponse response, StandardError standardError, boolean isLog) {
        if (isLog) {
            log.error("ErrorMessage: " + standardError.getErrorMessage() + ", ErrorMessageDetail: " + standardError.getErrorMessageDetail());
        }
        response.getHeaders().add("Content-Type", "application/json");
        // HttpStatus.resolve turns the numeric code into the enum and returns null for a code
        // outside it.
        response.setStatusCode(HttpStatus.resolve(standardError.getStatusCode()));
        Gson gson = new Gson();
        String json = gson.toJson(standardError);
        // The whole JSON goes out as one buffer, and the returned Mono completes when the write
        // finishes.
        DataBuffer buffer = response.bufferFactory().wrap(json.getBytes(StandardCharsets.UTF_8));
        return response.writeWith(Flux.just(buffer));
    }

    public static Mono<Void> get(ServerHttpResponse response, HttpStatus httpStatus, String errorType, Throwable e, boolean isLog) {
        StandardError standardError = new StandardError();
        standardError.setStatusCode(httpStatus.value());
        // An exception always maps to the UNEXPECTED code, whatever the given status.
        standardError.setErrorCode(ErrorCode.UNEXPECTED);
        standardError.setErrorType(errorType);
        standardError.setErrorMessage("unexpected");
        standardError.setErrorMessageDetail(e);
        return ErrorResponse.get(response, standardError, isLog);
    }

    public static Mono<Void> get(ServerHttpResponse response, StandardError standardError) {
        return ErrorResponse.get(response, standardError, true);
    }

    public static Mono<Void> get(ServerHttpResponse response, HttpStatus httpStatus, String errorType, Throwable e) {
        return ErrorResponse.get(response, httpStatus, errorType, e, true);
    }

}
