/*
 * Order constants for the sidecar's global filters. Lower values run first, so echo and token
 * precede inbound, outbound, retry and finally routing.
 */
package com.drarenor.sidecar.filter;

public class FilterOrder {
	// echo
	public static final int ECHO = Integer.MIN_VALUE;

	// token
	public static final int TOKEN = Integer.MIN_VALUE + 1;
	public static final int UPDATE_RESPONSE_BEFORE = -1;
	// inbound
	public static final int INBOUND = 100;

	// outbound
	public static final int OUTBOUND = 200;

	// retry
	public static final int RETRY = 300;

	// route
	public static final int ROUTE = Integer.MAX_VALUE;
}
