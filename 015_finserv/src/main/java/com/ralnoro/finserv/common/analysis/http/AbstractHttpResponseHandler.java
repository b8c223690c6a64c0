/*
 * Callback contract for HTTP responses: complete, fail or cancel once per URL, then one onDone
 * call, then getResult to read the typed response.
 */
package com.ralnoro.finserv.common.analysis.http;

import com.ralnoro.finserv.common.analysis.data.api.responses.Response;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;

public abstract class AbstractHttpResponseHandler<V extends Response>{
	public abstract void onComplete(URL url, InputStream inputStream);
	public abstract void onComplete(URI uri, InputStream inputStream);
	public abstract void onFailure(URL client, Exception e);
	public abstract void onCancel(URL client);
	public abstract void onDone();
	public abstract V getResult();
}
