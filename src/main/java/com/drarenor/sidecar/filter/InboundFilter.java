/*
 * Applies per-path inbound rate limiting to gateway requests. For each request it loads the path's
 * RateLimiterConfig and skips limiting when limiting is disabled or the method is not listed.
 * Otherwise it asks DWFuseExecutor to run this class as a void fuse whose execute body is empty,
 * so the call only consumes quota. A pass adds optional X-RateLimit headers and continues the
 * chain. An over-limit result ends the request with a StandardError body, and any other exception
 * becomes a 500 error.
 */
package com.drarenor.sidecar.filter;

import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.DWVoidFuse;
import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseVoidResponse;
import com.drarenor.sidecar.config.RateLimiterConfig;
import com.drarenor.sidecar.util.ErrorCode;
import com.drarenor.sidecar.util.ErrorResponse;
import com.drarenor.sidecar.util.StandardError;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.core.Ordered;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class InboundFilter implements DWGlobalFilter, Ordered, DWVoidFuse {

    private static Log log = LogFactory.getLog(InboundFilter.class);

    @Override
    public int getOrder() {
        return FilterOrder.INBOUND;
    }

    /**
     * Settings are reread for every request, because RateLimiterConfig is built from the exact
     * request path and nothing is cached here.
     */
    @Override

    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        boolean isXRateLimitHeaderOn;
        boolean isAutoFuseHttpStatusCode;
        int errorHttpStatusCode;
        ServerHttpRequest request = exchange.getRequest();

        ServerHttpResponse response = exchange.getResponse();

        HttpMethod httpMethod = request.getMethod();
        // A request without a method fails here with NullPointerException. This happens before the
        // try block, so this filter does not turn it into an error response.
        Objects.requireNonNull(httpMethod);
        String httpMethodString = httpMethod.toString();

        String path = request.getURI().getPath();

        RateLimiterConfig rateLimiterConfig = RateLimiterConfig.get(path);
        InboundConfig inboundConfig = rateLimiterConfig.getInboundConfig();

        DWFuseOption option = rateLimiterConfig.getFuseOption();
        List<String> methods = rateLimiterConfig.getMethods();
        isXRateLimitHeaderOn = option.isXRateLimitHeaderOn();
        isAutoFuseHttpStatusCode = option.isAutoFuseHttpStatusCode();
        errorHttpStatusCode = option.getInboundErrorHttpStatusCode();
        // The header and status flags are saved above and then switched off on the option handed
        // to the executor. The X-RateLimit headers and the over-limit status are therefore applied
        // only by this method, from the saved values.
        option.setXRateLimitHeaderOn(false);
        option.setAutoFuseHttpStatusCode(false);

        DWFuseParameter fuseParameter = new DWFuseParameter();
        fuseParameter.set("exchange", exchange);
        fuseParameter.set("chain", chain);

        // When limiting is disabled, the request passes through with no rate-limit headers and
        // without calling the executor.
        if (!inboundConfig.isEnable()) {
            log.debug("[InboundFilter] InboundConfig = " + inboundConfig.toString());
            return chain.filter(exchange);
        }

        // Matching is exact and case-sensitive against the split method list. With the default
        // list only GET is limited, so a POST passes straight through.
        if (!methods.contains(httpMethodString)) {
            log.debug("[InboundFilter] methods = " + String.join(",", methods));
            log.debug("[InboundFilter] request method = " + httpMethodString);
            return chain.filter(exchange);
        }

        try {
            log.debug("[InboundFilter] DWFuseOption = " + option.toString());
            DWFuseVoidResponse fuseResponse =
                    DWFuseExecutor.execute(this, fuseParameter, inboundConfig, option);
            // On success, remaining and reset come from the executor's response, and the request
            // then falls through to chain.filter at the end of the method.
            int remaining = fuseResponse.getRemaining();
            long reset = fuseResponse.getReset();
            if (isXRateLimitHeaderOn) {
                response.getHeaders().add("X-RateLimit-Remaining", String.valueOf(remaining));
                response.getHeaders().add("X-RateLimit-Reset", String.valueOf(reset));
            }
        } catch (DWOverLimitException e) {
            int remaining = e.getRemaining();
            long reset = e.getReset();
            if (isXRateLimitHeaderOn) {
                response.getHeaders().add("X-RateLimit-Remaining", String.valueOf(remaining));
                response.getHeaders().add("X-RateLimit-Reset", String.valueOf(reset));
            }

            HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
            String errorMessage = "Over Limit, path: " + path;
            // The status stays 500 unless auto status is on, in which case the configured code is
            // used; for example, 429 maps to TOO_MANY_REQUESTS. HttpStatus.valueOf throws
            // IllegalArgumentException for a code with no matching constant, and an exception
            // thrown inside this catch is not handled by the sibling catch below.
            if (isAutoFuseHttpStatusCode) {
                httpStatus = HttpStatus.valueOf(errorHttpStatusCode);
            }
            StandardError standardError = getOverLimitError(httpStatus, errorMessage, reset);
            // Returning here ends the request, so the chain is never called for an over-limit
            // request.
            return ErrorResponse.get(response, standardError, false);

        } catch (Exception e) {
            // Any other failure from the executor or the header writes also ends the request, with
            // 500 and this filter's error type.
            return ErrorResponse.get(response, HttpStatus.INTERNAL_SERVER_ERROR, getErrorType(), e);
        }
        return chain.filter(exchange);
    }

    // only the rate limit check is needed, nothing to run here
    @Override
    public void execute(DWFuseParameter fuseParameter) throws Exception {
    }

    @Override
    public String getErrorType() {
        return "InboundFilter";
    }

    /**
     * Builds the over-limit body with code OVER_LIMIT and a single instruction keyed 1. For a
     * reset of 300 the instruction reads wait 300, and LinkedHashMap keeps instructions in
     * insertion order.
     */
    private StandardError getOverLimitError(HttpStatus httpStatus, String errorMessage, Long reset) {
        StandardError standardError = new StandardError();
        standardError.setStatusCode(httpStatus.value());
        standardError.setErrorCode(ErrorCode.OVER_LIMIT);
        standardError.setErrorType(getErrorType());
        standardError.setErrorMessage(errorMessage);

        Map<Integer, String> errorInstructors = new LinkedHashMap<>();
        errorInstructors.put(1, "wait " + reset);

        standardError.setErrorInstructors(errorInstructors);
        return standardError;
    }
}
