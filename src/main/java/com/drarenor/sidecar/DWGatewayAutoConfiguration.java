/*
 * Registers, at the highest auto-configuration precedence, a bean of the gateway's
 * RoutePredicateHandlerMapping type that is built as a DWRoutePredicateHandlerMapping.
 * DWSidecarApplication imports this configuration, and SidecarConfig is ordered to auto-configure
 * after it.
 */
package com.drarenor.sidecar;

import com.drarenor.sidecar.util.DWRoutePredicateHandlerMapping;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.cloud.gateway.config.GlobalCorsProperties;
import org.springframework.cloud.gateway.handler.FilteringWebHandler;
import org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class DWGatewayAutoConfiguration {

    //替代gateway自带的RoutePredicateHandlerMapping
    @Bean
    public RoutePredicateHandlerMapping routePredicateHandlerMapping(FilteringWebHandler webHandler,
             RouteLocator routeLocator, GlobalCorsProperties globalCorsProperties, Environment environment) {
        // Spring injects all four arguments: the gateway's filtering web handler, its route
        // locator and global CORS settings, and the application environment.
        return new DWRoutePredicateHandlerMapping(webHandler, routeLocator, globalCorsProperties, environment);
    }

}
