package com.ralnoro.finance.fraud.txserver.controllers.util;

import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

public class QueryUrlDecoder {

	public String getQueryString(String queryStr, SearchPayloadDTO body) {

		// resolve the patterns of query strings.
		if (body != null && body.getQueryString() != null) {
			// A query string in the body takes precedence over the q parameter.
			queryStr = body.getQueryString();
		}

		// in case we didn't find anything; the q parameter comes decoded by the servlet container
		// and the body is JSON text, so "+" and "%" stay as given.
		queryStr = queryStr != null ? queryStr : "*";

		return queryStr;
	}
}
