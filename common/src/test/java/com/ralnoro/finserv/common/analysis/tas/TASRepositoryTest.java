/*
 * Runs TASRepository against local HttpServers that answer in JSON. The first test checks that
 * fieldCounts asks the counts path for a named data set and copies count, min and max from
 * termCounts onto the matching FieldType. The second gives one TASClient two comma-separated
 * server URLs, each answering with a different key. It then checks that search merges both answers
 * into one map.
 */
package com.ralnoro.finserv.common.analysis.tas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.sun.net.httpserver.HttpServer;

/**
 * Asks the transaction analysis server for field value counts through the TAS client; a local
 * HTTP server answers at the analysis server's path.
 */
public class TASRepositoryTest {

    private HttpServer server;
    private TASClient client;
    /**
     * Set on the server's dispatch thread and read on the test thread, hence atomic.
     */
    private final AtomicReference<String> asked = new AtomicReference<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.set(exchange.getRequestURI().toString());
            // Every path gets the same termCounts entry for MER_ID: count 17, min 3 as an integer
            // and max 9.5.
            byte[] answer = ("{\"termCounts\":{\"MER_ID\":{\"termName\":\"MER_ID\",\"termCount\":17,"
                    + "\"min\":3,\"max\":9.5}}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        client = new TASClient(new ClientConfig("http://127.0.0.1:" + server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        client.close();
        server.stop(0);
    }

    @Test
    public void fieldCountsFillFieldTypes() {
        // Name and alt name are both MER_ID, so the termCounts key matches whichever of them the
        // repository looks up.
        FieldType merchant = new FieldType(1L, "MER_ID", null);
        merchant.setAltName("MER_ID");
        FieldCountRequest request = new FieldCountRequest();
        request.setName("transactions");
        request.setFieldTypes(Arrays.asList(merchant));

        FieldCountResponse response = new TASRepository(client).fieldCounts(request);

        // The data set name travels as the name query parameter on the counts path.
        assertTrue(asked.get(), asked.get().endsWith("SASFraudTransaction/counts?name=transactions"));
        FieldType counted = response.getFieldTypes().iterator().next();
        assertEquals(17, counted.getCounts());
        // Min arrives as the integer 3 and max as 9.5, so both are read through Number accessors.
        assertEquals(3, counted.getMin().intValue());
        assertEquals(9.5, counted.getMax().doubleValue(), 0.0);
    }

    @Test
    public void searchOnTwoServersMergesCountsThatOnlyOneOfThemSends() throws Exception {
        HttpServer matches = answering("{\"match\":3}");
        HttpServer totals = answering("{\"total\":5}");
        // One ClientConfig lists both servers, separated by a comma.
        TASClient both = new TASClient(new ClientConfig("http://127.0.0.1:" + matches.getAddress().getPort()
                + ",http://127.0.0.1:" + totals.getAddress().getPort()));
        try {
            TASSearchRequest request = new TASSearchRequest.Builder().setName("transactions").build();

            // getResult is a raw HashMap, so values come out as Object and are cast to Number.
            HashMap merged = new TASRepository(both).search(request).getResult();

            assertEquals(3, ((Number) merged.get("match")).intValue());
            assertEquals(5, ((Number) merged.get("total")).intValue());
        } finally {
            // The extra client and servers are stopped in finally, since tearDown only handles the
            // ones made in setUp.
            both.close();
            matches.stop(0);
            totals.stop(0);
        }
    }

    /**
     * Starts a server on a free port that answers every path with the given JSON; the caller must
     * stop it.
     */
    private static HttpServer answering(String json) throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] answer = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        other.start();
        return other;
    }
}
