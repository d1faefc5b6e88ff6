/*
 * Wraps the forwarding of a request in a circuit breaker from the DW fuse library, but only when
 * the path's config enables it and lists the request's HTTP method. filter starts a fuse task on a
 * separate thread, and that task reaches execute through DWFuseExecutor; the two sides talk
 * through two one-slot queues. execute pushes a success marker so filter may forward the request,
 * then waits for the response status that filter pushes when the downstream chain ends. If the
 * executor throws instead, the task pushes a failure marker and filter answers with an error
 * response without forwarding. execute throws for statuses 429, 502, 503 and 504, so those
 * responses reach the fuse executor as failures.
 */
package com.drarenor.sidecar.filter;

import com.drarenor.gateway.fuse.DWFuseExecutor;
import com.drarenor.gateway.fuse.DWVoidFuse;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.exception.DWBrokenCircuitException;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.sidecar.config.CircuitBreakerConfig;
import com.drarenor.sidecar.util.ErrorCode;
import com.drarenor.sidecar.util.ErrorResponse;
import com.drarenor.sidecar.util.StandardError;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

/**
 * Serves both as the gateway filter and as the void fuse body that DWFuseExecutor runs with this
 * instance.
 */
public class OutboundFilter implements DWGlobalFilter, Ordered, DWVoidFuse {

    private Log log = LogFactory.getLog(OutboundFilter.class);

    // Each fuse task waits for its response, so the tasks get threads of their own: in a bounded
    // pool the waiting tasks would hold every thread while the event loop waits on the next task.
    private static final ExecutorService FUSE_EXECUTOR = Executors.newCachedThreadPool();

    @Override
    public int getOrder() {
        return FilterOrder.OUTBOUND;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

        final ServerHttpRequest request = exchange.getRequest();
        final ServerHttpResponse response = exchange.getResponse();

        final String httpMethodString = request.getMethod().toString();
        final String path = request.getURI().getPath();

        // The breaker config, fuse option and allowed methods are all looked up by the raw request
        // path.
        final CircuitBreakerConfig circuitBreakerConfig = CircuitBreakerConfig.get(path);
        final OutboundConfig outboundConfig = circuitBreakerConfig.getOutboundConfig();
        final DWFuseOption option = circuitBreakerConfig.getFuseOption();
        final List<String> methods = circuitBreakerConfig.getMethods();

        // The configured flag is captured here because the next step clears it on the option
        // before it goes to the executor. Only this local copy decides the broken-circuit
        // status code below.
        final boolean isAutoFuseHttpStatusCode = option.isAutoFuseHttpStatusCode();
        final int errorHttpStatusCode = option.getOutboundErrorHttpStatusCode();
        // The flag is cleared before the enable and method checks, so it is cleared even for
        // requests that pass through without the fuse.
        option.setAutoFuseHttpStatusCode(false);

        // A disabled config forwards at once, and no queues or fuse task are created.
        if (!outboundConfig.isEnable()) {
            log.debug("[OutboundFilter] OutboundConfig = " + outboundConfig.toString());
            return chain.filter(exchange);
        }

        // List.contains compares exact strings, so a method listed as "get" does not match a "GET"
        // request.
        if (!methods.contains(httpMethodString)) {
            log.debug("[OutboundFilter] methods = " + String.join(",", methods));
            log.debug("[OutboundFilter] request method = " + httpMethodString);
            return chain.filter(exchange);
        }

        // size = 1, need sync
        final BlockingQueue<CircuitBreakerMonitor> circuitBreakerMonitorQueue = new ArrayBlockingQueue<>(1);
        // Each queue holds one item: the first carries a single verdict from the fuse thread to
        // filter, and this one carries the final response status back to execute.
        final BlockingQueue<HttpStatus> httpStatusMonitorQueue = new ArrayBlockingQueue<>(1);

        // These keys must match the ones execute reads back by name.
        final DWFuseParameter fuseParameter = new DWFuseParameter();
        fuseParameter.set("path", path);
        fuseParameter.set("circuitBreakerMonitorQueue", circuitBreakerMonitorQueue);
        fuseParameter.set("httpStatusMonitorQueue", httpStatusMonitorQueue);

        // filter does not await this future; it blocks on the verdict queue below instead.
        CompletableFuture.runAsync(() -> {
            try {
                log.debug("[OutboundFilter] DWFuseOption = " + option.toString());
                DWFuseExecutor.execute(this, fuseParameter, outboundConfig, option);
            } catch (Exception e) {
                // execute throws this only after pushing its success marker, and by then filter
                // has already taken it and forwarded. A failure marker would sit unread, so it is
                // dropped.
                if (e instanceof DWServerErrorException) {
                    return;
                }

                // Any other exception, such as DWBrokenCircuitException, is carried to the waiting
                // filter so that it answers without forwarding.
                final CircuitBreakerMonitor failure = new CircuitBreakerMonitor();
                failure.setSuccess(false);
                failure.setException(e);

                circuitBreakerMonitorQueue.add(failure);
            }
        }, FUSE_EXECUTOR);

        // check call isSuccess
        try {
            // Blocks the calling thread with no timeout until either execute's success marker or
            // the failure marker from the task arrives.
            final CircuitBreakerMonitor circuitBreakerMonitor = circuitBreakerMonitorQueue.take();
            final boolean isSuccess = circuitBreakerMonitor.isSuccess();
            if (!isSuccess) {
                Exception exception = circuitBreakerMonitor.getException();
                // For example, with the auto flag set, a configured code of 503 and openSec of 30,
                // the client gets 503 with "wait 30"; with the flag off it gets 500.
                // HttpStatus.valueOf throws for codes it does not know, and the outer catch then
                // answers 500.
                if (exception instanceof DWBrokenCircuitException) {

                    // 1. 设定预设状态码
                    HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
                    // 2. 模板错误信息
                    String errorMessage = "Broken Circuit, path: " + path;
                    // 3. 预设熔断时间
                    int reset = outboundConfig.getOpenSec();
                    // 4. 如果开启自动熔断状态码
                    if (isAutoFuseHttpStatusCode) {
                        // 5. 直接修改状态码为配置的状态码
                        httpStatus = HttpStatus.valueOf(errorHttpStatusCode);
                    }

                    // 6. 根据修改过内容的状态码、错误信息、熔断时间, 回传 StandardError
                    StandardError standardError = getBrokenCircuitError(httpStatus, errorMessage, reset);
                    return ErrorResponse.get(response, standardError, false);

                }

                // Failures other than a broken circuit become a 500 carrying the exception.
                return ErrorResponse.get(response, HttpStatus.INTERNAL_SERVER_ERROR, getErrorType(), exception, false);
            }
        } catch (Exception e) {
            // take was interrupted, so no verdict exists and no request is forwarded.
            if (e instanceof InterruptedException) {
                log.warn("Interrupted!", e);
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }
            // This also catches anything thrown while building the error responses above.
            return ErrorResponse.get(response, HttpStatus.INTERNAL_SERVER_ERROR, getErrorType(), e);
        }

        // Success, error and cancellation (the client went away) push the response status so the
        // blocked execute call can finish and judge the result.
        return chain.filter(exchange)
                .doOnSuccess(t -> {
                    // 拿取 response 的状态码
                    HttpStatus httpStatus = HttpStatus.valueOf(response.getStatusCode().value());
                    // 将 response 的状态码存下来, 作为 fuse 的判断条件
                    httpStatusMonitorQueue.add(httpStatus);
                })
                .doOnError(error -> {
                    // The trace is rendered into one string so the whole trace goes into a single
                    // error log entry. The status is still pushed afterwards so execute does not
                    // wait forever.
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    error.printStackTrace(printWriter);
                    String stackTrace = stringWriter.toString();
                    log.error("[OutboundFilter] " + stackTrace);
                    // 拿取 response 的状态码
                    HttpStatus httpStatus = HttpStatus.valueOf(response.getStatusCode().value());
                    // 将 response 的状态码存下来, 作为 fuse 的判断条件
                    httpStatusMonitorQueue.add(httpStatus);
                })
                .doOnCancel(() -> httpStatusMonitorQueue.add(HttpStatus.valueOf(response.getStatusCode().value())));
    }

    /**
     * Runs on the fuse thread inside DWFuseExecutor.execute. The success marker must be pushed
     * before waiting on the status queue, or filter and this method would each block on the
     * other's queue.
     */
    @Override
    public void execute(DWFuseParameter fuseParameter) throws Exception {

        String path = (String) fuseParameter.get("path");

        BlockingQueue<CircuitBreakerMonitor> circuitBreakerMonitorQueue = (BlockingQueue<CircuitBreakerMonitor>) fuseParameter
                .get("circuitBreakerMonitorQueue");

        BlockingQueue<HttpStatus> httpStatusMonitorQueue = (BlockingQueue<HttpStatus>) fuseParameter
                .get("httpStatusMonitorQueue");

        final CircuitBreakerMonitor circuitBreakerMonitor = new CircuitBreakerMonitor();
        circuitBreakerMonitor.setSuccess(true);
        circuitBreakerMonitorQueue.add(circuitBreakerMonitor);

        // Blocks with no timeout until one of the three chain callbacks in filter pushes the
        // status.
        int httpStatus = httpStatusMonitorQueue.take().value();

        // For example, a 503 throws here, while 500 or 404 count as success for the fuse.
        if (httpStatus == 429 || httpStatus == 502 || httpStatus == 503 || httpStatus == 504) {
            log.warn("[OutboundFilter] path: " + path + ", HttpStatus: " + httpStatus);
            // 状态码是这四种情形就视为请求失败
            throw new DWServerErrorException(httpStatus, "");
        }

    }

    /**
     * Carries the verdict from the fuse thread to filter; filter reads the exception only when
     * isSuccess is false.
     */
    private class CircuitBreakerMonitor {

        private boolean isSuccess = false;

        private Exception exception = new Exception();

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

    }

    @Override
    public String getErrorType() {
        return "OutboundFilter";
    }

    /**
     * For example, status 503, path "/x" and reset 30 give status code 503, the message "Broken
     * Circuit, path: /x" and instruction 1 as "wait 30".
     */
    private StandardError getBrokenCircuitError(HttpStatus httpStatus, String errorMessage, Integer reset) {
        StandardError standardError = new StandardError();
        standardError.setStatusCode(httpStatus.value());
        standardError.setErrorCode(ErrorCode.BROKEN_CIRCUIT);
        standardError.setErrorType(getErrorType());
        standardError.setErrorMessage(errorMessage);
        // LinkedHashMap keeps numbered instructions in insertion order; here there is only entry
        // 1.
        Map<Integer, String> errorInstructors = new LinkedHashMap<>();
        errorInstructors.put(1, "wait " + reset);
        standardError.setErrorInstructors(errorInstructors);
        return standardError;
    }

}
