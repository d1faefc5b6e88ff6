/*
 * Answers an echo request: when the request path equals the configured echo URL, it replies 200
 * with the body echo and stops there. Any other path is passed down the chain unchanged. It runs
 * at the highest precedence, ahead of filters with larger order values such as the inbound rate
 * limiter.
 */
package com.drarenor.sidecar.filter;

import com.drarenor.sidecar.util.PropertiesUtil;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class EchoFilter implements DWGlobalFilter, Ordered {

    private Log log = LogFactory.getLog(EchoFilter.class);

    public static final String ECHO_URL_KEY = "sidecar.echo.url";

    private final static String DEFAULT_ECHO_URL = "/sidecar/echo";

    @Override
    public int getOrder() {
        // This is Integer.MIN_VALUE, the same value as FilterOrder.ECHO.
        return Ordered.HIGHEST_PRECEDENCE;
    }


    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The echo URL is read on every request and compared exactly with the path, which excludes
        // the query string. So /sidecar/echo?x=1 still matches, while /sidecar/echo/ does not.
        String echoUrl = PropertiesUtil.getOrDefault(ECHO_URL_KEY, DEFAULT_ECHO_URL);
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        String path = request.getURI().getPath();

        if (!echoUrl.equals(path)) {
            return chain.filter(exchange);
        }
        log.debug("[EchoFilter] echo");
        response.setStatusCode(HttpStatus.OK);
        DataBuffer buffer = response.bufferFactory().wrap("echo".getBytes(StandardCharsets.UTF_8));
        // The chain is not invoked here, so no later filter or route sees an echo request.
        return response.writeWith(Flux.just(buffer));
    }

    @Override
    public String getErrorType() {
        return "EchoFilter";
    }
}
