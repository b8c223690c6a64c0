/*
 * Contract for a client that is initialized, fetches URLs into a response handler, then is shut
 * down.
 */
package com.ralnoro.finserv.common.tas;

import java.io.IOException;
import java.net.URL;

public interface IHttpClient {
	
	public void initialize() throws Exception ;

	public <T> T get(AbstractHttpResponseHandler<T> cb, URL... urls)
			throws InterruptedException;

	public void shutdown() throws IOException;

}
