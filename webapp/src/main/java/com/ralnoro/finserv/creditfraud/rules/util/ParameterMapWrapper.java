package com.ralnoro.finserv.creditfraud.rules.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Request parameters (name to values) handed from the web layer to the rules service, so that
 * the service does not depend on the servlet request.
 */
public class ParameterMapWrapper {

	private final Map<String, String[]> parameterMap;

	@SuppressWarnings("unchecked")
	public ParameterMapWrapper(Map parameterMap) {
		this.parameterMap = parameterMap == null ? new HashMap<String, String[]>()
				: new HashMap<String, String[]>(parameterMap);
	}

	/** @return the first value of the parameter, or null when it is absent */
	public String getParameter(String name) {
		String[] values = parameterMap.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getParameterValues(String name) {
		return parameterMap.get(name);
	}

	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameterMap);
	}
}
