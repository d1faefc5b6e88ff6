/*
 * Resolves circuit-breaker settings for one route key from sidecar properties and turns them into
 * gateway fuse objects. The static get builds an instance, and its constructor fills in the
 * route-specific property names from the templates. getOutboundConfig and getMethods then look up
 * each setting under the route name first, then under the shared sidecar.circuitbreaker name, and
 * finally use a built-in default. getFuseOption ignores the route and reads only shared keys.
 * Nothing is cached, so every getter call reads the properties again.
 */
package com.drarenor.sidecar.config;

import com.drarenor.gateway.fuse.config.DefaultConfig;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfigBuilder;
import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.drarenor.sidecar.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

public class CircuitBreakerConfig
{
	/**
	 * 默认的 methods
	 */
	private static final String DEFAULT_METHODS            = "GET";

	/**
	 * 是否开启根据HttpStatusCode进行熔断的配置Key
	 */
	private static final String IS_AUTO_FUSE_HTTP_STATUS_CODE_KEY = "sidecar.circuitbreaker.isAutoHttpStatusCode";

	/**
	 * 根据HttpStatusCode进行熔断的配置key
	 */
	private static final String ERROR_HTTP_STATUS_CODE_KEY = "sidecar.circuitbreaker.errorHttpStatusCode";

	/**
	 * 熔断配置的 Key值
	 */
	private static final String FAILURE_RATE_KEY = "sidecar.circuitbreaker.failureRate";
	/**
	 * Shared fallbacks, used when the matching per-route key is absent; enable has no shared
	 * counterpart.
	 */
	private static final String OPEN_SEC_KEY = "sidecar.circuitbreaker.openSec";
	private static final String HALF_OPEN_CALCULATE_SIZE_KEY = "sidecar.circuitbreaker.halfOpenCalculateSize";
	private static final String CLOSE_CALCULATE_SIZE_KEY = "sidecar.circuitbreaker.closeCalculateSize";
	private static final String METHODS_KEY = "sidecar.circuitbreaker.methods";

	/**
	 * 每个路由的 Key模板名
	 */
	private static final String API_ENABLE_KEY_TEMPLATE = "sidecar.circuitbreaker.{key}.enable";
	/**
	 * Route-specific names: {key} is replaced by the route key, so key orders gives
	 * sidecar.circuitbreaker.orders.failureRate.
	 */
	private static final String API_FAILURE_RATE_KEY_TEMPLATE = "sidecar.circuitbreaker.{key}.failureRate";
	private static final String API_OPEN_SEC_KEY_TEMPLATE = "sidecar.circuitbreaker.{key}.openSec";
	private static final String API_HALF_OPEN_CALCULATE_SIZE_KEY_TEMPLATE = "sidecar.circuitbreaker.{key}.halfOpenCalculateSize";
	private static final String API_CLOSE_CALCULATE_SIZE_KEY_TEMPLATE = "sidecar.circuitbreaker.{key}.closeCalculateSize";
	private static final String API_METHODS_TEMPLATE = "sidecar.circuitbreaker.{key}.methods";

	/**
	 * Resolved route-specific property names, fixed once in the constructor; key itself is passed
	 * unchanged to OutboundConfigBuilder.
	 */
	private String apiEnableKey = "";
	private String apiFailureRateKey = "";
	private String apiOpenSecKey = "";
	private String apiHalfOpenCalculateSizeKey = "";
	private String apiCloseCalculateSizeKey = "";
	private String apiMethodsKey = "";
	private String key = "";

	private CircuitBreakerConfig(String key)
	{
		this.key = key;
		// String.replace swaps every {key} occurrence, and a null key throws NullPointerException
		// here.
		this.apiEnableKey = API_ENABLE_KEY_TEMPLATE.replace("{key}", key);
		this.apiFailureRateKey = API_FAILURE_RATE_KEY_TEMPLATE.replace("{key}", key);
		this.apiOpenSecKey = API_OPEN_SEC_KEY_TEMPLATE.replace("{key}", key);
		this.apiHalfOpenCalculateSizeKey = API_HALF_OPEN_CALCULATE_SIZE_KEY_TEMPLATE.replace("{key}", key);
		this.apiCloseCalculateSizeKey = API_CLOSE_CALCULATE_SIZE_KEY_TEMPLATE.replace("{key}", key);
		this.apiMethodsKey = API_METHODS_TEMPLATE.replace("{key}", key);
	}

	public static CircuitBreakerConfig get(String key)
	{
		return new CircuitBreakerConfig(key);
	}

	/**
	 * 默认的methods 只有get 展示放行
	 * @return 允许通过的methods的字符串列表
	 */
	public List<String> getMethods()
	{
		// A null result is the signal to fall back, so the shared key is consulted only when the
		// route value is missing, and GET is used only when both are missing.
		String methods = PropertiesUtil.getOrDefault(apiMethodsKey, null);
		if(methods == null)
		{
			methods = PropertiesUtil.getOrDefault(METHODS_KEY, DEFAULT_METHODS);
		}
		// Splits on commas without trimming or case change, so GET, POST yields GET and a value
		// with a leading space, and an empty value yields a list holding one empty string.
		String[] values = methods.split(",");

		List<String> methodList = new ArrayList<>();
		for (String value : values)
		{
			methodList.add(value);
		}
		return methodList;
	}

	/**
	 * 熔断配置
	 * @return 获取仅设置熔断配置参数的OutboundConfig对象
	 */
	public OutboundConfig getOutboundConfig()
	{
		// Enable is read only from the route key and defaults to false, so a route's breaker stays
		// off unless that route turns it on, whatever the shared settings say.
		String enable = PropertiesUtil.getOrDefault(apiEnableKey, "false");

		// Each remaining setting uses the route value, else the shared value, else the default:
		// failure rate 50, open seconds 60, half-open size 10, closed size 100. All stay unparsed
		// strings in this class.
		String failureRate = PropertiesUtil.getOrDefault(apiFailureRateKey, null);
		if(failureRate == null)
		{
			failureRate = PropertiesUtil.getOrDefault(FAILURE_RATE_KEY, String.valueOf(50));
		}

		String openSec = PropertiesUtil.getOrDefault(apiOpenSecKey, null);
		if(openSec == null)
		{
			openSec = PropertiesUtil.getOrDefault(OPEN_SEC_KEY, String.valueOf(60));
		}

		String halfOpenCalculateSize = PropertiesUtil.getOrDefault(apiHalfOpenCalculateSizeKey, null);
		if(halfOpenCalculateSize == null)
		{
			halfOpenCalculateSize = PropertiesUtil.getOrDefault(HALF_OPEN_CALCULATE_SIZE_KEY, String.valueOf(10));
		}

		String closeCalculateSize = PropertiesUtil.getOrDefault(apiCloseCalculateSizeKey, null);
		if(closeCalculateSize == null)
		{
			closeCalculateSize = PropertiesUtil.getOrDefault(CLOSE_CALCULATE_SIZE_KEY, String.valueOf(100));
		}

		return new OutboundConfigBuilder(key)
				.enable(enable)
				.failureRate(failureRate)
				.openSec(openSec)
				.halfOpenCalculateSize(halfOpenCalculateSize)
				.closeCalculateSize(closeCalculateSize).build();
	}

	/**
	 * Reads only shared keys, so HTTP-status fusing is the same for every route; defaults come
	 * from DefaultConfig.
	 */
	public DWFuseOption getFuseOption()
	{
		String isAutoFuseHttpStatusCode = PropertiesUtil.getOrDefault(IS_AUTO_FUSE_HTTP_STATUS_CODE_KEY, DefaultConfig.IS_AUTO_FUSE_HTTP_STATUS_CODE_STRING);
		String errorHttpStatusCode = PropertiesUtil.getOrDefault(ERROR_HTTP_STATUS_CODE_KEY, DefaultConfig.OUTBOUND_ERROR_HTTP_STATUS_CODE_STRING);

		/**
		 * sidecar不处理上下游的Rate Limit 控制
		 * 不收集Metrics
		 */
		DWFuseOption option = new DWFuseOption();
		option.setIgnoreUnassignedXRateLimitHeader(true);
		option.setXRateLimitHeaderOn(false);
		option.setCollectMetrics(false);
		option.setAutoFuseHttpStatusCode(isAutoFuseHttpStatusCode);
		option.setOutboundErrorHttpStatusCode(errorHttpStatusCode);
		return option;
	}
}
