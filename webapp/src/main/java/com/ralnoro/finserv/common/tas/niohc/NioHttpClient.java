/*
 * Sends GET requests to several URLs at once over Apache HttpCore's non-blocking I/O and reports
 * each outcome to an AbstractHttpResponseHandler. The constructor fixes timeouts, buffer size,
 * user agent and a Basic Authorization header. initialize must run before get, because it builds
 * the processor chain, the connection pool and the reactor, and starts the reactor on its own
 * thread. get issues one request per URL, lets the reactor's callbacks feed the handler, and
 * blocks on a latch until each URL has completed, failed or been cancelled, then calls onDone.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;

public class NioHttpClient implements IHttpClient {
    
    private static final Logger trace = LogManager.getLogger(NioHttpClient.class);
    private ConnectingIOReactor ioReactor;
    private HttpParams params = new SyncBasicHttpParams();
    private HttpProcessor httpProc;
    private IOEventDispatch ioEventDispatch;
    private BasicNIOConnPool pool;
        

    
    private final String user;
	private final String password;
	/**
	 * Built once here, so later changes to the config's user or password are not seen by this
	 * client.
	 */
	private final String authValue;
    
    public NioHttpClient(ClientConfig configSpecs) {               
    	 // Connection and protocol parameters
        this.params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, configSpecs.getSocketTimeout())
            .setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, configSpecs.getConnectionTimeout())
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, configSpecs.getSocketBufferSize())                                    
            .setParameter(CoreProtocolPNames.USER_AGENT, configSpecs.getUserAgent());

        user = configSpecs.getUser();
        password = configSpecs.getPassword();        
        StringBuilder authValue = new StringBuilder();
        // Missing credentials only log a warning; the header is still built, and a null part is
        // written as the text null.
        if (user == null || password == null) {
        	trace.warn("User and/or Password for TAS is missing");
        }
        authValue.append("Basic ");
        // getBytes uses the platform default charset, so non-ASCII credentials can encode
        // differently on hosts with different defaults.
        authValue.append(BASE64.encode((user + ":" + password).getBytes()));  
        this.authValue = authValue.toString();
    }

    public HttpParams getHttpParams() {
        return params;
    }

    @Override
	public void initialize() throws Exception {
        // While a reactor exists a second call does nothing. After shutdown resets the field, the
        // whole chain is rebuilt.
        if (ioReactor == null) {
	        // Create HTTP protocol processing chain
	        httpProc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] {
	                new RequestContent(),
	                new RequestTargetHost(),
	                new RequestConnControl(),
	                new RequestUserAgent(),
	                new RequestExpectContinue()
	        });
	                
            ioReactor = new DefaultConnectingIOReactor();                        
            HttpAsyncRequestExecutor protocolHandler = new HttpAsyncRequestExecutor();
            ioEventDispatch = new DefaultHttpClientIODispatch(protocolHandler, params);            
            pool = new BasicNIOConnPool(ioReactor, params);
            // At most two connections are leased at a time, in total and per host. With more URLs,
            // the extra requests wait in the pool for a free connection.
            pool.setDefaultMaxPerRoute(2);
            pool.setMaxTotal(2);
                
            // Run the client-side I/O reactor in its own thread
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// execute blocks this thread until the reactor is shut down. An
						// interrupted I/O is logged as a warning and any other I/O failure as an
						// error, and either way the thread ends.
						ioReactor.execute(ioEventDispatch);
					} catch (InterruptedIOException ex) {
						trace.warn(ex.getLocalizedMessage(), ex);
					} catch (IOException e) {
						trace.error(e.getLocalizedMessage(), e);
					}
				}
			});
			t.start();
        }   		
    }

    @Override
	public <T> T get(final AbstractHttpResponseHandler<T> cb, URL... urls) throws InterruptedException  {
        return get(HttpMethod.GET.name(), cb, urls);
    }
    
    private <T> T get(String method, final AbstractHttpResponseHandler<T> cb, URL...urls) throws InterruptedException {        	    
    	// A new requester is created per call, but all calls share the one pool, params and
    	// processor chain set up by initialize.
    	HttpAsyncRequester requester = new HttpAsyncRequester(httpProc, new DefaultConnectionReuseStrategy(), params);        
        // One count per URL. With no URLs the latch starts at zero, await returns at once and
        // onDone is still called.
        final CountDownLatch latch = new CountDownLatch(urls.length);
        for (final URL url : urls) {

            // A URL without an explicit port gives -1, which HttpHost takes as the scheme's
            // default port.
            HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());           
            // getFile keeps the query string, so /search?q=x is sent as the request target, not
            // just /search.
            BasicHttpRequest request = new BasicHttpRequest(method, url.getFile());
            request.addHeader("Authorization", this.authValue);
            requester.execute(new BasicAsyncRequestProducer(target, request),
                    new BasicAsyncResponseConsumer(),
                    pool,
                    new BasicHttpContext(),
                    new FutureCallback<HttpResponse>() {
                        // Runs on a reactor thread, not the caller's; the caller is meanwhile
                        // parked in latch.await.
                        public void completed(final HttpResponse response) {
                            // Stays null when the response has no entity, and handle then calls no
                            // handler method.
                            byte[] content = null;
                            try {
                                // the latch is counted down exactly once per URL in the finally block
                                if (response.getEntity() != null) {
                                    content = EntityUtils.toByteArray(response.getEntity());
                                }
                                cb.handle(url, content);
                            } catch (IOException e) {
                                // Only a failure to read the body lands here, because handle
                                // already turns its own decoding and callback exceptions into
                                // onFailure.
                                cb.onFailure(url, e);
                                return;     
                            }finally {
                                latch.countDown();
                            }                            
                        }
                        public void failed(final Exception ex) {
                            // The latch is released after the callback, so onDone runs only once
                            // this onFailure or onCancel call has finished.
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
                    });
        }
        // Blocks with no time limit until every URL has counted down. An interrupt here propagates
        // and skips onDone.
        latch.await();
        cb.onDone();
		// Always null; the caller receives results only through the handler callbacks.
		return null;
    }    
    
	public <T> T post(final URL url, final T payload, final Class<T> type) {
    	return null;
    }      
    
    @Override
	public void shutdown() throws IOException {
    	// Setting the field to null lets a later initialize build a fresh reactor, pool and
    	// dispatch.
    	if (ioReactor != null) {
    		ioReactor.shutdown();
    		ioReactor = null;
    	}        
    }  
    
    /**
     * Manual driver: sends one GET to a local service with a handler that prints the URL and body,
     * or a failure line, then shuts down.
     */
    public static void main(String[] args) throws Exception {
    	 NioHttpClient client = new NioHttpClient(new ClientConfig());
    	 client.initialize();
    	 
    	 AbstractHttpResponseHandler<String> handler = new AbstractHttpResponseHandler<String>(String.class) {

			@Override
			public void onComplete(URL url, String obj) {
				System.out.println("CB:" + url + " " + obj);
			}

			@Override
			public void onFailure(URL url, Exception _e) {
				System.out.println("failed CB:" + url);
			}

			@Override
			public void onCancel(URL url) {
				
			}

			@Override
			public void onDone() {
				
			}
    		 
    	 };
    	 URL urls = new URL("http://localhost:9090/facets?q=NEW YORK&fields=UCM_POS&name=2");
    	 
		client.get(handler, urls);
    	 client.shutdown();    	 
    }
}
