package com.ralnoro.finserv.common.analysis.data.api.json.writers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.queries.URIQueryGenerator;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket.BucketAggregationJson;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;

import java.io.IOException;

public class SearchRequestJsonWriter extends RequestJsonWriter<SearchRequest> {
	public SearchRequestJsonWriter(SearchRequest request) {
		super(request);
	}

	@Override 
	public void writeContent(JsonGenerator jg) throws IOException {
	    // FVT requests with a query get a query_string query object. All others send a top-level
	    // queryString field, which is left out for external requests.
	    if (request instanceof FVTSearchRequest 
	    	&& request.getQuery() != null) {
		    //get the query in computed URIQuery, so that we can append it to query_string query in JSON Body
            String queryString = request.getQuery().accept(new URIQueryGenerator(false));  

            if (queryString != null && queryString.trim().length() > 0) {
            	jg.writeObjectFieldStart("query");
            	jg.writeObjectFieldStart("query_string");
            	jg.writeStringField("query", queryString.substring(2));
            	jg.writeEndObject();
            	jg.writeEndObject();
            }
		    // In this branch size is sent only when non-zero; the other branch always sends it.
		    if (request.getPageSize() != 0) {
		        jg.writeNumberField("size", request.getPageSize());
		    }
	} else {
			
		if (!request.isExternalRequest()) {
			if (request.getQuery() != null) {
		        String queryString = request.getQuery().accept(new URIQueryGenerator(false));
				if (queryString != null && queryString.trim().length() > 0) {
					jg.writeStringField("queryString", queryString.substring(2));
				}
			}
		}
		
		jg.writeNumberField("size", request.getPageSize());
	}

		// The flag is static and shared, so it is set and used under one lock: another request
		// written at the same time cannot change it in between.
		synchronized (BucketAggregationJson.class) {
			BucketAggregationJson.isTASRequest = request instanceof TASSearchRequest;
			BucketAggregationJson.writeAggregations(jg, request.getAggregations());
		}
	}

}
