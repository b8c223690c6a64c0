/*
 * Sends HTTP requests through Apache HttpCore's non-blocking I/O and blocks the caller until every
 * response for a batch of URLs has been handled. The constructor puts the timeouts, buffer size
 * and user agent into one shared params object. initialize builds what get needs: the request
 * interceptor chain, a connecting I/O reactor running on its own thread, and a pool of at most two
 * connections. get sends one request per URL through that pool, passes each body, failure or
 * cancellation to the caller's handler, and calls onDone once all have finished. shutdown stops
 * the reactor and clears it, so a later initialize rebuilds everything.
 */
package com.ralnoro.finserv.common.tas.niohc;

import com.ralnoro.finserv.common.tas.AbstractHttpResponseHandler;
import com.ralnoro.finserv.common.tas.IHttpClient;
import com.ralnoro.finserv.common.tas.TASClientConfig;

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

public class NioHttpClient implements IHttpClient {

	private final static Logger trace = Logger.getLogger(NioHttpClient.class);

	private ConnectingIOReactor ioReactor;
	/**
	 * The I/O dispatch, the pool and every requester created in get all share this one instance,
	 * and getHttpParams returns the same object rather than a copy.
	 */
	private HttpParams params = new SyncBasicHttpParams();
	private HttpProcessor httpProc;
	private IOEventDispatch ioEventDispatch;
	private BasicNIOConnPool pool;

	/**
	 * Only records settings; no thread, reactor or connection exists until initialize is called.
	 */
	public NioHttpClient(TASClientConfig config) {
		this.params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				config.getSocketTimeout())
				.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
						config.getConnectionTimeout())
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
						config.getSocketBufferSize())
				.setParameter(CoreProtocolPNames.USER_AGENT,
						config.getUserAgent());
	};

	public HttpParams getHttpParams() {
		return params;
	}

	@Override
	public void initialize() throws Exception {
		// The null check makes repeated calls do nothing while a reactor exists; shutdown clears
		// the field so this block can run again.
		if (this.ioReactor == null) {
			// These interceptors add the Content-Length or Transfer-Encoding, Host, Connection,
			// User-Agent and Expect headers to each outgoing request; User-Agent comes from the
			// params set in the constructor.
			this.httpProc = new ImmutableHttpProcessor(
					new HttpRequestInterceptor[] { new RequestContent(),
							new RequestTargetHost(), new RequestConnControl(),
							new RequestUserAgent(),
							new RequestExpectContinue() });

			this.ioReactor = new DefaultConnectingIOReactor();

			HttpAsyncRequestExecutor protocolHandler = new HttpAsyncRequestExecutor();
			this.ioEventDispatch = new DefaultHttpClientIODispatch(
					protocolHandler, params);

			// The per-route and total limits are both 2, so five URLs to one host run at most two
			// at a time while the rest wait for a leased connection to be released.
			this.pool = new BasicNIOConnPool(this.ioReactor, this.params);
			this.pool.setDefaultMaxPerRoute(2);

			pool.setMaxTotal(2);

			// execute blocks for the reactor's whole lifetime, so it needs its own thread, and it
			// returns after shutdown; an interrupt is logged only as a warning, other I/O errors
			// as errors.
			Thread t = new Thread(new Runnable() {

				public void run() {
					try {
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
	public <T> T get(final AbstractHttpResponseHandler<T> cb,
			final URL... urls) throws InterruptedException {

		return get(HttpMethod.GET.name(), cb, urls);

	}

	/**
	 * Every request is started before waiting, and the latch is sized to the URL count. Each of
	 * the three callback paths counts down once in a finally block, so await returns only after
	 * every request has completed, failed or been cancelled, even when the handler throws. With no
	 * URLs the latch starts at zero and onDone runs at once. initialize must have run first,
	 * because httpProc and pool are set only there.
	 */
	private <T> T get(String method, final AbstractHttpResponseHandler<T> cb,
			final URL... urls) throws InterruptedException {

		HttpAsyncRequester requester = new HttpAsyncRequester(this.httpProc,
				new DefaultConnectionReuseStrategy(), this.params);

		final CountDownLatch latch = new CountDownLatch(urls.length);

		for (final URL url : urls) {

			// URL.getPort returns -1 when the URL names no port.
			final HttpHost target = new HttpHost(url.getHost(), url.getPort(),
					url.getProtocol());

			BasicHttpRequest request = null;

			// getFile keeps both path and query, for example /facets?q=x&name=2, as the request
			// URI.
			request = new BasicHttpRequest(method, url.getFile());

			requester.execute(new BasicAsyncRequestProducer(target, request),
					new BasicAsyncResponseConsumer(), this.pool,
					new BasicHttpContext(), new FutureCallback<HttpResponse>() {

						@Override
						public void completed(final HttpResponse response) {

							byte[] content = null;
							try {
								// A response without an entity reaches handle with null content.
								if (response.getEntity() != null) {
									content = EntityUtils.toByteArray(response
											.getEntity());
								}
								cb.handle(url, content);
							} catch (IOException e) {
								// the latch is counted down once, in finally
								cb.onFailure(url, e);
							} finally {
								latch.countDown();
							}
						}

						@Override
						public void failed(final Exception ex) {
							try {
								cb.onFailure(url, ex);
							} finally {
								latch.countDown();
							}
						}

						@Override
						public void cancelled() {
							try {
								cb.onCancel(url);
							} finally {
								latch.countDown();
							}
						}

					});
		}

		// Blocks the calling thread; if it is interrupted, InterruptedException propagates and
		// onDone is not called.
		latch.await();

		cb.onDone();

		return null;

	}

	@Override
	public <T> T post(URL url, T payload, Class<T> type) {

		return null;

	}

	@Override
	public void shutdown() throws IOException {
		// A second call does nothing; clearing the field is what lets initialize build a fresh
		// reactor, pool and dispatch.
		if (this.ioReactor != null) {
			this.ioReactor.shutdown();
			this.ioReactor = null;
		}

	}

	/**
	 * Sample run: one GET against a local service, with completions and failures printed by an
	 * anonymous handler, then shutdown.
	 */
	public static void main(String[] args) throws Exception {
		NioHttpClient client = new NioHttpClient(new TASClientConfig());
		client.initialize();

		AbstractHttpResponseHandler<String> handler = new AbstractHttpResponseHandler<String>(
				String.class) {

			@Override
			public void onComplete(URL url, String obj) {
				System.out.println("CB:" + url + " " + obj);
			}

			@Override
			public void onFailure(URL url, Exception e) {
				System.out.println("failed CB:" + url);
			}

			@Override
			public void onCancel(URL url) {

			}

			@Override
			public void onDone() {

			}

		};
		URL urls = new URL(
				"http://localhost:9090/facets?q=NEW YORK&fields=UCM_POS&name=2");
		client.get(handler, urls);

		client.shutdown();

	}

}
