/*
 * Resolves rate-limit settings for one request path from properties, trying a per-path key first,
 * then a global key, then a hard-coded default. get builds an instance whose per-path keys are
 * fixed when it is constructed. Each getter rereads properties on every call, so nothing is cached
 * between calls. getInboundConfig and getMethods honor per-path overrides. getFuseOption reads
 * only global keys, so its header and status settings are the same for every path.
 */
package com.drarenor.sidecar.config;

import com.drarenor.gateway.fuse.config.DefaultConfig;
import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.InboundConfigBuilder;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.sidecar.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

public class RateLimiterConfig {

	// sidecar.ratelimiter.xxx.yyy
	// sidecar : hard code
	// ratelimiter : hard code
	// xxx : 請求路徑
	// yyy : 屬性名稱
	private static final String DEFAULT_METHODS = "GET";
	private static final String IS_XRATELIMIT_HEADER_ON_KEY = "sidecar.ratelimiter.isXRateLimitHeaderOn";
	private static final String IS_AUTO_FUSE_HTTP_STATUS_CODE_KEY = "sidecar.ratelimiter.isAutoHttpStatusCode";
	private static final String ERROR_HTTP_STATUS_CODE_KEY = "sidecar.ratelimiter.errorHttpStatusCode";
	private static final String ENABLE_KEY = "sidecar.ratelimiter.enable";
	private static final String MAX_WAIT_SEC_KEY = "sidecar.ratelimiter.maxWaitSec";
	private static final String LIMIT_KEY = "sidecar.ratelimiter.limit";
	private static final String RESET_NANO_SEC_KEY = "sidecar.ratelimiter.resetNanoSec";
	private static final String METHODS_KEY = "sidecar.ratelimiter.methods";
	/**
	 * The path replaces {key} verbatim, with any leading slash or dots kept. For path /api/orders
	 * the limit key becomes sidecar.ratelimiter./api/orders.limit.
	 */
	private static final String API_ENABLE_KEY_TEMPLATE = "sidecar.ratelimiter.{key}.enable";
	private static final String API_MAX_WAIT_SEC_KEY_TEMPLATE = "sidecar.ratelimiter.{key}.maxWaitSec";
	private static final String API_LIMIT_KEY_TEMPLATE = "sidecar.ratelimiter.{key}.limit";
	private static final String API_RESET_NANO_SEC_KEY_TEMPLATE = "sidecar.ratelimiter.{key}.resetNanoSec";
	private static final String API_METHODS_TEMPLATE = "sidecar.ratelimiter.{key}.methods";
	private String apiEnableKey = "";
	private String apiMaxWaitSecKey = "";
	private String apiLimitKey = "";
	private String apiResetNanoSecKey = "";
	private String apiMethodsKey = "";

	private String key = "";

	private RateLimiterConfig(String path) {
		this.key = path;

		this.apiEnableKey = API_ENABLE_KEY_TEMPLATE.replace("{key}", path);
		this.apiMaxWaitSecKey = API_MAX_WAIT_SEC_KEY_TEMPLATE.replace("{key}", path);
		this.apiLimitKey = API_LIMIT_KEY_TEMPLATE.replace("{key}", path);
		this.apiResetNanoSecKey = API_RESET_NANO_SEC_KEY_TEMPLATE.replace("{key}", path);
		this.apiMethodsKey = API_METHODS_TEMPLATE.replace("{key}", path);
	}

	/**
	 * Builds a fresh instance on each call, so a caller that invokes it for every request
	 * recomputes all five keys each time.
	 */
	public static RateLimiterConfig get(String path) {
		return new RateLimiterConfig(path);
	}

	public List<String> getMethods() {
		// Passing null as the default lets a null result signal that the per-path key is unset.
		// Only then is the global key read, with GET as the last resort.
		String methods = PropertiesUtil.getOrDefault(this.apiMethodsKey, null);
		if (methods == null) {
			methods = PropertiesUtil.getOrDefault(METHODS_KEY, DEFAULT_METHODS);
		}
		// Entries are kept in order and not trimmed. GET,POST yields GET and POST, but GET, POST
		// yields a second entry with a leading space that will not equal a method name in a
		// contains check.
		String[] values = methods.split(",");
		List<String> methodList = new ArrayList<>();
		for (String value : values) {
			methodList.add(value);
		}
		return methodList;

	}

	/**
	 * Each of the four settings falls back on its own, so a path can override only limit and still
	 * inherit the global enable flag. When both keys are unset the defaults are enable false,
	 * maxWaitSec 5, limit 50 and resetNanoSec 500. All values reach the builder as strings, and
	 * the config is keyed by the raw path.
	 */
	public InboundConfig getInboundConfig() {

		String enable = PropertiesUtil.getOrDefault(this.apiEnableKey, null);
		if (enable == null) {
			enable = PropertiesUtil.getOrDefault(ENABLE_KEY, "false");
		}

		String maxWaitSec = PropertiesUtil.getOrDefault(this.apiMaxWaitSecKey, null);
		if (maxWaitSec == null) {
			maxWaitSec = PropertiesUtil.getOrDefault(MAX_WAIT_SEC_KEY, String.valueOf(5));
		}

		String limit = PropertiesUtil.getOrDefault(this.apiLimitKey, null);
		if (limit == null) {
			limit = PropertiesUtil.getOrDefault(LIMIT_KEY, String.valueOf(50));
		}

		String resetNanoSec = PropertiesUtil.getOrDefault(this.apiResetNanoSecKey, null);
		if (resetNanoSec == null) {
			resetNanoSec = PropertiesUtil.getOrDefault(RESET_NANO_SEC_KEY,
					String.valueOf(500L));
		}

		return new InboundConfigBuilder(this.key).enable(enable).maxWaitSec(maxWaitSec)
				.limit(limit).resetNanoSec(resetNanoSec).build();
	}

	/**
	 * Reads only global keys, with defaults taken from DefaultConfig. The unassigned-header flag
	 * is forced to true and metrics collection to false, whatever the properties say.
	 */
	public DWFuseOption getFuseOption() {
		// xrateLimitHeaderOn
		String isXratelimitHeaderOn = PropertiesUtil.getOrDefault(IS_XRATELIMIT_HEADER_ON_KEY,
				DefaultConfig.IS_XRATELIMIT_HEADER_ON_STRING);
		String isAutoFuseHttpStatusCode = PropertiesUtil.getOrDefault(IS_AUTO_FUSE_HTTP_STATUS_CODE_KEY,
				DefaultConfig.IS_AUTO_FUSE_HTTP_STATUS_CODE_STRING);
		String errorHttpStatusCode = PropertiesUtil.getOrDefault(ERROR_HTTP_STATUS_CODE_KEY,
				DefaultConfig.INBOUND_ERROR_HTTP_STATUS_CODE_STRING);

		DWFuseOption option = new DWFuseOption();
		option.setIgnoreUnassignedXRateLimitHeader(true);
		option.setXRateLimitHeaderOn(isXratelimitHeaderOn);
		option.setCollectMetrics(false);
		option.setAutoFuseHttpStatusCode(isAutoFuseHttpStatusCode);
		option.setInboundErrorHttpStatusCode(errorHttpStatusCode);
		return option;
	}

}
