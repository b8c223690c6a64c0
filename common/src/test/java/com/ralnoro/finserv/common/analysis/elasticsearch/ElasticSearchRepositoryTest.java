/*
 * Runs ElasticSearchRepository.search against an in-process HttpServer. The server records each
 * request as method, URI and body. URIs starting with /_aliases get an index list, and every other
 * URI gets a canned search result. The tests check both sides: the hits and aggregations parsed
 * from that result, and the URI and JSON the client sent, taken from the last recorded request.
 * setUp and tearDown give each test a fresh server on its own port and close the client before the
 * server stops.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange;
import com.ralnoro.finserv.common.analysis.data.model.search.Hit;
import com.sun.net.httpserver.HttpServer;

/**
 * Searches transactions through the Elasticsearch client against a local HTTP server that answers
 * like a search cluster: the request JSON written, the hits and aggregations parsed.
 */
public class ElasticSearchRepositoryTest {

    private HttpServer server;
    /**
     * Synchronized because the handler adds entries on the server's dispatch thread while the test
     * thread reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private ElasticSearchClient client;

    /**
     * Of the two indices only tx-2024.01.01.000000 carries the tx prefix, and the search is
     * expected at /tx-* below.
     */
    private static final String ALIASES = "{\"tx-2024.01.01.000000\":{\"aliases\":{}},\"other\":{\"aliases\":{}}}";
    /**
     * The result holds two hits with a total of 2, one MER terms bucket ACME with 2 documents, and
     * two AMT range buckets. The low bucket has only an upper bound of 100 and the high bucket
     * only a lower bound of 100.
     */
    private static final String SEARCH = "{\"took\":1,\"hits\":{\"total\":{\"value\":2,\"relation\":\"eq\"},\"max_score\":1.0,\"hits\":["
            + "{\"_index\":\"tx-2024.01.01.000000\",\"_type\":\"txn\",\"_id\":\"1\",\"_score\":1.0,\"_source\":{\"CMX_TRAN_ID\":1,\"MER\":\"ACME\"}},"
            + "{\"_index\":\"tx-2024.01.01.000000\",\"_type\":\"txn\",\"_id\":\"2\",\"_score\":0.5,\"_source\":{\"CMX_TRAN_ID\":2,\"MER\":\"ACME\"}}]},"
            + "\"aggregations\":{\"MER\":{\"buckets\":[{\"key\":\"ACME\",\"doc_count\":2}]},"
            + "\"AMT\":{\"buckets\":[{\"key\":\"low\",\"to\":100.0,\"doc_count\":1},"
            + "{\"key\":\"high\",\"from\":100.0,\"doc_count\":1}]}}}";

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port and backlog 0 the system default, so no fixed port is needed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The body is drained so it can be recorded alongside the method and URI.
                in.transferTo(body);
            }
            String uri = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + uri + " " + body.toString("UTF-8"));
            // Routing is by URI prefix alone; method and body never change the answer.
            byte[] answer = (uri.startsWith("/_aliases") ? ALIASES : SEARCH).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Passing the exact length sends a fixed-length body, and the exchange finishes once
            // the response stream is closed.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The client URL uses the port the server actually bound.
        client = new ElasticSearchClient(new ClientConfig("http://127.0.0.1:" + server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // The client is closed before the server stops; stop(0) does not wait for open exchanges.
        client.close();
        server.stop(0);
    }

    @Test
    public void searchWritesQueryAndParsesHitsAndAggregations() throws Exception {
        // The low range's fourth NumericalRange argument is sent as its to bound, and the high
        // range's third is read back as its gte, so each range is open on one side.
        SearchRequest request = new SearchRequest.Builder()
                .setName("tx")
                .setQueryString("MER:ACME")
                .setTimeOffset(new DateTime(2024, 1, 2, 0, 0, DateTimeZone.UTC))
                .setTimePeriod("P7D")
                .addAggregation(new TermsBucketAggregation("MER", "MER", 1))
                .addAggregation(new NumericalRangeBucketAggregation("AMT", "AMT", new LinkedHashSet<NumericalRange>(Arrays.asList(
                        new NumericalRange("low", null, null, 100.0, null), new NumericalRange("high", null, 100.0, null, null)))))
                .setPageSize(10)
                .build();

        SearchResponse response = new ElasticSearchRepository(client).search(request);

        // The recorded requests serve as the failure message, so a mismatch shows what was
        // actually sent.
        assertEquals(requests.toString(), 2, response.getHitsPage().getTotalHits());
        Hit first = response.getHitsPage().getHits().get(0);
        assertEquals("1", first.getId());
        assertEquals("ACME", first.getFields().get("MER"));
        BucketAggregation.Result mer = (BucketAggregation.Result) response.getAggregations().get("MER");
        TermsBucketAggregation.Bucket bucket = (TermsBucketAggregation.Bucket) mer.getBuckets().get(0);
        assertEquals("ACME", bucket.getTerm());
        assertEquals(2, bucket.getHitCount());

        BucketAggregation.Result amt = (BucketAggregation.Result) response.getAggregations().get("AMT");
        // Buckets keep the response order, so index 1 of AMT is the high bucket.
        NumericalRangeBucketAggregation.Bucket high = (NumericalRangeBucketAggregation.Bucket) amt.getBuckets().get(1);
        assertEquals("high", high.getRange().getDescription());
        // The from value 100.0 in the response is what getGte returns.
        assertEquals(100.0, high.getRange().getGte().doubleValue(), 0.0);
        assertEquals(1, high.getHitCount());

        // The search request is expected to be the last one recorded.
        String search = requests.get(requests.size() - 1);
        assertTrue(search, search.startsWith("POST /tx-*/_search"));
        // The query string travels URL-encoded in the URI, where the colon becomes %3A.
        assertTrue(search, search.contains("MER%3AACME"));
        assertTrue("the query is the URI's, not a body field the cluster refuses: " + search, !search.contains("queryString"));
        assertTrue(search, search.contains("\"terms\":{\"field\":\"MER\""));
        // The low range serializes its key and to bound with no from, matching its missing lower
        // bound.
        assertTrue(search, search.contains("\"range\":{\"field\":\"AMT\",\"ranges\":[{\"key\":\"low\",\"to\":100.0}"));
    }

    @Test
    public void searchBodyWithATermsQueryBeforeItsAggregationsIsSearched() throws Exception {
        // The JSON carries a query object, a terms aggregation with a nested CITY sub-aggregation
        // and size 5, and a range given as low, high and interval strings.
        SearchPayloadDTO body = new ObjectMapper().readValue("{\"queryString\":\"MER:ACME\",\"query\":{\"terms\":{\"MER\":[\"ACME\"]}},"
                + "\"aggs\":{\"terms\":{\"field\":\"MER\",\"subAggregations\":{\"terms\":{\"field\":\"CITY\"}},\"size\":5},"
                + "\"range\":{\"field\":\"FEE\",\"low\":\"0\",\"high\":\"1\",\"interval\":\"0.1\"}}}", SearchPayloadDTO.class);
        // Only the query string and the aggregations parsed from the body reach the request; the
        // body's query object is not passed on.
        SearchRequest request = new SearchRequest.Builder()
                .setName("tx")
                .setQueryString(body.getQueryString())
                .setTimeOffset(new DateTime(2024, 1, 2, 0, 0, DateTimeZone.UTC))
                .setTimePeriod("P7D")
                .setAggregations(body.getAggregations())
                .setPageSize(10)
                .build();

        new ElasticSearchRepository(client).search(request);

        String search = requests.get(requests.size() - 1);
        // The terms object closes right after field and size, so the nested CITY aggregation is
        // not inside it.
        assertTrue(search, search.contains("\"terms\":{\"field\":\"MER\",\"size\":5}"));
        // The bounds must appear exactly as 0.9 and 1.0. Adding 0.1 ten times in doubles would not
        // give that, since the sum is 0.9999999999999999.
        assertTrue("ten ranges of 0.1 from 0 to 1: " + search, search.contains("\"from\":0.9,\"to\":1.0}]"));
    }
}
