package com.drarenor.sidecar.filter;

import com.drarenor.sidecar.util.ErrorResponse;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class RouteFilter implements DWGlobalFilter, Ordered {

    private Log log = LogFactory.getLog(RouteFilter.class);

    @Override
    public int getOrder() {
        // get last
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

        try {

            ServerHttpRequest serverHttpRequest = exchange.getRequest();
            URI uri = serverHttpRequest.getURI(); // original uri

            String newHost = "127.0.0.1";
            // The port is read from the JVM system properties on each request, so it follows the
            // current property value.
            String newPort = System.getProperty("serverPort");
            String newUriRaw = null;

            // build new uri from original uri
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("http://");
            stringBuilder.append(newHost + ":" + newPort);
            // The raw path keeps its percent-encoding, so /a%20b stays /a%20b and is not encoded a
            // second time when parsed below.
            stringBuilder.append(uri.getRawPath());

            // Query
            if (uri.getRawQuery() != null) {
                stringBuilder.append("?" + uri.getRawQuery());
            }

            // Fragment
            if (uri.getRawFragment() != null) {
                stringBuilder.append("#" + uri.getRawFragment());
            }

            newUriRaw = stringBuilder.toString();

            // new URI
            URI newUri = new URI(newUriRaw);

            // route to new URI
            exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, newUri);
            log.info("[RouteFilter] " + uri.toString() + " -> " + newUri.toString());

            return chain.filter(exchange);

        } catch (Exception e) {
            ServerHttpResponse response = exchange.getResponse();
            // A URISyntaxException from parsing the rebuilt string ends here, so the chain is not
            // called.
            return ErrorResponse.get(response, HttpStatus.INTERNAL_SERVER_ERROR, getErrorType(), e);
        }
    }

    @Override
    public String getErrorType() {
        return "RouteFilter";
    }
}
