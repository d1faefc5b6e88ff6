package com.drarenor.sidecar.config;

import com.drarenor.sidecar.DWGatewayAutoConfiguration;
import com.drarenor.sidecar.filter.DWGlobalFilter;
import com.drarenor.sidecar.filter.EchoFilter;
import com.drarenor.sidecar.filter.InboundFilter;
import com.drarenor.sidecar.filter.OutboundFilter;
import com.drarenor.sidecar.filter.RetryFilter;
import com.drarenor.sidecar.filter.RouteFilter;
import com.drarenor.sidecar.filter.TokenFilter;
import com.drarenor.sidecar.system.ConfigPrinter;
import com.drarenor.sidecar.system.LogInitializer;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.reactive.HiddenHttpMethodFilter;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Configuration
@AutoConfigureAfter(DWGatewayAutoConfiguration.class)
public class SidecarConfig {

    @Bean
    public HiddenHttpMethodFilter hiddenHttpMethodFilter() {
        // The override bypasses the hidden-method handling and passes the exchange on, so a
        // _method form field never changes the request's HTTP method.
        return new HiddenHttpMethodFilter() {
            @Override
            public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
                return chain.filter(exchange);
            }
        };
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public LogInitializer logInitializer() {
        // initialize runs while the bean is being created, before the bean is handed to the
        // container.
        LogInitializer logInitializer = new LogInitializer();
        logInitializer.initialize();
        return logInitializer;
    }

    //输出配置
    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    public ConfigPrinter configPrinter() {
        // The configuration is printed once, when this bean is created.
        ConfigPrinter configPrinter = new ConfigPrinter();
        configPrinter.print();
        return configPrinter;
    }


    /**
     * Each filter is a separate bean named after its method, and all six share the DWGlobalFilter
     * type. Code that injects DWGlobalFilter by type must therefore take a collection or use a
     * qualifier.
     */
    @Bean
    public DWGlobalFilter echoFilter() {
        return new EchoFilter();
    }

    @Bean
    public DWGlobalFilter tokenFilter() {
        return new TokenFilter();
    }

    @Bean
    public DWGlobalFilter inboundFilter() {
        return new InboundFilter();
    }

    @Bean
    public DWGlobalFilter outboundFilter() {
        return new OutboundFilter();
    }

    @Bean
    public DWGlobalFilter routeFilter() {
        return new RouteFilter();
    }

    @Bean
    public DWGlobalFilter retryFilter() {
        return new RetryFilter();
    }


    @Bean
    public RouteLocator routeLocator(RouteLocatorBuilder builder) {
        return builder.routes()
                .route(p -> p
                        .path("/**")
                        .uri("no://op")
                )
                .build();
    }

}
