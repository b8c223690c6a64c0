/*
 * Sends queries to a remote search server through a non-blocking HTTP client. callTASServerByURL
 * turns a Queries object and a context string into URLs using the URL specs in ClientConfig, then
 * hands them with a response handler to the client. search, facets and counts each choose the
 * context and handler, then read what the handler gathered. The constructor initializes the
 * client, and close shuts down both that client and the thread pool taken from the config. main is
 * a manual run that prints mapped output and raw results.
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

public class TASClient {
    public static final String COUNTS = "counts";
    public static final String FACETS = "facets";
    public static final String SEARCH = "search";
    private static final Logger trace = Logger.getLogger(TASClient.class);
    public final static String BEAN_NAME ="tasClient";
    /**
     * Shared with the caller. setUser and setPassword write into this object, so they affect every
     * holder of the same config.
     */
    private final ClientConfig config;
    /**
     * This is the config's own pool, not a copy, so close shuts it down for any other user of that
     * config.
     */
    private final ExecutorService pool;
    private IHttpClient client;

    @Inject
    public TASClient(ClientConfig config) throws Exception {
        this.config = config;
        this.pool = this.config.getThreadPool();
        client = new NioHttpClient(config);
        client.initialize();
    }

    /**
     * The context string ("search", "facets", "counts" or "" in main) selects the endpoint when
     * the query type builds its URLs. Callers read the responses from the handler they pass in,
     * not from this method's return value.
     */
    public <T> List<T> callTASServerByURL(String context, Queries queries, Class<T> type, AbstractHttpResponseHandler<T> cb)
            throws TASClientException, MalformedURLException, URISyntaxException {
        List<T> ret = new ArrayList();
        URL[] urls = queries.getQueryType().getUrls(context, config.getURLSpecs());
        // With no handler given, a DefaultHttpResponseHandler for the requested type is created,
        // so the call still goes out.
        if (cb == null){
            cb = new DefaultHttpResponseHandler<T>(type);
        }
        // When the query type yields no URLs, nothing is sent.
        if (urls != null) {
            try {
                client.get(cb,urls);
            } catch (InterruptedException e) {
                trace.warn(e.getLocalizedMessage(), e);
            }
        }
        return ret;
    }

    /**
     * Folds the per-URL response maps into one map, with later maps overwriting earlier keys. For
     * example, {a=1} then {a=2, b=3} gives {a=2, b=3}.
     */
    private Map<String, String> combineResults(List<HashMap> results) {
        Map<String, String> ret = new HashMap<String, String>();
        for (HashMap<?, ?> result : results) {
            // An unchecked cast: the keys and values are taken to be strings without any check.
            ret.putAll((Map<? extends String, ? extends String>) result);
        }
        return ret;
    }

    public Map<String, String> search(Queries jsonBody) throws TASClientException, MalformedURLException,
            URISyntaxException {
        // A handler is built here because search and facets both need its results after the call.
        DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);
        callTASServerByURL(SEARCH, jsonBody, HashMap.class, cb);
        return combineResults(cb.getResults());
    }

    public Map<String, String> facets(Queries jsonBody) throws TASClientException, MalformedURLException,
            URISyntaxException {
        DefaultHttpResponseHandler<HashMap> cb = new DefaultHttpResponseHandler<HashMap>(HashMap.class);
        callTASServerByURL(FACETS, jsonBody, HashMap.class, cb);
        return combineResults(cb.getResults());
    }

    public List<FieldType> counts(Queries jsonBody, List<FieldType> fieldTypes) throws TASClientException,
            MalformedURLException, URISyntaxException {
        // The handler is given the caller's FieldType list and works out the counts for it. main
        // reads the values back with getCounts on those same objects.
        FieldTypeCountHttpResponseHandler cb = new FieldTypeCountHttpResponseHandler(fieldTypes);
        callTASServerByURL(COUNTS, jsonBody, DefaultHashMap.class, cb);
        return cb.getMergedResults();
    }

    /**
     * The pool is shut down before the client. An IOException from the client shutdown is dropped.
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

    public void setUser(String user) {
        this.config.setUser(user);
    }

    public void setPassword(String password) {
        this.config.setPassword(password);
    }

    public String getUser() {
        return config.getUser();
    }

    public String getPassword() {
        return config.getPassword();
    }

    /**
     * Needs a server at serverURL. It prints the mapped rule and the raw string responses.
     */
    public static void main(String[] args) throws Exception {
        DataMapper mapper = new DataMapper();
        RuleItemListEntryImpl rule = new RuleItemListEntryImpl();
        rule.setId(1);
        rule.setName("rule1");
        String map = mapper.map(rule, String.class);
        System.out.println(map);
        String serverURL = "http://tas-server.example:9200";
        ClientConfig config = new ClientConfig(serverURL);
        TASClient client = new TASClient(config);
        Queries valueOf = Queries.valueOf(null, null, null, null, null, null, false);
        DefaultHttpResponseHandler<String> cb = new DefaultHttpResponseHandler<String>(String.class,
                new ObjectMapper());
        client.callTASServerByURL("", valueOf, String.class, cb);
        System.out.println(cb.getResults());
        System.exit(0);
        Queries jsonBody = Queries.valueOf(null, "HCT_TERM_OWNER_NAME:SAMPLE/MERCHANT", "UCM_POS", "13", null, null,
                false);
        URL[] urls = jsonBody.getQueryType().getUrls(TASClient.COUNTS, serverURL);

        for (URL url : urls) {
            System.out.println(url);
            URI create = URI.create(url.toString());
            System.out.println("recreate:" + create);
        }
        FieldType type1 = new FieldType(1L, "ucm_pos", null);
        type1.setAltName("UCM_POS");
        FieldType type2 = new FieldType(2L, "hct_acq_id", null);
        type2.setAltName("HCT_ACQ_ID");
        List<FieldType> list1 = new ArrayList<FieldType>();

        list1.add(type1);
        list1.add(type2);
        client.counts(jsonBody, list1);
        int cnt1 = type1.getCounts();
        int cnt2 = type2.getCounts();
        System.out.println(Thread.currentThread().getName() + cnt1 + " " + cnt2);
        client.close();
    }
}
