/*
 * Sends a TAS query to the URLs built from the query type and the configured URL specs, and merges
 * what comes back. The constructor builds and starts the asynchronous HTTP client, so a TASClient
 * is usable as soon as it exists. search, facets and counts each pass a fresh handler to
 * callTASServerByURL, which waits in the client until every URL has finished, and then read the
 * results from that handler. close releases the config's executor and the HTTP client.
 */
package com.ralnoro.finserv.common.tas;

import com.fasterxml.jackson.databind.ObjectMapper;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TASClient {
    /**
     * Context names passed to getUrls, one for each kind of TAS request.
     */
    public static final String COUNTS    = "counts";
    public static final String FACETS    = "facets";
    public static final String SEARCH    = "search";   
    
    private static final Logger trace = LogManager.getLogger(TASClient.class);
    
	public static final String BEAN_NAME = "tasClient";
	
	private final ClientConfig config;    	
	private final ExecutorService pool;
    private  IHttpClient client;
	
	/**
	 * initialize starts the client's I/O reactor thread, and any failure there aborts construction
	 * with the checked exception.
	 */
	@Inject
	public TASClient(ClientConfig config) throws Exception {
		this.config = config;
		this.pool = this.config.getThreadPool();
		client = new NioHttpClient(config);	    		
		client.initialize();
	}
	
	
    /**
     * Builds the URLs for the context and sends them all through the client, which calls the
     * handler for each response and calls onDone at the end. A null handler is replaced by a
     * DefaultHttpResponseHandler for type, and null URLs mean nothing is sent. search, facets and
     * counts read their results from the handler they passed in, not from the returned list.
     */
    public <T> List<T>  callTASServerByURL(String context, Queries queries, final Class<T> type, AbstractHttpResponseHandler<T> cb) throws TASClientException, MalformedURLException, URISyntaxException {
        List<T> ret = new ArrayList<T>();  
        URL[] urls = queries.getQueryType().getUrls(context, config.getURLSpecs());    
        if (cb == null) {
        	cb = new DefaultHttpResponseHandler<T>(type);
        }
               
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
     * Merges the maps in list order, so a key present in several maps keeps the last value: {a=1}
     * then {a=2, b=3} gives {a=2, b=3}. An empty list gives an empty map.
     */
    private Map<String, String> combineResults(List<HashMap> results) {    	    	
    	Map<String, String> ret = new HashMap<String, String>();
    	for(HashMap<?,?> result : results) {
    		ret.putAll((Map<? extends String, ? extends String>)result);
    	}
    	return ret;
    }
	
    /**
     * Calls each TAS instance to search for terms in text fields and combines the results.
     * 
     * @param jsonBody
     * @return
     * @throws TASClientException 
     * @throws URISyntaxException 
     * @throws MalformedURLException 
     */
    public Map<String, String> search(Queries jsonBody) throws TASClientException, MalformedURLException, URISyntaxException {        	
    	DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);    	
    	callTASServerByURL(SEARCH, jsonBody, HashMap.class, cb);    	
    	return combineResults(cb.getResults());    			    	
    }
    
    /**
     * Calls each TAS node to compute Facet
     * 
     * @param jsonBody
     * @return
     * @throws TASClientException 
     * @throws URISyntaxException 
     * @throws MalformedURLException 
     */
    public Map<String, String> facets(Queries jsonBody) throws TASClientException, MalformedURLException, URISyntaxException {        
        DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);        
        callTASServerByURL(FACETS, jsonBody, HashMap.class,cb);
        return combineResults(cb.getResults());
    }


    /**
     * Calls each TAS node to get field counts and merges them into the given field types.
     * 
     * @param jsonBody
     * @param fieldTypes
     * @return
     * @throws TASClientException 
     * @throws URISyntaxException 
     * @throws MalformedURLException 
     */
    public List<FieldType> counts(Queries jsonBody, List<FieldType> fieldTypes) throws TASClientException, MalformedURLException, URISyntaxException {        
        // The return value of callTASServerByURL is ignored; the merged list comes from the
        // handler.
        FieldTypeCountHttpResponseHandler cb = new FieldTypeCountHttpResponseHandler(fieldTypes);   
        callTASServerByURL(COUNTS, jsonBody, DefaultHashMap.class, cb);
        return cb.getMergedResults();
    }    

    /**
     * Shuts down the executor taken from the config, then the HTTP client's reactor. An
     * IOException from the client is swallowed.
     */
    public void close() {
        if (pool != null) {
            pool.shutdown();
        }
        if (client != null) {       
        	try {
				client.shutdown();
			} catch (IOException e) {
			}
        }
    }
           
    /**
     * Only the config changes. The HTTP client built in the constructor fixed its Authorization
     * header from the user and password it read at that time, so a new value affects only a client
     * created afterwards.
     */
    public void setUser(String user) {
    	config.setUser(user);
    }
    
    public void setPassword(String password) {
    	config.setPassword(password);
    }
    
    public String getUser() {
    	return config.getUser();
    }
    
    public String getPassword() {
    	return config.getPassword();
    }
	
	/**
	 * Manual driver: prints a rule entry mapped to a String, sends one request with an empty
	 * context through a client for a fixed server, and prints cb.getResults().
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
	    DefaultHttpResponseHandler<String> cb = new DefaultHttpResponseHandler<String>(String.class, new ObjectMapper());
	    client.callTASServerByURL("", valueOf, String.class, cb);
	    System.out.println(cb.getResults());
	    System.exit(0);
	    Queries jsonBody = Queries.valueOf(null, "HCT_TERM_OWNER_NAME:BETZIP/PUREPLAY", "UCM_POS", "13",null,null,false);
		URL[] urls = jsonBody.getQueryType().getUrls(COUNTS, serverURL);
		for(URL url : urls) {
			System.out.println(url);
			URI create = URI.create(url.toString());
			System.out.println("recreate:" + create);
		}
    
	    FieldType ft1 = new FieldType(1l, "ucm_pos", null);	    
	    ft1.setAltName("UCM_POS");
        FieldType ft2 = new FieldType(2l, "hct_acq_id", null);
        ft2.setAltName("HCT_ACQ_ID");        
	    List<FieldType> fieldTypes = new ArrayList<FieldType>();
	    fieldTypes.add(ft1);
	    fieldTypes.add(ft2);
	    client.counts(jsonBody, fieldTypes);
	    int cnt1 = ft1.getCounts();
	    int cnt2 = ft2.getCounts();        
        System.out.println(Thread.currentThread().getName() + cnt1 + " " + cnt2);	    
	    client.close();
	}
}
