/*
 * Defines the callbacks a client calls for each target as its response completes, fails or is
 * cancelled. The client then calls onDone once every target has finished, and getResult returns
 * the combined response of type V.
 */
package com.ralnoro.finserv.common.analysis.http;

import com.ralnoro.finserv.common.analysis.data.api.responses.Response;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;

public abstract class AbstractHttpResponseHandler<V extends Response> {

    public abstract void onComplete(URL key, InputStream chunk);

    /**
     * URI overload; NioHttpClient itself calls only the URL callbacks.
     */
    public abstract void onComplete(URI key, InputStream chunk);

    public abstract void onFailure(URL key, Exception t);

    public abstract void onCancel(URL key);

    public abstract void onDone();

    public abstract V getResult();
}
