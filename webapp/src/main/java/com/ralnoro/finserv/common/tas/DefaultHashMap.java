/*
 * Concrete map type used as the Jackson target for term-count responses.
 */
package com.ralnoro.finserv.common.tas;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class DefaultHashMap extends HashMap<String, Object> {

	/**
	 * default serial
	 */
	private static final long serialVersionUID = 1L;



}
