package com.drarenor.sidecar.filter;

import com.drarenor.sidecar.config.DWRetryConfig;
import com.drarenor.sidecar.util.ErrorResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.RetryGatewayFilterFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Sends a request to the service again as the per-path retry settings say, by running the rest of
 * the chain through the gateway's retry filter.
 */
public class RetryFilter implements DWGlobalFilter, Ordered {

    private Log log = LogFactory.getLog(RetryFilter.class);

    private final RetryGatewayFilterFactory retryGatewayFilterFactory = new RetryGatewayFilterFactory();

    @Override
    public int getOrder() {
        return FilterOrder.RETRY;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        try {
            String path = exchange.getRequest().getURI().getPath();
            // Settings are re-read on every request; null means retry is off for this path.
            RetryGatewayFilterFactory.RetryConfig retryConfig = DWRetryConfig.get(path).getRetryConfig();
            if (retryConfig == null) {
                return chain.filter(exchange);
            }
            log.debug("[RetryFilter] path: " + path + ", retries = " + retryConfig.getRetries());
            return retryGatewayFilterFactory.apply(retryConfig).filter(exchange, chain);
        } catch (Exception e) {
            return ErrorResponse.get(exchange.getResponse(), HttpStatus.INTERNAL_SERVER_ERROR, getErrorType(), e);
        }
    }

    @Override
    public String getErrorType() {
        return "RetryFilter";
    }
}
