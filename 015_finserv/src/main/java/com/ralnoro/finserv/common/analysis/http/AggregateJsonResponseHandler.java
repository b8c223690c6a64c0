/*
 * Parses each HTTP response body into a typed response with the supplied parser and stores it in
 * the parent's synchronized list, where the parent's getResult picks a single or aggregated
 * answer. Read and parse errors go to onFailure, which logs them instead of passing them to the
 * caller. The aggregator is only held here and exposed to subclasses.
 */
package com.ralnoro.finserv.common.analysis.http;

import com.fasterxml.jackson.core.JsonParser;
import com.ralnoro.finserv.common.analysis.data.api.json.aggregates.Aggregator;
import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;
import com.ralnoro.finserv.common.analysis.data.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregateJsonResponseHandler<V extends Response>  extends AggregateHttpResponseHandler<V> {
	private static final Logger logger = LogManager.getLogger(AggregateJsonResponseHandler.class);
	private final ResponseJsonParser<V> parser;
	private final Aggregator aggregator;
	
	public AggregateJsonResponseHandler(ResponseJsonParser<V> parser) {
		this.parser = parser;
		this.aggregator = new Aggregator();
	}

	public AggregateJsonResponseHandler(ResponseJsonParser<V> parser, Aggregator aggregator) {
		this.parser = parser;
		this.aggregator = aggregator;
	}

	/**
	 * Parses an object that has already been read rather than a stream, and returns this handler
	 * so calls can be chained.
	 */
	public AggregateJsonResponseHandler onComplete(URI uri, Object obj){
		V response = null;
		try {
			response = parser.parse(obj);
			super.addResponse(response);
		} catch (IOException e){
			onFailure(uri, e);
		} 
		return this;
	}
	
	@Override
	public void onComplete(URL url, InputStream inputStream) {
		try {
			// The cast selects the private Object overload below; without it the call would
			// resolve back to this method and recurse.
			onComplete((Object)url, inputStream);
		} catch (IOException e) {
			onFailure(url, e);
		} 
	}
	
	@Override
	public void onComplete(URI uri, InputStream inputStream) {
		try {
			onComplete((Object)uri, inputStream);
		} catch (IOException e) {
			onFailure(uri, e);
		} 
	}
	
	private void onComplete(Object uri, InputStream inputStream) throws IOException {
		V response = null;
		// At trace level the whole body is read into a string for logging, then the stream is
		// replaced by a copy of those bytes because the original is already consumed.
		if(logger.isTraceEnabled()){
			logger.trace(System.lineSeparator() + uri);
			String data = IOUtils.toString(inputStream);
			logger.trace(data);
			inputStream = new ByteArrayInputStream(data.getBytes());
		}
		try (JsonParser jsonParser = JsonUtils.createJsonParser(inputStream)){
			//Get the first object.
			jsonParser.nextToken();
			response = parser.parse(jsonParser);
		} 
		 // Reached only if parsing succeeded; on an exception nothing is added and the public
		 // caller reports it.
		 super.addResponse(response);
	}
	
	protected Aggregator getAggregator() {
		return this.aggregator;
	}
}
