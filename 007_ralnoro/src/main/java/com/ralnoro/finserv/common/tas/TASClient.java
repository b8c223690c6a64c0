/*
 * Queries a TAS server and returns its JSON answers either as merged maps or as counts written
 * onto field types. The constructor builds an NioHttpClient from the ClientConfig and initializes
 * it, so an instance can send requests straight away. search, facets and counts each pick a
 * context name and create a response handler, then go through callTASServerByURL. That method
 * resolves the query to URLs and blocks until every URL has been answered, and the results are
 * then read from the handler rather than from the returned list. close shuts down both the
 * config's thread pool and the HTTP client.
 */
package com.ralnoro.finserv.common.tas;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.tas.niohc.NioHttpClient;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.rest.representations.Queries;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/** The wrapper class using Apache's HttpClient for asynchronous http communication to the TAS server
 * 
 * 
 */
public class TASClient  {
	
	/**
	 * Context names handed to the query type to build the URLs for each kind of request.
	 */
	public static final String COUNTS = "counts";
	public static final String FACETS = "facets";
	public static final String SEARCH = "search";
	private static final Logger trace = Logger.getLogger(TASClient.class);
	
	public static final String BEAN_NAME = "tasClient";
	
	/**
	 * Shared with the HTTP client; setUser and setPassword write into it.
	 */
	private final ClientConfig config;
	/**
	 * Taken from the config only so that close can shut it down; this class submits no work to it.
	 */
	private final ExecutorService pool;
	private IHttpClient client;
	
	@Inject
	public TASClient(ClientConfig config) throws Exception {
		super();
		this.config = config;
		this.pool = this.config.getThreadPool();
		this.client = new NioHttpClient(config);
		this.client.initialize();
	}
	
	/**
	 * Turns the queries into one or more URLs for the given context and sends them all through cb,
	 * blocking until each URL has completed, failed or been cancelled. When cb is null, a
	 * DefaultHttpResponseHandler for type is used in its place. If the query type yields null
	 * URLs, nothing is sent. An interrupt while waiting is logged and not rethrown, so the handler
	 * may hold results for only some of the URLs.
	 */
	public <T> List<T> callTASServerByURL(String context, Queries queries, Class<T> type,AbstractHttpResponseHandler<T> cb) throws TASClientException, MalformedURLException, URISyntaxException {
		List<T> ret = new ArrayList<T>();
		URL[] urls = queries.getQueryType().getUrls(context, config.getURLSpecs());
		if(cb == null) {
			cb = new DefaultHttpResponseHandler<T>(type);
		}
		if(urls != null) {
			try {
				this.client.get(cb, urls);
				
			} catch (InterruptedException e) {
				trace.warn(e.getLocalizedMessage(), e); 
			}
		} 
		return ret;
	}
	
	/**
	 * Merges the maps of all responses into one; on a duplicate key the map later in the list
	 * wins, so {a=1} followed by {a=2} gives {a=2}.
	 */
	private Map<String,String> combineResults(List<HashMap> results) {
		Map<String,String> ret = new HashMap<String, String>();
		for(HashMap result : results) {
			ret.putAll(result);
		}
		return ret;
	}
	
	/**
	 * Runs a search query and flattens every response map into a single map.
	 */
	public Map<String,String> search(Queries jsonBody) throws TASClientException, MalformedURLException, URISyntaxException {
		DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);
		callTASServerByURL(SEARCH, jsonBody, HashMap.class, cb);
		return combineResults(cb.getResults());
	}
	
	public Map<String,String> facets(Queries jsonBody) throws TASClientException, MalformedURLException, URISyntaxException {
		DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);
		callTASServerByURL(FACETS, jsonBody, HashMap.class, cb);
		return combineResults(cb.getResults());
	}
	
	/**
	 * Fills counts, min and max for the given field types from the counts responses; the returned
	 * list is the handler's own collection, not the fieldTypes argument.
	 */
	public List<FieldType> counts(Queries jsonBody, List<FieldType> fieldTypes) throws TASClientException, MalformedURLException, URISyntaxException {
		FieldTypeCountHttpResponseHandler cb = new FieldTypeCountHttpResponseHandler(fieldTypes);
		callTASServerByURL(COUNTS, jsonBody, DefaultHashMap.class, cb);
		return cb.getMergedResults();
	}
	
	/** Let's close the streams in order not to leak anything*/ 
	public void close() {
		//shutdown pool
		if(pool != null) {
			pool.shutdown();
		}
		if(this.client != null) {
			try {
				this.client.shutdown();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Writes into the shared ClientConfig; TASUserPasswordUtil calls this with the carrier name it
	 * finds in OMR.
	 */
	public void setUser(String user) {
		this.config.setUser(user);
	}

	public void setPassword(String password) {
		this.config.setPassword(password);
	}
	public String getUser() {
		return this.config.getUser();
	}

	public String getPassword() {
		return this.config.getPassword();
	}	

	/**
	 * Manual check: prints a mapped rule entry, then sends an empty query to the server at
	 * serverURL and prints the raw String results.
	 */
	public static void main(String[] args) throws Exception {
		
		DataMapper mapper = new DataMapper();
		
		RuleItemListEntryImpl s = new RuleItemListEntryImpl();
		s.setId(1);
		s.setName("rule1");
		String map = mapper.map(s, String.class);
		System.out.println(map);
	
		String serverURL = "http://tas-server.example:9200";
		ClientConfig config = new ClientConfig(serverURL);
		TASClient client = new TASClient(config);
		Queries valueOf = Queries.valueOf(null, null, null, null, null, null, false);
		
		DefaultHttpResponseHandler<String> cb = new DefaultHttpResponseHandler<String>(String.class,new ObjectMapper());
		
		client.callTASServerByURL("", valueOf, String.class, cb);
		System.out.println(cb.getResults());
		
		System.exit(0);
		
			Queries jsonBody = Queries.valueOf(null, "HCT_TERM_OWNER_NAME:BETZIP/PUREPLAY", "UCM_POS", "13", null, null, false);
			 URL[] urls = jsonBody.getQueryType().getUrls("counts", serverURL);
			 for(URL url:urls) {
				 System.out.println(url);
				 URI create = URI.create(url.toString());
				 System.out.println("recreate:" + create);
			 }
			
			FieldType type1 = new FieldType(1L, "ucm_pos", null);
			type1.setAltName("UCM_POS");
			FieldType type2 = new FieldType(2L, "hct_acq_id", null);
			type2.setAltName("HCT_ACQ_ID");
			final List<FieldType> list1 = new ArrayList<FieldType>();
			list1.add(type1);
			list1.add(type2);
			
			client.counts(jsonBody, list1);
			
			int cnt1 = type1.getCounts();
			int cnt2 = type2.getCounts();
			
			
			System.out.println(Thread.currentThread().getName() + cnt1 + " " + cnt2);
		
		client.close();
	}
}
