package com.drarenor.sidecar.util;

import org.springframework.cloud.gateway.config.GlobalCorsProperties;
import org.springframework.cloud.gateway.handler.FilteringWebHandler;
import org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.core.env.Environment;

/**
 * The gateway's route mapping, defined by DWGatewayAutoConfiguration in place of the gateway's own.
 */
public class DWRoutePredicateHandlerMapping extends RoutePredicateHandlerMapping {

    public DWRoutePredicateHandlerMapping(FilteringWebHandler webHandler, RouteLocator routeLocator,
            GlobalCorsProperties globalCorsProperties, Environment environment) {
        super(webHandler, routeLocator, globalCorsProperties, environment);
    }
}
