/*
 * Declares the operations each search backend provides: overloaded search for generic, FVT and TAS
 * requests, FVT counts, TAS aggregation, facets, field counts, and postSearch. Only the generic
 * and FVT methods declare IOException.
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

public interface SearchAPI
{
	//search methods for resource based API approach

	public SearchResponse search(SearchRequest request)
			throws IOException;

	public FVTResponse search(FVTSearchRequest request)
			throws IOException;

	FVTResponse count(FVTSearchRequest request)
			throws IOException;

	/**
	 * AnalysisSearchService exposes the other operations but never calls postSearch.
	 */
	public TASSearchResponse postSearch(final TASSearchRequest request);

	public TASSearchResponse search(final TASSearchRequest request);

	TASSearchResponse aggregate(final TASSearchRequest request);

	FieldCountResponse fieldCounts(final FieldCountRequest request);

	TASSearchResponse facets(final TASSearchRequest request);

}
