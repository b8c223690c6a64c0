/*
 * Client for the TAS search service. It builds request URLs from a Queries object plus the
 * configured base URLs and sends them through a non-blocking HTTP client. Decoded responses gather
 * in a handler, and the search, facets and counts methods then merge them. The constructor
 * initializes the HTTP client right away, and close shuts down both the HTTP client and the
 * config's thread pool.
 */
package com.ralnoro.finserv.common.tas;

import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.tas.niohc.NioHttpClient;
import com.ralnoro.finserv.rest.representations.Queries;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class TASClient {
	private static final String COUNTS = "counts";
	private static final String FACETS = "facets";
	private static final String SEARCH = "search";
	private static final Logger trace = Logger.getLogger(TASClient.class);
	public static final String BEAN_NAME = "tasClient";

	private final TASClientConfig config;
	private final ExecutorService pool;
	private IHttpClient client;

	/**
	 * 
	 * @param config TASClientConfig
	 * @throws Exception 
	 */
	@Inject
	public TASClient(final TASClientConfig config) throws Exception {
		this.config = config;
		// getThreadPool creates a new pool on each call, so this client keeps and later shuts down
		// its own one.
		this.pool = this.config.getThreadPool();
		client = new NioHttpClient(config);
		client.initialize();
	}

	/**
	 * The query type builds one URL per configured base URL for the given context; responses go to
	 * cb, and a null cb is replaced by a plain collecting handler.
	 */
	public <T> List<T> callTASServerByURL(final String context, final Queries queries, final Class<T> type, AbstractHttpResponseHandler<T> cb)
			throws TASClientException, MalformedURLException, URISyntaxException {
		List<T> ret = new ArrayList<>();
		final URL[] urls = queries.getQueryType().getUrls(context, this.config.getURLSpecs());
		if (cb == null)
			cb = new DefaultHttpResponseHandler<>(type);
		// Null URLs mean no request is sent.
		if (urls != null) {
			try {
				client.get(cb, urls);
			} catch (InterruptedException e) {
				trace.warn(e.getLocalizedMessage(), e);
			}		
		}
		return ret;
	}

	/**
	 * Maps are merged in list order, so on a duplicate key the later response's value replaces the
	 * earlier one.
	 */
	private Map<String, String> combineResults(final List<HashMap> results) {
		final Map<String, String> ret = new HashMap<>();
		for (final HashMap<?, ?> result : results) {
			ret.putAll((Map<? extends String, ? extends String>) result);
		}
		return ret;
	}

	public Map<String, String> search(final Queries jsonBody) throws TASClientException, MalformedURLException,
			URISyntaxException {	
		DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);
		callTASServerByURL(SEARCH, jsonBody, HashMap.class, cb);
		return combineResults(cb.getResults());
	}

	public Map<String, String> facets(final Queries jsonBody) throws TASClientException, MalformedURLException,
			URISyntaxException {
		DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);
		callTASServerByURL(FACETS, jsonBody, HashMap.class, cb);
		return combineResults(cb.getResults());
	}

	/**
	 * The merge of counts into fieldTypes happens in the handler's onDone, and the same list is
	 * returned.
	 */
	public List<FieldType> counts(final Queries jsonBody, List<FieldType> fieldTypes) throws TASClientException,
			MalformedURLException, URISyntaxException {
		FieldTypeCountHttpResponseHandler cb = new FieldTypeCountHttpResponseHandler(fieldTypes);
		callTASServerByURL(COUNTS, jsonBody, DefaultHashMap.class, cb);
		return cb.getMergedResults();
	}

	public void close() {
		if (pool != null) {
			pool.shutdown();
		}
		if(client!=null)
		{
			try {
				client.shutdown();
			} catch (IOException e) {
			}
		}
	}
}
