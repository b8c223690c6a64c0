/*
 * Parses each completed response body as JSON with the supplied ResponseJsonParser and adds the
 * result to the inherited response list. Parse and I/O errors go to onFailure, so one bad body
 * does not stop the other targets from being collected. The Aggregator is only held and exposed
 * through getAggregator; nothing in this class applies it or sets aggregatedResult.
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

public class AggregateJsonResponseHandler<V extends Response> extends AggregateHttpResponseHandler<V> {

    private static final Logger logger = LogManager.getLogger(AggregateJsonResponseHandler.class);

    private final ResponseJsonParser<V> parser;
    private final Aggregator aggregator;

    public AggregateJsonResponseHandler(final ResponseJsonParser<V> parser) {
        this.parser = parser;
        this.aggregator = new Aggregator();
    }

    public AggregateJsonResponseHandler(final ResponseJsonParser<V> parser, final Aggregator aggregator) {
        this.parser = parser;
        this.aggregator = aggregator;
    }


    /**
     * Hands an already obtained body object straight to parser.parse, with no JSON stream step,
     * and returns this so calls can be chained.
     */
    public AggregateJsonResponseHandler onComplete(URI key, Object t) {

        V response = null;

        try {
            response = parser.parse(t);
            super.addResponse(response);
        } catch (IOException e) {
            onFailure(key, e);
        }
        return this;
    }

    @Override
    public void onComplete(URL key, InputStream chunk) {
        try {
            // The Object cast selects the private overload below; without it this call would
            // resolve back to this same method.
            onComplete((Object) key, chunk);
        } catch (IOException e) {
            onFailure(key, e);
        }
    }

    @Override
    public void onComplete(URI key, InputStream chunk) {
        try {
            // Same cast trick for URI keys; errors are reported through the URI failure overload.
            onComplete((Object) key, chunk);
        } catch (IOException e) {
            onFailure(key, e);
        }
    }

    private void onComplete(Object key, InputStream chunk) throws IOException {
        // At trace level the body is read fully so it can be logged, then replaced with an
        // in-memory copy, because the original stream can be read only once.
        if (logger.isTraceEnabled()) {
            logger.trace(System.lineSeparator() + key);
            String data = IOUtils.toString(chunk);
            logger.trace(data);
            chunk = new ByteArrayInputStream(data.getBytes());
        }
        V response = null;
        // try-with-resources closes the JSON parser; nextToken moves onto the first token before
        // the response parser reads it.
        try (JsonParser jsonParser = JsonUtils.createJsonParser(chunk)) {
            jsonParser.nextToken();
            response = parser.parse(jsonParser);
        }
        // Reached only when parsing succeeded; an exception skips the add and is reported by the
        // public onComplete that called this method.
        super.addResponse(response);
    }

    /**
     * Returns the aggregator given to the constructor, or the new Aggregator created by the
     * one-argument constructor.
     */
    protected Aggregator getAggregator() {
        return aggregator;
    }
}
