package com.ralnoro.finserv.common.analysis.elasticsearch;

import com.ralnoro.finserv.common.analysis.data.api.json.writers.RequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;
import com.ralnoro.finserv.common.analysis.data.model.queries.RequestCacheEnum;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;

import java.io.IOException;

/**
 * Abstraction of elastic search client. just do the internal plumbing of
 * creating the put/get messages with an url to send to the ES Cluster
 * 
 */
public interface ICustomApi {
	
	<X extends Request, Y extends Response> Y post(RequestJsonWriter<X> writer, AggregateJsonResponseHandler<Y> cb, String uri) throws IOException;
	
	<X extends Request, Y extends Response> Y get(AggregateJsonResponseHandler<Y> cb, String uri) throws IOException;
	
	/**
	 * Default cache policy for search requests only. Count and total-count requests always set
	 * DISABLED themselves.
	 */
	default RequestCacheEnum getRequestCacheEnum() {
		return RequestCacheEnum.PARTIAL;
	}
	
}
