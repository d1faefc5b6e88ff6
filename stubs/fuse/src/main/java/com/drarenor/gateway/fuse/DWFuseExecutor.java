/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWOverLimitException;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.gateway.fuse.execute.DWFuseVoidResponse;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.internal.AtomicRateLimiter;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Runs a fuse behind a rate limiter (inbound) or a circuit breaker (outbound), one per config key.
 * A guard whose settings changed is rebuilt.
 */
public class DWFuseExecutor {

    private static final Map<String, Map.Entry<InboundConfig, AtomicRateLimiter>> RATE_LIMITERS = new ConcurrentHashMap<>();
    private static final Map<String, Map.Entry<OutboundConfig, CircuitBreaker>> CIRCUIT_BREAKERS = new ConcurrentHashMap<>();

    public static DWFuseVoidResponse execute(DWVoidFuse fuse, DWFuseParameter fuseParameter, InboundConfig config,
            DWFuseOption option) throws Exception {
        AtomicRateLimiter rateLimiter = guard(RATE_LIMITERS, config.key(), config, c -> new AtomicRateLimiter(c.key(),
                RateLimiterConfig.custom()
                        .limitForPeriod(c.limit())
                        .limitRefreshPeriod(Duration.ofNanos(c.resetNanoSec()))
                        .timeoutDuration(Duration.ofSeconds(c.maxWaitSec()))
                        .build()));
        boolean permitted = rateLimiter.acquirePermission();
        AtomicRateLimiter.AtomicRateLimiterMetrics metrics = rateLimiter.getDetailedMetrics();
        int remaining = Math.max(metrics.getAvailablePermissions(), 0);
        long reset = metrics.getNanosToWait();
        if (!permitted) {
            throw new DWOverLimitException(remaining, reset);
        }
        fuse.execute(fuseParameter);
        return new DWFuseVoidResponse(remaining, reset);
    }

    public static void execute(DWVoidFuse fuse, DWFuseParameter fuseParameter, OutboundConfig config,
            DWFuseOption option) throws Exception {
        CircuitBreaker circuitBreaker = guard(CIRCUIT_BREAKERS, config.key(), config, c -> CircuitBreaker.of(c.key(),
                CircuitBreakerConfig.custom()
                        .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                        .slidingWindowSize(c.closeCalculateSize())
                        .failureRateThreshold(c.failureRate())
                        .waitDurationInOpenState(Duration.ofSeconds(c.openSec()))
                        .permittedNumberOfCallsInHalfOpenState(c.halfOpenCalculateSize())
                        .build()));
        if (!circuitBreaker.tryAcquirePermission()) {
            throw new DWBrokenCircuitException("circuit open, key: " + config.key());
        }
        long start = circuitBreaker.getCurrentTimestamp();
        try {
            fuse.execute(fuseParameter);
        } catch (Exception e) {
            circuitBreaker.onError(circuitBreaker.getCurrentTimestamp() - start, circuitBreaker.getTimestampUnit(), e);
            throw e;
        }
        circuitBreaker.onSuccess(circuitBreaker.getCurrentTimestamp() - start, circuitBreaker.getTimestampUnit());
    }

    private static <C, G> G guard(Map<String, Map.Entry<C, G>> guards, String key, C config, Function<C, G> create) {
        return guards.compute(key, (k, old) -> old != null && old.getKey().equals(config)
                ? old : Map.entry(config, create.apply(config))).getValue();
    }
}
