/*
 * Contract for the HTTP transport: initialize before use, fan GET requests out to a handler, then
 * shutdown.
 */
package com.ralnoro.finserv.common.tas;

import java.io.IOException;
import java.net.URL;

public interface IHttpClient {

	public abstract void initialize() throws Exception;

	public abstract <T> T get(AbstractHttpResponseHandler<T> cb, URL... urls) throws InterruptedException;

	public abstract <T> T post(URL url, T body, Class<T> returnedResultType);

	public abstract void shutdown() throws IOException;

}
