/*
 * Base for handlers that collect one parsed response per target into a shared list and return
 * either that single response or a combined one. Failures are only logged, and cancellation and
 * onDone do nothing, so a target that fails adds nothing to the list.
 */
package com.ralnoro.finserv.common.analysis.http;

import com.ralnoro.finserv.common.analysis.data.api.responses.Response;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AggregateHttpResponseHandler<V extends Response> extends AbstractHttpResponseHandler<V> {

    private static final Logger LOGGER = LogManager.getLogger(AggregateHttpResponseHandler.class);

    protected final List<V> responses = new ArrayList<>();
    /**
     * Returned by getResult when the list holds several responses, or a single null one; nothing
     * in this class assigns it.
     */
    protected V aggregatedResult = null;

    /**
     * Not an override; it is the URI counterpart used by the URI completion paths in
     * AggregateJsonResponseHandler.
     */
    public void onFailure(URI key, Exception t) {
        LOGGER.error(t.getMessage(), t);
    }

    @Override
    public void onFailure(URL key, Exception t) {
        LOGGER.error(t.getMessage(), t);
    }

    @Override
    public void onCancel(URL key) {
    }

    @Override
    public void onDone() {
    }

    @Override
    public V getResult() {

        if (responses == null || responses.isEmpty()) {
            return null;
        }

        // Example: one target answered gives that response; three targets answered gives
        // aggregatedResult; a single null entry also falls through to aggregatedResult.
        if (responses.size() == 1 && responses.get(0) != null) {
            return responses.get(0);
        }

        return aggregatedResult;
    }

    /**
     * Responses arrive on the HTTP client's I/O threads, several at once, so adds are serialized.
     */
    protected synchronized void addResponse(final V response){
        // Writes to the list are serialized; the list is read in getResult only after the client
        // has waited for every callback.
        responses.add(response);
    }
}
