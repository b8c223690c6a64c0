/*
 * Handler that collects each decoded response in a list and logs failures; cancel and done do
 * nothing.
 */
package com.ralnoro.finserv.common.tas;

import org.apache.log4j.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

public class DefaultHttpResponseHandler<T> extends AbstractHttpResponseHandler<T> {
	private static final Logger trace = Logger.getLogger(DefaultHttpResponseHandler.class);

    private final List<T> ret = new ArrayList<T>();

	public DefaultHttpResponseHandler(final Class<T> type, final ObjectMapper mapper) {
		super(type, mapper);
	}

	public DefaultHttpResponseHandler(final Class<T> type) {
		super(type);
	}

	
	/**
	 * Responses arrive on the HTTP client's I/O threads, several at once, so adds are serialized.
	 */
	@Override
	public synchronized void onComplete(final URL url, final T obj) {
		ret.add(obj);		
	}

	@Override
	public void onFailure(final URL url, final Exception e) {
		// Only logged; the failed URL adds no entry, so results may hold fewer items than URLs
		// sent.
		trace.error(e);
	}

	@Override
	public void onCancel(final URL url) {
	}

	@Override
	public void onDone() {
	}

	/**
	 * Returns the live internal list, not a copy, so callers see later additions.
	 */
	protected List<T> getResults() {
		return ret;
	}
}
