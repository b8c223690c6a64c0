/*
 * Drives NioHttpClient by hand against search endpoints and prints each result. The client is
 * initialized first. It then runs a GET through a handler whose onDone builds a StringResponse.
 * Next it builds one SearchRequest with a terms aggregation and posts it twice: once parsed as a
 * ScrollResponse and once as an FVTResponse. The client is shut down only after a key press.
 */
package com.ralnoro.finserv.common.analysis.test;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.json.parsers.StringResponseJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.SearchRequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.StringResponse;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers.FVTResponseJsonParser;
import com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers.SearchResponseJsonParser;
import com.ralnoro.finserv.common.analysis.elasticsearch.responses.ScrollResponse;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;
import com.ralnoro.finserv.common.analysis.http.NioHttpClient;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Tests the NIO HTTP client.
// Uses the local ElasticSearch (start first)

public class NioHttpClientTest {

	public static void main(String[] args) throws Exception {

		NioHttpClient client = new NioHttpClient(new ClientConfig());
		// initialize is called before any get or post, and shutdown runs only at the end, after
		// the key press.
		client.initialize();
		
		//define a response handler and aggregator
		AggregateJsonResponseHandler<StringResponse>  handler = new AggregateJsonResponseHandler<StringResponse>(
				new StringResponseJsonParser()
				) {
					  // onDone builds aggregatedResult from the inherited responses collection as
					  // its size, a colon, then its toString. For example, two responses give
					  // "2:[...]".
					  @Override
					  public void onDone() {
						aggregatedResult = new StringResponse(responses.size() + ":" +responses.toString());  
					  }
				};
		
		List<URL> urls = new ArrayList<URL>();

		// The loop body runs only for i = 0, so urls ends up with three entries.
		for (int i = 0; i < 1; i++) {
			//url parsing work
			URL to1 = new URL("http://search-host.example:9200/_search");
			URL to2 = new URL("http://203.0.113.10:9200/_search");
			URL to3 = new URL("http://203.0.113.11:9200/_search");
			urls.add(to1);
			urls.add(to2);
			urls.add(to3);
		}

		// Prints "reqs:3" for the three URLs added above.
		System.out.println("reqs:" + urls.size());
		System.out.println("---");
		
		// get blocks until it returns the StringResponse that the handler's onDone put together.
		StringResponse get0  = client.get(handler, new URL("http://127.0.0.1:9900/rules-*/_search/?request_cache=true&lowercase_expanded_terms=false"));

		System.out.println(get0.getResult());
		
		
		SearchRequest request = new SearchRequest();
		Set<String> fields = new HashSet<String>();
		fields.add("CQF_ENTITY_VALUE_A");
		request.setFields(fields);
		// The page size is 0, and the only aggregation is a terms aggregation on the same field
		// that is requested above.
		request.setPageSize(0);
		Map<String, Aggregation> aggregations = new HashMap<String, Aggregation>();
		Aggregation agg  = new TermsBucketAggregation("CQF_ENTITY_VALUE_A", "CQF_ENTITY_VALUE_A", 100);
		aggregations.put("CQF_ENTITY_VALUE_A", agg);
		request.setAggregations(aggregations);
		
// Shows an aggregate response-		
		AggregateJsonResponseHandler<ScrollResponse> handler2 = new AggregateJsonResponseHandler<ScrollResponse>( new SearchResponseJsonParser(request) ); 
		ScrollResponse resp = client.post(new SearchRequestJsonWriter(request), handler2, new URL("http://search-host.example:9200/_search"));
		System.out.println(resp);
		Map<String, Aggregation.Result>  aggregations2= resp.getAggregations();
//end agg call
		System.out.println(aggregations2);
		System.out.println("**");
		
		
//Shows calling a FVTResponse classed call		
		//define a response handler and aggregator
		AggregateJsonResponseHandler<FVTResponse>  handler3 = new AggregateJsonResponseHandler<FVTResponse>(
				new FVTResponseJsonParser(request)
		);
		// The same request is posted a second time with a new handler, handler3, to a different
		// endpoint, this time parsed into an FVTResponse.
		FVTResponse fvtResp = client.post(new SearchRequestJsonWriter(request), handler3,new URL("http://127.0.0.1:9900/rules-*/_search/?request_cache=true&lowercase_expanded_terms=false"));
		
		System.out.println(fvtResp.getNode().toString());

		System.out.println("Press a key");
		// Blocks until a byte arrives on standard input, so the client stays up until then.
		System.in.read();
		client.shutdown();
	}

}
