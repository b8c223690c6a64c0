/*
 * Sends one request per URL through an Apache HttpCore NIO reactor, blocks until every URL has
 * answered, failed or been cancelled, then returns the handler's result. The constructor copies
 * the timeouts, buffer size, user agent and credentials from the config. initialize builds the
 * processor, the connection pool and a background thread that drives the reactor, and requests use
 * all three. Responses reach the handler on the reactor's I/O threads, while a latch sized to the
 * URL count holds the calling thread. shutdown stops the reactor and clears it so that initialize
 * can build a new one.
 */
package com.ralnoro.finserv.common.analysis.http;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.RequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.nio.DefaultHttpClientIODispatch;
import org.apache.http.impl.nio.pool.BasicNIOConnFactory;
import org.apache.http.impl.nio.pool.BasicNIOConnPool;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestExecutor;
import org.apache.http.nio.protocol.HttpAsyncRequester;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.ssl.SSLSetupHandler;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class NioHttpClient {

	private static final Logger trace = LogManager.getLogger(NioHttpClient.class);
	
    /**
     * Null until initialize and again after shutdown; initialize uses it as its already-started
     * flag.
     */
    private ConnectingIOReactor ioReactor;
    /**
     * The same instance is handed to the dispatch, the pool and every requester.
     */
    private HttpParams params = new SyncBasicHttpParams();
	private HttpProcessor httpProc;
	private IOEventDispatch ioEventDispatch;
	private BasicNIOConnPool pool;
	/**
	 * Requests carry a Basic Authorization header only while both user and password are non-null;
	 * the setters affect requests built afterwards.
	 */
	private String user;
	private String password;
		
	/**
	 * Only fills the params and credentials; no threads or connections exist until initialize.
	 */
	public NioHttpClient(ClientConfig config) {
		   params
	        .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, config.getSocketTimeout())
	        .setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,  config.getConnectionTimeout())
	        .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, config.getSocketBufferSize())
	        .setParameter(CoreProtocolPNames.USER_AGENT, config.getUserAgent());
	    user = config.getUser();
	    password = config.getPassword();
	}
   
    /**
     * Returns the live parameter object, not a copy.
     */
    public HttpParams getHttpParams() {
    	return params;
    }
    
    public void initialize() throws Exception {
    	// Repeated calls do nothing while a reactor exists, so the pool and thread are built once
    	// per initialize and shutdown cycle.
    	if(ioReactor == null){
   		 	// These interceptors add the Content-Length or chunking, Host, Connection, User-Agent
   		 	// and Expect headers to each outgoing request.
   		 	httpProc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] {
   				 new RequestContent(),
   				 new RequestTargetHost(),
   				 new RequestConnControl(),
   				 new RequestUserAgent(),
   				 new RequestExpectContinue()});
	
    		ioReactor = new DefaultConnectingIOReactor();
    		
    		HttpAsyncRequestExecutor protocolHandler = new HttpAsyncRequestExecutor();
    		
    		ioEventDispatch = new DefaultHttpClientIODispatch(protocolHandler, params);
    		
    		SSLContext sslCtx = null;
    		SSLSetupHandler sslHandler = null;
    		
    		new BasicNIOConnFactory(sslCtx, sslHandler, params);
    		
    		pool = new BasicNIOConnPool(ioReactor, params);
    		// At most two connections in total and per host, so with five URLs two requests are in
    		// flight while the other three wait for a pooled connection.
    		pool.setDefaultMaxPerRoute(2);
    		pool.setMaxTotal(2);
    		
    		// execute blocks until the reactor shuts down, so it runs on its own thread and
    		// initialize returns at once. An interrupt is logged as a warning and other I/O errors
    		// as errors, after which the thread ends.
    		Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        ioReactor.execute(ioEventDispatch);
                    } catch (InterruptedIOException e) {
                    	trace.warn(e.getLocalizedMessage(), e);
                    } catch (IOException e) {
                    	trace.error(e.getLocalizedMessage(), e);
                    }
                }
            });
   	        // Start the client thread
   	        t.start();
    	}
	}
    
    /**
     * Sends the writer's JSON as the body to every URL and blocks until all of them have finished;
     * expects initialize to have run.
     */
    public <X extends Request, Y extends Response> Y post(RequestJsonWriter<X> writer, AggregateJsonResponseHandler<Y> cb, URL... urls) throws InterruptedException {
    	return executeSync(HttpMethod.POST.name(), writer, cb, urls);
    }
    
    /**
     * Same as post but with no body, so each request is a plain BasicHttpRequest.
     */
    public <X extends Request, Y extends Response> Y get(AggregateJsonResponseHandler<Y> cb, URL... urls) throws InterruptedException {
    	return executeSync(HttpMethod.GET.name(), null, cb, urls);
    }
	
	/**
	 * The request line comes from url.getFile(), which is path plus query, for example
	 * /idx/_search?size=10; host, port and scheme go into the HttpHost instead.
	 */
	private <X extends Request> HttpRequest getHttpRequest(String method, URL url, RequestJsonWriter<X> writer) {
		
		HttpRequest request = null;
		
		if(writer == null) {
			request = new BasicHttpRequest(method, url.getFile());
		} else { 
			 // The same writer object becomes the entity of every URL's request.
			 BasicHttpEntityEnclosingRequest r 
			 	= new BasicHttpEntityEnclosingRequest(method, url.getFile());
			 r.setEntity(writer);
		     request = r;  
		     // The length limit counts bytes in the platform default charset and applies only when
		     // there is a body; GET requests always keep the full URI.
		     if(url.getFile().getBytes().length > 4096) {
		    	 // For very long URIs, drop the query string from the request path and keep the entity and headers.
		    	 int firstQuestionMark = url.getFile().indexOf('?');
		    	 BasicHttpEntityEnclosingRequest r2 
			     	= new BasicHttpEntityEnclosingRequest(r.getRequestLine().getMethod(), url.getFile().substring(0, firstQuestionMark));
			     r2.setEntity(r.getEntity());
			     r2.setHeaders(r.getAllHeaders());
			     request = r2;
		     }
		} 
	    	  
	    // Added after any rebuild above, so the shortened request also carries Accept and
	    // Authorization.
	    request.addHeader("Accept", MediaType.APPLICATION_JSON_UTF8_VALUE);
	    if(user != null && password != null) {
	    	// Basic scheme: user u and password p give "u:p", which encodes to dTpw.
	    	String encoding = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		    request.addHeader("Authorization", "Basic " + encoding);
	    }
	    return request;
	}

	/**
	 * Returns only after the latch has been counted down once per URL; with zero URLs the latch
	 * starts at zero and the handler's result comes back at once.
	 */
	private <X extends Request, Y extends Response> Y executeSync(String method, RequestJsonWriter<X> writer, AbstractHttpResponseHandler<Y> cb, URL... urls) throws InterruptedException {
		long start = System.currentTimeMillis();
		
		// The HttpAsyncRequester provides a higher level interface for executing requests
		HttpAsyncRequester requester = new HttpAsyncRequester(httpProc, new DefaultConnectionReuseStrategy(), params);
		
		// Every callback path counts down in a finally block, so an exception thrown by the
		// handler cannot leave await stuck.
		final CountDownLatch latch = new CountDownLatch(urls.length);
		
		for (final URL url: urls) {
            HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
            HttpRequest request = getHttpRequest(method, url, writer);
            // execute returns at once and the response arrives later on a reactor thread, so
            // requests for all URLs are queued before the wait begins.
            requester.execute(
            	new BasicAsyncRequestProducer(target, request),
                new BasicAsyncResponseConsumer(),
                pool,
                new BasicHttpContext(),
                // Handle HTTP response from a callback
                new FutureCallback<HttpResponse>() {

                    // A missing entity or stream goes to onFailure and onComplete is skipped; the
                    // logged time is measured from the start of the whole call, not of this
                    // request.
                    public void completed(final HttpResponse response) {
                        try {
                            HttpEntity entity = response.getEntity();
                            if (entity == null) {
                                // the latch is counted down once in finally
                                cb.onFailure(url, new IllegalArgumentException(" entity is null"));
                            }
                            InputStream inputStream = null;
                            if (entity != null) {
                                inputStream = entity.getContent();
                            }
                            if (inputStream == null) {
                                cb.onFailure(url, new IllegalArgumentException(" stream is null"));
                            }
                            long stopCB = System.currentTimeMillis();
                            if (trace.isDebugEnabled()) {
                                trace.debug("Callback request took:" + (stopCB - start)
                                        + Thread.currentThread().getName() + " " + url + " " + response.getStatusLine());
                            }
                           
                            if (inputStream != null) {
                                cb.onComplete(url, inputStream);
                            }
                        } catch (Exception e) {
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
                });
		
	}
		// If the caller is interrupted here, InterruptedException is thrown and both onDone and
		// getResult are skipped.
		latch.await();
		cb.onDone();
		long end = System.currentTimeMillis();
		// Read after onDone, so the handler can finish its work there before the result is taken.
		Y result = cb.getResult();
		trace.info("request took:" + (end - start));
		return result;
	}
	
	/**
	 * Clearing the field lets a later initialize build a new reactor, pool and thread.
	 */
	public void shutdown() throws IOException {
		if(ioReactor != null) {
			ioReactor.shutdown();
			ioReactor = null;
		}
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
