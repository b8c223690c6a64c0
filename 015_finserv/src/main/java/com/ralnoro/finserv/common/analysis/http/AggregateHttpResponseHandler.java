package com.ralnoro.finserv.common.analysis.http;

import com.ralnoro.finserv.common.analysis.data.api.responses.Response;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects one parsed response per call. getResult returns the sole response when there is exactly
 * one, otherwise aggregatedResult, which this class never assigns.
 */
public abstract class AggregateHttpResponseHandler<V extends Response> extends AbstractHttpResponseHandler<V> {
	private static final Logger LOGGER = LogManager.getLogger(AggregateHttpResponseHandler.class);
	protected final List<V> responses = new ArrayList<>();
	protected V aggregatedResult = null;
	
	public void onFailure(URI uri, Exception e) {
		LOGGER.error(e.getMessage(), e);
	}
	
	@Override
	public void onFailure(URL url, Exception e) {
		LOGGER.error(e.getMessage(), e);
	}
	
	@Override
	public void onCancel(URL url) {
		//no-op
	}

	@Override
	public void onDone() {
		//no-op
	}
	
	@Override
	public V getResult() {
		V result = null;
		// When the only stored response is null, this falls through to aggregatedResult.
		if(responses == null || responses.isEmpty()) {
			result = null;
		} else if(responses.size() == 1 && responses.get(0) != null) {
			result = responses.get(0);	
		} else {
			result = aggregatedResult;
		}
		return result;
	}

	/**
	 * Null responses are stored as is and count toward the size. Responses arrive on the HTTP
	 * client's I/O threads, several at once, so adds are serialized.
	 */
	protected synchronized void addResponse(V response) {
		responses.add(response);
	}
}
