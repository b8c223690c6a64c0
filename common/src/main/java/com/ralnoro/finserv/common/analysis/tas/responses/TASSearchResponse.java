package com.ralnoro.finserv.common.analysis.tas.responses;

import com.ralnoro.finserv.common.analysis.data.api.responses.GenericObjectResponse;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.springframework.web.util.UriUtils;

/**
 * Holds TAS search response which includes results, is TAS response java object
 */
public final class TASSearchResponse extends GenericObjectResponse<HashMap> {

	/**
	 * Constructor
	 *
	 * @param t
	 *            the wrapped result
	 */
	public TASSearchResponse(HashMap t) {
		super(t);
	}

	/**
	 * Get map result
	 *
	 * @param key
	 *            representing key
	 * @return Holds result which is hash map
	 */
	private HashMap getMapResult(String key) {
		// The whole wrapped result is stored under a single key in a new map.
		HashMap ret = new HashMap();
		ret.put(key, getResult());
		return ret;
	}

	/**
	 * Get result
	 * 
	 * @param queryStr
	 *            representing query string
	 * @return Holds the result which is hash map
	 * 
	 * @throws java.io.UnsupportedEncodingException
	 */
	public HashMap getResult(String queryStr) throws UnsupportedEncodingException {
		HashMap result = null;
		if (queryStr == null) {
			queryStr = "*";
		}
		// A null query becomes "*" before encoding. Encoding uses the platform default charset, so
		// non-ASCII queries can give different keys on JVMs with different defaults.
		result = this.getMapResult(UriUtils.encodeQuery(queryStr, Charset.defaultCharset().name()));
		if (result == null) {
			result = new HashMap();
		}
		return result;
	}
}
