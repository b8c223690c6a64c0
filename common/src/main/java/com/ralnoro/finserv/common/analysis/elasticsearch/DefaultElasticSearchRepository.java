/*
 * Serves search and count requests against a search cluster through the transport a subclass
 * returns from getClient. Each call first reads the cluster's alias listing and keeps the index
 * names containing the request name plus a dash. It builds a URI from those names, sends it
 * through the client, and a JSON parser turns the reply into the response. FVT search and count
 * then make a second, uncached GET for the total and store it as total and percent base on the
 * root node. Requests are changed in place (cache flag, external flag, page size, aggregations),
 * and callers see those changes afterwards.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch;

import com.ralnoro.finserv.common.analysis.data.api.json.parsers.GenericObjectJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.SearchRequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.GenericObjectResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.data.model.queries.RequestCacheEnum;
import com.ralnoro.finserv.common.analysis.data.model.queries.URIGenerator;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers.FVTResponseJsonParser;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers.SearchResponseJsonParser;
import com.ralnoro.finserv.common.analysis.elasticsearch.responses.ScrollResponse;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

public abstract class DefaultElasticSearchRepository extends AbstractElasticSearchRepository {

	/**
	 * Each call below asks for the transport afresh, so whether one instance is shared is the
	 * subclass's choice.
	 */
	protected abstract ICustomApi getClient();

	@Override
	public SearchResponse search(SearchRequest request) throws IOException {
		// A null name would throw here; only an empty one is caught.
		if(request.getName().isEmpty()) {
			//no name given, return empty response instead of searching everything
			return SearchResponse.generateEmptyResponse(request);
		}
		request.setIsRequestCacheable(getClient().getRequestCacheEnum());
		// A search cluster takes the query from the URI (q=); the body's top-level queryString is the
		// analysis server's field, which the cluster refuses, so the body is written as for an external request.
		request.setExternalRequest(true);
		
		// Example: name "trades" gives pattern "trades-", so a key "trades-eu" is kept and
		// "tradesarchive" is dropped; only the key set reaches the URI, and the alias values are
		// ignored.
		Map<String, Object> indexNames = indexNames(request.getName() + "-");
    	String searchURI = getSearchURI(request, indexNames.keySet());
		AggregateJsonResponseHandler<ScrollResponse> cb = new AggregateJsonResponseHandler<>(new SearchResponseJsonParser(request));
		return getClient().post(new SearchRequestJsonWriter(request), cb, searchURI);
	}
	
	/**
	 * Passes no index list, unlike the count and search URIs, so the generator works from the
	 * request alone.
	 */
	private String getTotalCountURI(SearchRequest request) {
		return URIGenerator.TOTAL_COUNT_URI.getURI(request, null);
	}
	private String getCountURI(SearchRequest request, Collection<String> indices) {
		return URIGenerator.COUNT_URI.getURI(request, indices);
	}
	private String getSearchURI(SearchRequest request, Collection<String> indices) {
		return URIGenerator.SEARCH.getURI(request, indices);
	}
	private String getAliasesURI() {
		return URIGenerator.ALIAS.getURI(null, null);
	}
	private FVTSearchRequest createTotalCountRequest(FVTSearchRequest request) {
		DateTime endDt = request.getTimeOffset();
		Period tsPeriod = request.getTimePeriod();
		DateTime startDt = DateTimeUtils.getStartDt(endDt, (tsPeriod == null) ? null : tsPeriod.toString());	

		return new FVTSearchRequest.Builder().setQueryString(null, "CMX_CREATE_TIMESTAMP", startDt, endDt).setTimeOffset(endDt).setTimePeriod(tsPeriod).setCSVFields("CMX_TRAN_ID").setSchema(request.getSchemaName()).setName(request.getName()).build();
	}
	
	/**
	 * Fetches the total count for the request and sets it as total and
	 * percent base on the root node of the merged response.
	 * 
	 * do a get request on the cluster, we will do this only once per request
	 * not recursively for aggregation tree
	 */
	private FVTResponse updateTotalCounts(FVTSearchRequest request, FVTResponse mergedResponse) throws IOException {
		
		// Clearing aggregations and setting page size 0 reduce the request to a bare count; this
		// edits the caller's request, so it must happen only after the main query has been sent.
		if(!request.getAggregations().isEmpty()) {
			request.getAggregations().clear();
		}
		request.setPageSize(0L);
		// Turns caching off for the total-count call whatever the client's own setting is.
		request.setIsRequestCacheable(RequestCacheEnum.DISABLED);
		
		String countURI = getTotalCountURI(request);
		AggregateJsonResponseHandler<FVTResponse> countCB = new AggregateJsonResponseHandler<>(new FVTResponseJsonParser(request));
		FVTResponse countResponse = getClient().get(countCB, countURI);
		// With no root node there is nowhere to store the total, so the count result is dropped
		// and the response comes back unchanged, possibly null.
		if(mergedResponse != null && mergedResponse.getNode() != null) {
			Integer total = 0;
			if(countResponse != null && countResponse.getNode() != null) {
				total = countResponse.getNode().getTotal();
			}
			// Example: if the count reply is missing, total stays 0, so a node with count 42 gets
			// total 42 and its percent base becomes 42.
			if(total == 0) {
				//no total returned, fall back to the node's own count
				total = mergedResponse.getNode().getCount();
			}
			mergedResponse.getNode().setTotal(total);
			mergedResponse.getNode().setPercent(total, true);
		}
		
		return mergedResponse;
	}
	
	@Override
	public FVTResponse count(FVTSearchRequest request) throws IOException {
		// Count replies bypass the request cache whatever the client prefers.
		request.setIsRequestCacheable(RequestCacheEnum.DISABLED);
		
		Map<String, Object> indexNames = indexNames(request.getName() + "-");
    	String countURI = getCountURI(request, indexNames.keySet());
		AggregateJsonResponseHandler<FVTResponse> cb = new AggregateJsonResponseHandler<>(new FVTResponseJsonParser(request));
		// A GET with no body, so the count query travels only in the URI.
		FVTResponse countResponse = getClient().get(cb, countURI);
		if(countResponse != null && countResponse.getNode() != null) {
			//in this case bucket counts (total only) are the same as document counts
			countResponse.getNode().setCount(countResponse.getNode().getTotal());
		} 
		
		// The total is then fetched again through the total-count URI; if that yields 0, the count
		// copied above becomes the total.
		return updateTotalCounts(request, countResponse);
	}
	
	@Override
	public FVTResponse search(FVTSearchRequest request) throws IOException {
		// The cache mode comes from the client: PARTIAL unless the client overrides the interface
		// default.
		request.setIsRequestCacheable(getClient().getRequestCacheEnum());

    	Map<String, Object> indexNames = indexNames(request.getName() + "-");
    	String searchURI = getSearchURI(request, indexNames.keySet());
		AggregateJsonResponseHandler<FVTResponse> cb = new AggregateJsonResponseHandler<>(new FVTResponseJsonParser(request));
		FVTResponse searchResponse = getClient().post(new SearchRequestJsonWriter(request), cb, searchURI);

		// Search results get the same total and percent base as count results; the aggregations
		// this clears are no longer needed once the body has been posted.
		return updateTotalCounts(request, searchResponse);
	}

	/**
	 * Fetches the whole alias listing in one GET and parses it into a plain map keyed by index
	 * name; indexNames does the filtering.
	 */
	public GenericObjectResponse<HashMap> indexes(String matchPattern) throws IOException {
		String aliasesURI = getAliasesURI();
		GenericObjectJsonParser<HashMap> parser = new GenericObjectJsonParser<>(HashMap.class);
		AggregateJsonResponseHandler<GenericObjectResponse<HashMap>> aliasCB = new AggregateJsonResponseHandler<> (parser);

		return getClient().get(aliasCB, aliasesURI);
	}

	/**
	 * @return index names containing matchPattern, mapped to their alias entries
	 * @throws IOException 
	 */
	public Map<String, Object> indexNames(String matchPattern) throws IOException {
		Map<String, Object> ret = new HashMap<>();
		GenericObjectResponse<HashMap> response;
		response = indexes(matchPattern);

		if(response != null) {
			HashMap<String, Object> result = response.getResult();
			if(result != null) {
				for(Map.Entry<String, Object> entry : result.entrySet()) {
					// A substring test, not a prefix test, so pattern "trades-" also keeps
					// "old-trades-eu"; a null pattern yields an empty map.
					if(matchPattern != null && entry.getKey().contains(matchPattern)) {
						ret.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		// Empty when the fetch or parse gave nothing, so callers then build their URI from an
		// empty index set.
		return ret;
	}

}
