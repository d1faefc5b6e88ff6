/*
 * Checks each request's token against an IAM token-analyze endpoint before letting the request
 * continue down the gateway chain. On the first request it probes a local endpoint once to learn
 * whether the backend is a DAP application, and if so it skips every check. Otherwise it honours a
 * global enable property, a per-path exclude property and a required IAM base URL. It copies the
 * caller's app and user token headers onto a POST to IAM sent with the shared blocking client. A
 * 200 answer forwards the request, any other status is relayed to the client with IAM's headers
 * and body, and a failed call becomes a 500 error response.
 */
package com.drarenor.sidecar.filter;

import com.drarenor.sidecar.util.ErrorCode;
import com.drarenor.sidecar.util.ErrorResponse;
import com.drarenor.sidecar.util.HttpClient;
import com.drarenor.sidecar.util.PropertiesUtil;
import com.drarenor.sidecar.util.StandardError;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 转发前通过 IAM 验证请求的 token
 */
public class TokenFilter implements DWGlobalFilter, Ordered {

    private Log log = LogFactory.getLog(TokenFilter.class);

    /**
     * Appended directly to the configured IAM base URL, so a trailing slash on that URL gives a
     * double slash.
     */
    private static final String IAM_TOKEN_ANALYZE_PATH = "/api/iam/v2/identity/token/analyze";

    /**
     * The default is "false", so token checking is off unless this property is set to true.
     */
    public static final String TOKEN_FILTER_ENABLE_KEY = "sidecar.filter.token.enable";

    public static final String IAM_URL_KEY = "iamUrl";

    /**
     * {key} is replaced by the full request path, so "/api/order" gives
     * "sidecar.filter./api/order.exclude".
     */
    private static final String API_EXCLUDE_KEY_TEMPLATE = "sidecar.filter.{key}.exclude";

    /**
     * Null means not yet probed; defineIsBackendDap sets it and no shown code resets it, so the
     * first answer lasts for the process.
     */
    private static Boolean IS_BACKEND_DAP = null;

    @Override
    public int getOrder() {
        // Runs right after any highest-precedence filter and before filters with larger order
        // values.
        return Ordered.HIGHEST_PRECEDENCE + 1;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange,
            GatewayFilterChain chain) {

        // The probe runs on the first request's thread and blocks it for the local HTTP call.
        if (IS_BACKEND_DAP == null) {
            defineIsBackendDap();
        }

        // 1. 判断是否为dap应用
        if (IS_BACKEND_DAP) {
            log.debug("[TokenFilter] isBackendDap = true, skip");
            return chain.filter(exchange);
        }

        String isTokenFilterEnable = PropertiesUtil.getOrDefault(TOKEN_FILTER_ENABLE_KEY, "false");

        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        String path = request.getURI().getPath();

        // 2. 判断是否开启"业务"验证
        if (!Boolean.valueOf(isTokenFilterEnable)) {
            // Boolean.valueOf is true only for "true" in any letter case, so values such as "yes"
            // or "1" leave checking off.
            log.debug("[TokenFilter] path: " + path + ", " + TOKEN_FILTER_ENABLE_KEY + " = false");
            return chain.filter(exchange);
        }

        // 3. 根据特定的API路由，判断是否需要"业务"验证
        String apiExcludeKey = API_EXCLUDE_KEY_TEMPLATE.replace("{key}", path);
        String isApiExclude = PropertiesUtil.getOrDefault(apiExcludeKey, "false");
        if (Boolean.valueOf(isApiExclude)) {
            log.debug("[TokenFilter] path: " + path + ", " + apiExcludeKey + " = " + isApiExclude);
            return chain.filter(exchange);
        }

        // 4. 验证是否设置 iam url
        String iamUrl = PropertiesUtil.getOrDefault(IAM_URL_KEY, null);
        // isBlank treats null, empty and whitespace-only URLs alike, and the request is rejected
        // before any IAM call.
        if (StringUtils.isBlank(iamUrl)) {
            StandardError standardError = new StandardError();
            standardError.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            standardError.setErrorCode(ErrorCode.SETTING);
            standardError.setErrorType(getErrorType());
            standardError.setErrorMessage("no iam url");
            Map<Integer, String> errorInstructors = new LinkedHashMap<>();
            errorInstructors.put(1, "edit " + IAM_URL_KEY);
            standardError.setErrorInstructors(errorInstructors);
            return ErrorResponse.get(response, standardError);
        }

        HttpHeaders requestHttpHeaders = request.getHeaders();

        // 5. 取得验证 token api url
        String url = iamUrl + IAM_TOKEN_ANALYZE_PATH;
        log.debug("[TokenFilter] iamUrl = " + iamUrl);

        // The POST has no body; only the copied headers carry the credentials.
        HttpPost post = new HttpPost(url);

        // 6. 请求转发的应用
        List<String> digiMiddlewareAuthAppList = requestHttpHeaders.getOrDefault("digi-middleware-auth-app",
                new ArrayList<>());

        // Only the first value of a repeated header is copied.
        if (digiMiddlewareAuthAppList.size() > 0) {
            String iamApToken = digiMiddlewareAuthAppList.get(0);
            post.addHeader("digi-middleware-auth-app", iamApToken);
            log.debug("[TokenFilter] digi-middleware-auth-app is set");
        }

        // 7. token
        List<String> tokenList = requestHttpHeaders.getOrDefault("token", new ArrayList<>());

        // The token header is sent as digi-middleware-auth-user. If the request also has that
        // header, step 8 adds a second value instead of replacing it, so IAM gets both, with the
        // token value first.
        if (tokenList.size() > 0) {
            String token = tokenList.get(0);
            post.addHeader("digi-middleware-auth-user", token);
            log.warn("[TokenFilter] setting missing tolerance, check isDap");
            log.debug("[TokenFilter] token is set");
        }

        // 8. token from iam
        List<String> digiMiddlewareAuthUserList = requestHttpHeaders.getOrDefault("digi-middleware-auth-user",
                new ArrayList<>());

        if (digiMiddlewareAuthUserList.size() > 0) {
            String iamUserToken = digiMiddlewareAuthUserList.get(0);
            post.addHeader("digi-middleware-auth-user", iamUserToken);
            log.debug("[TokenFilter] digi-middleware-auth-user is set");
        }

        // 9. 封装请求
        CloseableHttpClient httpClient = HttpClient.get();

        // Everything from the IAM call to relaying its answer is covered, and any exception
        // becomes a 500 error response.
        try {

            long startTime = System.nanoTime();
            // execute closes the response once the handler returns, so the handler buffers the
            // body before handing the response back for its status, headers and body.
            final ClassicHttpResponse iamResponse = httpClient.execute(post,
                    new HttpClientResponseHandler<ClassicHttpResponse>() {
                        @Override
                        public ClassicHttpResponse handleResponse(ClassicHttpResponse response)
                                throws HttpException, IOException {
                            // A response without an entity is returned unchanged.
                            if (response.getEntity() != null) {
                                response.setEntity(new BufferedHttpEntity(response.getEntity()));
                            }
                            return response;
                        }
                    });
            long endTime = System.nanoTime();
            // nanoTime measures elapsed time; for example, 25,000,000 ns logs as 25 ms.
            long cost = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
            log.debug("[TokenFilter] iam request cost: " + cost + " ms");

            int statusCode = iamResponse.getCode();
            log.debug("[TokenFilter] iam request status: " + statusCode);

            // Only exactly 200 passes, so a 201 or 204 from IAM is relayed as a rejection.
            if (statusCode != 200) {

                HttpEntity entity = iamResponse.getEntity();
                String iamResponseBody = EntityUtils.toString(entity, "UTF-8");

                // copy the headers
                Iterator<Header> allHeaders = iamResponse.headerIterator();
                while (allHeaders.hasNext()) {
                    Header header = allHeaders.next();
                    response.getHeaders().add(header.getName(), header.getValue());
                }

                // HttpStatus.resolve returns null for codes Spring does not know.
                response.setStatusCode(HttpStatus.resolve(statusCode));
                DataBuffer buffer = response.bufferFactory().wrap(iamResponseBody.getBytes(StandardCharsets.UTF_8));

                // The request is not forwarded; IAM's body goes to the client as one buffer.
                return response.writeWith(Flux.just(buffer));

            }

        } catch (Exception e) {
            return ErrorResponse.get(response, HttpStatus.INTERNAL_SERVER_ERROR, getErrorType(), e);
        }

        // Reached only when IAM answered 200.
        return chain.filter(exchange);
    }

    @Override
    public String getErrorType() {
        return "TokenFilter";
    }

    /**
     * Asks the local server's /sidecar/isdap endpoint whether the backend is a DAP application and
     * stores the answer in the static flag.
     */
    private void defineIsBackendDap() {
        try {
            String serverPort = System.getProperty("serverPort");
            String url = "http://localhost:${serverPort}/sidecar/isdap";
            // If the serverPort system property is unset, replace receives null and throws, and
            // the catch records false.
            url = url.replace("${serverPort}", serverPort);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            // Only 200 marks the backend as DAP; for example, a 404 keeps token checking active.
            if (responseCode == 200) {
                IS_BACKEND_DAP = true;
            } else {
                IS_BACKEND_DAP = false;
            }

        } catch (Exception e) {
            // A failed probe counts as non-DAP, so token checks apply, and the flag is now set, so
            // the probe is not retried.
            IS_BACKEND_DAP = false;
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            log.error("[TokenFilter] " + stackTrace);
        }

        log.debug("[TokenFilter] isBackendDap: " + IS_BACKEND_DAP);
    }

}
