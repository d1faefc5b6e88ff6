/*
 * A gateway global filter that also supplies an error-type label.
 */
package com.drarenor.sidecar.filter;

import org.springframework.cloud.gateway.filter.GlobalFilter;

public interface DWGlobalFilter extends GlobalFilter {

	String getErrorType();
	
}
