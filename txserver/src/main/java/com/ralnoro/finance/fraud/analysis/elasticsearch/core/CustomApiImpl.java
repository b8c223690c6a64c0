/*
 * Sends raw GET and POST requests to a URL through the low-level REST client taken from the shared
 * client, and hands the response body to a caller-supplied handler. get and post both go through
 * executeSync, which performs the call, passes the response to handleResponseBody and logs the
 * elapsed time; handleResponseBody feeds the stream to the handler and returns whatever the
 * handler built.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.RequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.springframework.util.Assert;

public class CustomApiImpl implements CustomApi {

    private static final Logger log = LogManager.getLogger(CustomApiImpl.class);
    private final RestClient client;


    public CustomApiImpl(RestClients.ElasticsearchRestClient client) {
        Assert.notNull(client, "Client must not be null");
        this.client = client.lowLevelRest();
    }


    @Override
    public <X extends Request, Y extends Response> Y get(AggregateJsonResponseHandler<Y> cb, String url) throws IOException
    {
       return executeSync("GET", null, cb, url);
    }

    @Override
    public <X extends Request, Y extends Response> Y post(RequestJsonWriter<X> writer, AggregateJsonResponseHandler<Y> cb, String url) throws IOException
    {
        return executeSync("POST",writer,cb,url);
    }

    private <X extends Request, Y extends Response> Y executeSync(String method,RequestJsonWriter<X> writer, AggregateJsonResponseHandler<Y> cb, String url) throws IOException
    {
        Y ret = null;
        org.elasticsearch.client.Request request = new org.elasticsearch.client.Request(method, url);
        request.setOptions(getRequestOptions());
        if(writer != null) {
            // The writer itself is the HTTP entity, so its content becomes the POST body; get
            // passes null and sends no body.
            request.setEntity(writer);
        }
        long start = System.currentTimeMillis();

        org.elasticsearch.client.Response response = null;
        try {
            response = client.performRequest(request);
            ret = handleResponseBody(response, cb, url, start);

        }
        catch (IOException e)
        {
            // Transport errors, and error status codes the low-level client raises as
            // ResponseException, are logged and rethrown, so no result is returned.
            log.error(e.getLocalizedMessage(),e);
            throw e;
        }
        finally {
            long stopCB = System.currentTimeMillis();
            // "UNK" is logged when the call threw before any response arrived.
            String statusLine = response != null ? response.getStatusLine().toString() : "UNK";
            if(log.isDebugEnabled())
                log.debug("Callback request took:" + (stopCB - start) + Thread.currentThread().getName() + " " + url + " " + statusLine);
        }
        return ret;
    }

    private <Y extends Response> Y handleResponseBody(org.elasticsearch.client.Response response, AggregateJsonResponseHandler<Y> cb, String uriStr, long start)
    {
        // URI.create throws IllegalArgumentException for a string that is not a valid URI, after
        // the request has already been sent.
        URI uri = URI.create(uriStr);
        HttpEntity entity = response.getEntity();
        if(entity == null)
        {
            // A null entity also leaves the stream null, so the handler then gets onFailure a
            // second time.
            cb.onFailure(uri,new IllegalArgumentException("entity is null"));
        }

        InputStream stream  = null;
        try {
            if(entity != null)
            {
                stream = entity.getContent();
            }

            if(stream == null)
            {
                cb.onFailure(uri,new IllegalArgumentException("stream is null"));
            }
        } catch (IOException e) {
            // A read error from getContent is only logged; onDone and getResult still run, so the
            // caller gets whatever result the handler holds.
            log.error(e.getLocalizedMessage(),e);
        }
        finally {
           if(stream != null)
           {
               cb.onComplete(uri,stream);
           }
        }
        // Reached on every path, after onFailure or onComplete.
        cb.onDone();
        return cb.getResult();
    }

    private final RequestOptions getRequestOptions()
    {
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        builder.addHeader("Accept","application/json;charset=UTF-8");
        // Caps the buffered response at 100 * 0x100000 = 104,857,600 bytes (100 MiB); larger
        // responses are rejected instead of read into memory.
        builder.setHttpAsyncResponseConsumerFactory(new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(100 * 0x100000));
        return builder.build();
    }
}
