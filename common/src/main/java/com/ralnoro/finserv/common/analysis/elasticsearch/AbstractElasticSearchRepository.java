/*
 * Gives the aggregate, search, field-count, facet and post-search operations that take TAS
 * requests a default that throws UnsupportedOperationException. A cluster-backed subclass then
 * overrides only what it can serve, and any other call fails at once.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch;

import com.ralnoro.finserv.common.analysis.data.api.AbstractSearchAPI;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;

public abstract class AbstractElasticSearchRepository extends AbstractSearchAPI {

	/**
	 * Shared message for each of the five refusals below, seen by callers as the exception's
	 * message.
	 */
	private static final String NOT_SUPPORTED = "not supported";

	@Override
	public TASSearchResponse aggregate(TASSearchRequest request) {
		throw new UnsupportedOperationException(NOT_SUPPORTED);
	}

	@Override
	public TASSearchResponse search(TASSearchRequest request) {
		throw new UnsupportedOperationException(NOT_SUPPORTED);
	}

	@Override
	public FieldCountResponse fieldCounts(FieldCountRequest request) {
		throw new UnsupportedOperationException(NOT_SUPPORTED);
	}

	@Override
	public TASSearchResponse facets(TASSearchRequest request) {
		throw new UnsupportedOperationException(NOT_SUPPORTED);
	}

	@Override
	public TASSearchResponse postSearch(TASSearchRequest request) {
		throw new UnsupportedOperationException(NOT_SUPPORTED);
	}
}
