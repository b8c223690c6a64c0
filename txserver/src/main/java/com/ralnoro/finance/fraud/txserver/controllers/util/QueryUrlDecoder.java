package com.ralnoro.finance.fraud.txserver.controllers.util;

import com.ralnoro.commons.rest.exceptions.http.ServerErrorException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class QueryUrlDecoder {

	public String getQueryString(String queryStr, SearchPayloadDTO body) {

		// resolve the patterns of query strings.
		if (body != null && body.getQueryString() != null) {
			// A query string in the body takes precedence over the q parameter.
			queryStr = body.getQueryString();
		}

		// in case we didn't find anything
		queryStr = queryStr != null ? queryStr : "*";

		try {
			// Decoding turns "+" into a space and "%2A" into "*". The default "*" decodes
			// unchanged.
			queryStr = URLDecoder.decode(queryStr, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is a standard charset, so this branch is not expected to run.
			throw new ServerErrorException(ex.getMessage(), ex);
		}

		return queryStr;
	}
}
