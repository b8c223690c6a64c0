/*
 * Contract for sending raw JSON requests by URL: post writes the body with a RequestJsonWriter,
 * get sends none, and both let an AggregateJsonResponseHandler read the response and supply the
 * typed result.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finserv.common.analysis.data.api.json.writers.RequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;
import com.ralnoro.finserv.common.analysis.elasticsearch.ICustomApi;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;

import java.io.IOException;

public interface CustomApi extends ICustomApi {
    <X extends Request, Y extends Response> Y post(RequestJsonWriter<X> writer, AggregateJsonResponseHandler<Y> cb, String url) throws IOException;
    <X extends Request, Y extends Response> Y get(AggregateJsonResponseHandler<Y> cb, String url) throws IOException;
}
