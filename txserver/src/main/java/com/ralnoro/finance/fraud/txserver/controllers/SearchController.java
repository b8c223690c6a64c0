/*
 * Runs one search on behalf of a controller subclass, which supplies the repository. doSearch
 * resolves the query string through QueryUrlDecoder, merges the URL parameters and the body's
 * aggregations into an FVTSearchRequest, and returns the repository's FVTResponse.
 */
package com.ralnoro.finance.fraud.txserver.controllers;

import com.ralnoro.finance.fraud.txserver.controllers.util.QueryUrlDecoder;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.elasticsearch.DefaultElasticSearchRepository;

import java.io.IOException;

import org.joda.time.DateTime;

public abstract class SearchController {

	/**
	 * Set once by the subclass constructor, and every doSearch call goes to it.
	 */
	private final DefaultElasticSearchRepository repo;
	private final QueryUrlDecoder decoder;

	public SearchController(DefaultElasticSearchRepository repo) {
		this.repo = repo;
		this.decoder = new QueryUrlDecoder();
	}

	/**
	 * endDt goes to setTimeOffset, and an IOException from the repository propagates to the
	 * caller.
	 */
	public FVTResponse doSearch(String queryStr,
			String fields,
			String name,
			String schema,
			String scopeId,
			boolean risk,
			Integer limit,
			DateTime endDt,
			String timePeriod,
			SearchPayloadDTO body)
			throws IOException {
		
		// After this line the query string is never null. A body query takes precedence over the
		// URL one.
		queryStr = decoder.getQueryString(queryStr, body);
		
        FVTSearchRequest.Builder reqBuilder = new FVTSearchRequest.Builder()
        		.setQueryString(queryStr)
        		.setTimeOffset(endDt)
        		.setTimePeriod(timePeriod)
        		.setName(name)
        		.setCSVFields(fields)
        		.setPageSize(limit)
        		.setSchema(schema);
        
        // Aggregations come only from the body, so a request without a body sets none.
        if(body != null){
        	reqBuilder.setAggregations(body.getAggregations());
        }
        
        FVTSearchRequest request = reqBuilder.build();
        return repo.search(request);
	}
}
