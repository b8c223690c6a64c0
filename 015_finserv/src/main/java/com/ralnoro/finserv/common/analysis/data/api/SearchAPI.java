/*
 * Declares the operations a search backend offers. It has search and count calls for general and
 * FVT requests, and search, post-search, aggregate, facet and field-count calls for TAS requests.
 */
package com.ralnoro.finserv.common.analysis.data.api;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;

import java.io.IOException;

/**
 * generic search between insights, full and tas
 */
public interface SearchAPI {
	// ESDB
	public SearchResponse search(SearchRequest criteria) throws IOException;

	/**
	 * Methods that take general or FVT requests may throw IOException. The TAS-request methods
	 * declare no checked exceptions.
	 */
	public FVTResponse search(FVTSearchRequest criteria) throws IOException;

	public FVTResponse count(FVTSearchRequest criteria) throws IOException;

	// TASDB
	public TASSearchResponse postSearch(TASSearchRequest criteria);

	/**
	 * AnalysisSearchService forwards to every method here except postSearch.
	 */
	public TASSearchResponse search(TASSearchRequest criteria);

	public TASSearchResponse aggregate(TASSearchRequest criteria);

	public FieldCountResponse fieldCounts(FieldCountRequest criteria);

	public TASSearchResponse facets(TASSearchRequest criteria);

}
