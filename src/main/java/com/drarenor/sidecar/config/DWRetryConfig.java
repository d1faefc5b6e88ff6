/*
 * Builds a Spring Cloud Gateway retry configuration for one route path from properties, with
 * per-path settings taking precedence over global ones. Construction fills a set of per-path
 * property keys from templates. getRetryConfig then resolves each setting in order: the per-path
 * key, then the global sidecar.retry key, then a built-in default. It returns null when retry is
 * disabled. Three private helpers turn the comma-separated series, statuses and methods into
 * arrays, and the backoff settings go into a nested BackoffConfig.
 */
package com.drarenor.sidecar.config;

import com.drarenor.sidecar.util.PropertiesUtil;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.factory.RetryGatewayFilterFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class DWRetryConfig {

    private Log log = LogFactory.getLog(DWRetryConfig.class);

    /**
     * Defaults are kept as strings so they go through the same parsing as configured values. A
     * series of 5 becomes 500 in toSeriesArray, and the first backoff is in milliseconds.
     */
    private static final String DEFAULT_RETRIES = "3";
    private static final String DEFAULT_SERIES = "5";//5xx
    private static final String DEFAULT_STATUSES = "";
    private static final String DEFAULT_METHODS = "GET";
    private static final String DEFAULT_FIRST_BACKOFF = "5";
    /**
     * A null default leaves max backoff unset on the BackoffConfig.
     */
    private static final String DEFAULT_MAX_BACKOFF = null;
    private static final String DEFAULT_FACTOR = "2";
    private static final String DEFAULT_BASED_ON_PREVIOUS_VALUE = "true";


    private static final String ENABLE_KEY = "sidecar.retry.enable";
    private static final String RETRIES_KEY = "sidecar.retry.retries";
    private static final String SERIES_KEY = "sidecar.retry.series";
    private static final String STATUSES_KEY = "sidecar.retry.statuses";
    private static final String METHODS_KEY = "sidecar.retry.methods";
    private static final String FIRST_BACKOFF_KEY = "sidecar.retry.firstBackoff";
    private static final String MAX_BACKOFF_KEY = "sidecar.retry.maxBackoff";
    private static final String FACTOR_KEY = "sidecar.retry.factor";
    private static final String BASED_ON_PREVIOUS_VALUE_KEY = "sidecar.retry.basedOnPreviousValue";

    /**
     * {key} is replaced by the route path, so path /order/list gives
     * sidecar.retry./order/list.retries.
     */
    private static final String API_ENABLE_KEY_TEMPLATE = "sidecar.retry.{key}.enable";
    private static final String API_RETRIES_KEY_TEMPLATE = "sidecar.retry.{key}.retries";
    private static final String API_SERIES_KEY_TEMPLATE = "sidecar.retry.{key}.series";
    private static final String API_STATUSES_KEY_TEMPLATE = "sidecar.retry.{key}.statuses";
    private static final String API_METHODS_KEY_TEMPLATE = "sidecar.retry.{key}.methods";
    private static final String API_FIRST_BACKOFF_KEY_TEMPLATE = "sidecar.retry.{key}.firstBackoff";
    private static final String API_MAX_BACKOFF_KEY_TEMPLATE = "sidecar.retry.{key}.maxBackoff";
    private static final String API_FACTOR_KEY_TEMPLATE = "sidecar.retry.{key}.factor";
    private static final String API_BASED_ON_PREVIOUS_VALUE_KEY_TEMPLATE = "sidecar.retry.{key}.basedOnPreviousValue";

    /**
     * These per-path keys are resolved once in the constructor and read on every getRetryConfig
     * call.
     */
    private String apiEnableKey = "";
    private String apiRetriesKey = "";
    private String apiSeriesKey = "";
    private String apiStatusesKey = "";
    private String apiMethodsKey = "";
    private String apiFirstBackoffKey = "";
    private String apiMaxBackoffKey = "";
    private String apiFactorKey = "";
    private String apiBasedOnPreviousValueKey = "";

    /**
     * The path also serves as the route id and as the debug-log prefix.
     */
    private String path = "";

    /**
     * String.replace substitutes every {key} occurrence; a null path makes it throw
     * NullPointerException.
     */
    private DWRetryConfig(String path) {
        this.path = path;
        this.apiEnableKey = API_ENABLE_KEY_TEMPLATE.replace("{key}", path);
        this.apiRetriesKey = API_RETRIES_KEY_TEMPLATE.replace("{key}", path);
        this.apiSeriesKey = API_SERIES_KEY_TEMPLATE.replace("{key}", path);
        this.apiStatusesKey = API_STATUSES_KEY_TEMPLATE.replace("{key}", path);
        this.apiMethodsKey = API_METHODS_KEY_TEMPLATE.replace("{key}", path);
        this.apiFirstBackoffKey = API_FIRST_BACKOFF_KEY_TEMPLATE.replace("{key}", path);
        this.apiMaxBackoffKey = API_MAX_BACKOFF_KEY_TEMPLATE.replace("{key}", path);
        this.apiFactorKey = API_FACTOR_KEY_TEMPLATE.replace("{key}", path);
        this.apiBasedOnPreviousValueKey = API_BASED_ON_PREVIOUS_VALUE_KEY_TEMPLATE.replace("{key}", path);
    }

    /**
     * Returns a fresh instance on every call, and nothing is cached.
     */
    public static DWRetryConfig get(String path) {
        return new DWRetryConfig(path);
    }

    /**
     * Returns null when retry is off for this path, so callers must check for null before using
     * the result. Values are parsed with Integer.valueOf, Long.valueOf and the valueOf methods of
     * HttpStatus and Series. A malformed number or an unknown status or series therefore throws
     * instead of falling back to a default.
     */
    public RetryGatewayFilterFactory.RetryConfig getRetryConfig() {

        // The per-path lookup uses a null default so that a missing key can be told apart from an
        // explicit false. Only a null result falls back to the global key, so a global true with a
        // per-path false disables retry for this path.
        String enable = PropertiesUtil.getOrDefault(apiEnableKey, null);
        if (enable == null) {
            enable = PropertiesUtil.getOrDefault(ENABLE_KEY, "false");
        }

        // Boolean.valueOf is true only for the text true in any case; values such as yes or 1
        // disable retry.
        if (!Boolean.valueOf(enable)) {
            return null;
        }

        String retries = PropertiesUtil.getOrDefault(apiRetriesKey, null);
        if (retries == null) {
            retries = PropertiesUtil.getOrDefault(RETRIES_KEY, DEFAULT_RETRIES);
        }

        String series = PropertiesUtil.getOrDefault(apiSeriesKey, null);
        if (series == null) {
            series = PropertiesUtil.getOrDefault(SERIES_KEY, DEFAULT_SERIES);
        }

        String statuses = PropertiesUtil.getOrDefault(apiStatusesKey, null);
        if (statuses == null) {
            statuses = PropertiesUtil.getOrDefault(STATUSES_KEY, DEFAULT_STATUSES);
        }

        String methods = PropertiesUtil.getOrDefault(apiMethodsKey, null);
        if (methods == null) {
            methods = PropertiesUtil.getOrDefault(METHODS_KEY, DEFAULT_METHODS);
        }

        String firstBackoff = PropertiesUtil.getOrDefault(apiFirstBackoffKey, null);
        if (firstBackoff == null) {
            firstBackoff = PropertiesUtil.getOrDefault(FIRST_BACKOFF_KEY, DEFAULT_FIRST_BACKOFF);
        }

        // maxBackoff stays null when neither key yields a value, because its default is null.
        String maxBackoff = PropertiesUtil.getOrDefault(apiMaxBackoffKey, null);
        if (maxBackoff == null) {
            maxBackoff = PropertiesUtil.getOrDefault(MAX_BACKOFF_KEY, DEFAULT_MAX_BACKOFF);
        }

        String factor = PropertiesUtil.getOrDefault(apiFactorKey, null);
        if (factor == null) {
            factor = PropertiesUtil.getOrDefault(FACTOR_KEY, DEFAULT_FACTOR);
        }

        String basedOnPreviousValue = PropertiesUtil.getOrDefault(apiBasedOnPreviousValueKey, null);
        if (basedOnPreviousValue == null) {
            basedOnPreviousValue = PropertiesUtil.getOrDefault(BASED_ON_PREVIOUS_VALUE_KEY, DEFAULT_BASED_ON_PREVIOUS_VALUE);
        }

        log.debug(path + " RetryConfig......");
        log.debug("retries = " + retries);
        log.debug("series = " + series);
        log.debug("statuses = " + statuses);
        log.debug("methods = " + methods);
        log.debug("firstBackoff = " + firstBackoff);
        log.debug("factor = " + factor);
        log.debug("basedOnPreviousValue = " + basedOnPreviousValue);
        log.debug("maxBackoff = " + maxBackoff);

        RetryGatewayFilterFactory.RetryConfig retryConfig = new RetryGatewayFilterFactory.RetryConfig();
        retryConfig.setRouteId(path);
        // With the defaults this gives 3 retries, for 5xx series responses, for GET only, and no
        // specific statuses.
        retryConfig.setRetries(Integer.valueOf(retries));
        retryConfig.setSeries(toSeriesArray(series));
        retryConfig.setStatuses(toHttpStatusArray(statuses));
        retryConfig.setMethods(toHttpMethodArray(methods));

        RetryGatewayFilterFactory.BackoffConfig backoffConfig = new RetryGatewayFilterFactory.BackoffConfig();
        // With the defaults the first backoff is 5 ms, the factor is 2 and basedOnPreviousValue is
        // true. The factor goes through Integer.valueOf, so a value such as 1.5 throws
        // NumberFormatException.
        backoffConfig.setFirstBackoff(Duration.ofMillis(Long.valueOf(firstBackoff)));
        backoffConfig.setFactor(Integer.valueOf(factor));
        backoffConfig.setBasedOnPreviousValue(Boolean.valueOf(basedOnPreviousValue));
        // Without this guard Long.valueOf(null) would throw NumberFormatException; when maxBackoff
        // is absent, the BackoffConfig keeps its own value.
        if (maxBackoff != null) {
            backoffConfig.setMaxBackoff(Duration.ofMillis(Long.valueOf(maxBackoff)));
        }

        retryConfig.setBackoff(backoffConfig);
        return retryConfig;
    }

    /**
     * Blank input gives an empty array. Each entry is the leading digit of a status series:
     * appending 00 turns 5 into 500 and 4 into 400, which Series.valueOf maps to SERVER_ERROR and
     * CLIENT_ERROR. Entries are not trimmed, so "4, 5" fails because " 500" is not a valid
     * integer.
     */
    private HttpStatus.Series[] toSeriesArray(String csv) {
        if (StringUtils.isBlank(csv)) {
            return new HttpStatus.Series[]{};
        }
        String[] values = csv.split(",");
        HttpStatus.Series[] seriesArray = new HttpStatus.Series[values.length];
        for (int i = 0; i < values.length; i++) {
            seriesArray[i] = HttpStatus.Series.valueOf(Integer.valueOf(values[i] + "00"));
        }
        return seriesArray;
    }

    /**
     * Blank input gives an empty array, which is the default. Each entry is a full numeric code,
     * such as 502, and HttpStatus.valueOf throws IllegalArgumentException for a code it does not
     * know.
     */
    private HttpStatus[] toHttpStatusArray(String csv) {
        if (StringUtils.isBlank(csv)) {
            return new HttpStatus[]{};
        }
        String[] values = csv.split(",");
        HttpStatus[] httpStatusArray = new HttpStatus[values.length];
        for (int i = 0; i < values.length; i++) {
            httpStatusArray[i] = HttpStatus.valueOf(Integer.valueOf(values[i]));
        }
        return httpStatusArray;
    }

    /**
     * Blank input gives an empty array. Entries are method names taken as written, such as
     * GET,POST, and they are not trimmed.
     */
    private HttpMethod[] toHttpMethodArray(String csv) {
        if (StringUtils.isBlank(csv)) {
            return new HttpMethod[]{};
        }
        String[] values = csv.split(",");
        HttpMethod[] httpMethodArray = new HttpMethod[values.length];
        for (int i = 0; i < values.length; i++) {
            httpMethodArray[i] = HttpMethod.valueOf(values[i]);
        }
        return httpMethodArray;
    }

}
