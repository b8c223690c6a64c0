/*
 * Sends HTTP GET requests with Apache HttpCore NIO, without holding a thread per connection, and
 * reports each response to an AbstractHttpResponseHandler. The constructor fixes the timeouts,
 * buffer size and user agent, and builds a Basic Authorization value from the ClientConfig.
 * initialize then builds the request interceptor chain, the connecting IO reactor with its event
 * dispatch, and a connection pool, and starts a thread that runs the reactor. get must come after
 * initialize, because it uses the chain and the pool set there. Each get sends all of its URLs at
 * once, waits on a latch until every callback has fired, then calls onDone. shutdown stops the
 * reactor, which ends the reactor thread.
 */
package com.ralnoro.finserv.common.tas.niohc;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.tas.AbstractHttpResponseHandler;
import com.ralnoro.finserv.common.tas.IHttpClient;
import com.ralnoro.util.BASE64;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.nio.DefaultHttpClientIODispatch;
import org.apache.http.impl.nio.pool.BasicNIOConnPool;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestExecutor;
import org.apache.http.nio.protocol.HttpAsyncRequester;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpMethod;

/** A simple Apache http client using NIO. This client is able to do simple get(s) using a callback function to deal with http responses.
 * 
 *
 */
public class NioHttpClient implements IHttpClient {
	
	private static final Logger trace = Logger.getLogger(NioHttpClient.class);

	private ConnectingIOReactor ioReactor;
	private HttpParams params;
	private HttpProcessor httpProc;
	private IOEventDispatch ioEventDispatch;
	private BasicNIOConnPool pool;
	/**
	 * Kept from the config at construction; only authValue is sent with requests.
	 */
	private final String user;
	private final String password;
	/**
	 * Complete Authorization header value attached to every request.
	 */
	private final String authValue;
	
	
	public NioHttpClient(ClientConfig config) {
		this.params = 
				new SyncBasicHttpParams().
				setIntParameter(CoreConnectionPNames.SO_TIMEOUT, config.getSocketTimeout()).
				setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, config.getConnectionTimeout()).
				setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, config.getSocketBufferSize()).
				setParameter(CoreProtocolPNames.USER_AGENT, config.getUserAgent());
		this.user = config.getUser();
		this.password = config.getPassword();
		StringBuilder authValue = new StringBuilder();
		// Missing credentials only log a warning; the header is still built from the string forms
		// of both values.
		if(user==null || password==null) {
			trace.warn("User and/or Password for TAS is missing");
		}
		// Basic scheme: the base64 of user, a colon and password. getBytes uses the platform
		// default charset, so the encoding of non-ASCII credentials depends on that charset.
		authValue.append("Basic ").append(BASE64.encode((user+":"+password).getBytes())); 
		this.authValue = authValue.toString();
	}
	
	public HttpParams getHttpParams() {
		return this.params;
	}
	
	
	/**
	 * Builds the protocol stack once. A second call returns at once while the reactor is set, but
	 * after shutdown has cleared it, a call builds everything anew.
	 */
	public void initialize() throws Exception {
		if(this.ioReactor != null) return;
		// Create HTTP protocol processing chain
	        this.httpProc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] {
	                // Request headers
	                new RequestContent(),
	                new RequestTargetHost(),
	                new RequestConnControl(),
	                new RequestUserAgent(),
	                new RequestExpectContinue()
	        });


	        this.ioReactor = new DefaultConnectingIOReactor();
	        HttpAsyncRequestExecutor protocolHandler = new HttpAsyncRequestExecutor();
	        this.ioEventDispatch = new DefaultHttpClientIODispatch(protocolHandler, this.params);

	        // Caps connections at two per route and two in total. With five URLs, at most two
	        // requests are in flight and the rest wait for a connection to be released.
	        this.pool = new BasicNIOConnPool(this.ioReactor, this.params);
	        pool.setDefaultMaxPerRoute(2);
	        pool.setMaxTotal(2);

	        // A thread to start the IOReactor
	        Thread t = new Thread(new Runnable() {
	            public void run() {
	                try {
	                	// Blocks while dispatching IO events until the reactor is shut down; it
	                	// runs on its own thread so that initialize can return.
	                	ioReactor.execute(ioEventDispatch);
	                } catch (InterruptedIOException ex) {
	                	// An interrupted IO ends the loop with a warning and any other IO error is
	                	// logged as an error; in both cases the thread ends and the pool gets no
	                	// further IO events.
	                	trace.warn(ex.getLocalizedMessage(), ex); 
	                } catch (IOException e) {
	                	trace.error(e.getLocalizedMessage(), e); 
	                }
	            }
	        });
	        t.start();
	}
	
	/**
	 * Public entry point; it always sends GET.
	 */
	public <T> T get(AbstractHttpResponseHandler<T> cb, URL ... urls) throws InterruptedException {
		return get(HttpMethod.GET.name(), cb, urls);
	}
	
	/**
	 * Each URL becomes one request to its own host, port and scheme, leased from the shared pool.
	 * The latch starts at the number of URLs, and each of the three callback paths counts it down
	 * exactly once in a finally block, so await returns only after every response, failure or
	 * cancellation, even when the handler throws. With no URLs the latch starts at zero and onDone
	 * runs at once. The return value is null; results stay in cb.
	 */
	private <T> T get(String method, AbstractHttpResponseHandler<T> cb, URL ... urls) throws InterruptedException {
		
		 // A new requester is made on each call; it shares the processor, params and pool set up
		 // by initialize.
		 HttpAsyncRequester requester = new HttpAsyncRequester(this.httpProc, new DefaultConnectionReuseStrategy(), this.params) ;
		 final CountDownLatch latch = new CountDownLatch(urls.length);
		 for(final URL url:urls) {
			 
			 final HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
			 // getFile keeps both path and query, so /facets?q=x becomes the request target.
			 final BasicHttpRequest request = new BasicHttpRequest(method, url.getFile()); //may require URI. but works that though
			 request.addHeader("Authorization", this.authValue);
			 requester.execute(
			            new BasicAsyncRequestProducer(target, request),
			            new BasicAsyncResponseConsumer(),
			            this.pool,
			            new BasicHttpContext(),
			            // Handle HTTP response from a callback
			            new FutureCallback<HttpResponse>() {

			                public void completed(final HttpResponse response) {
			                	byte[] content = null;
								try {
									// A response without an entity passes null content to handle.
									if (response.getEntity() != null) {
										content = EntityUtils.toByteArray(response.getEntity());
									}
			                     	cb.handle(url, content);
								} catch (IOException e) {
									// the latch is released once in finally
									cb.onFailure(url, e);
								} finally {
									latch.countDown();
								}
			                }

			                public void failed(final Exception ex) {
			                    try {
			                        cb.onFailure(url, ex);
			                    } finally {
			                        latch.countDown();
			                    }
			                }

			                public void cancelled() {
			                    try {
			                        cb.onCancel(url);
			                    } finally {
			                        latch.countDown();
			                    }
			                }

				}
			 );
		 }
		
	     // Blocks the calling thread; an interrupt here throws before onDone is called.
	     latch.await();
	     cb.onDone();
		 
		return null;
		
	}


	public <T> T post(URL url, T payload, Class<T> type) {
		return null;
	}
	

	@Override
	public void shutdown() throws IOException {
		 // Clearing the reference lets initialize rebuild the stack and makes a repeated shutdown
		 // do nothing.
		 if(this.ioReactor != null) {
			 this.ioReactor.shutdown();
			 this.ioReactor = null; 
		 }	
	}
	
	/**
	 * Manual check against a local server: prints each result or failure, then shuts down.
	 */
	public static void main(String[] args) throws Exception {
		NioHttpClient client = new NioHttpClient(new ClientConfig());
		client.initialize();
		AbstractHttpResponseHandler<String> handler = new AbstractHttpResponseHandler<String>(String.class) {
			 public void onComplete(URL url, String result) {
				System.out.println("CB:" + url + " "  + result);
			 }
			 public void onFailure(URL url, Exception e) {
				 System.out.println("failed CB:" + url);
			 }
			 public void onCancel(URL url) {}
			 public void onDone() {}
		};
		//http://localhost:9090/facets?q=<solr queries>&fields=<solr facet.query argument>[&name=<optional group name>]
		URL urls = new URL("http://localhost:9090/facets?q=NEW YORK&fields=UCM_POS&name=2");
		client.get(handler,urls);
		client.shutdown();
	}
}
