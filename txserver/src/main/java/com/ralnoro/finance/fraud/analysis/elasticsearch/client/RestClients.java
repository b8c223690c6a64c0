/*
 * Builds Elasticsearch high-level REST clients. The adapter overload turns its settings into a
 * ClientConfiguration and hands off to the ClientConfiguration overload. That overload sets the
 * hosts and default headers, and a client config callback applies the SSL context, optional
 * logging interceptors, timeouts and socket buffer sizes. The result is a lambda wrapper over one
 * RestHighLevelClient; its default methods reach the low-level client and close the wrapped
 * client.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.client;

import com.ralnoro.finance.fraud.analysis.configuration.ClientConfiguration;
import com.ralnoro.finance.fraud.analysis.configuration.ClientConfigurationBuilder;
import com.ralnoro.finance.fraud.analysis.elasticsearch.IElasticsearchConfigAdapter;
import com.ralnoro.finance.fraud.analysis.http.HttpClientLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * Provides utility methods and decorators to configure Elasticsearch REST
 * clients.
 */
public final class RestClients {
	/**
	 * Holds static factories only; it cannot be instantiated.
	 */
	private RestClients() {
	}

	/**
	 * Interface exposing the Elasticsearch {@link RestHighLevelClient}.
	 */
	@FunctionalInterface
	public interface ElasticsearchRestClient extends Closeable {

		/**
		 * @return the underlying {@link RestHighLevelClient}.
		 */
		RestHighLevelClient rest();

		/**
		 * Return the {@link RestClient} used by the {@link RestHighLevelClient}.
		 */
		default RestClient lowLevelRest() {
			return rest().getLowLevelClient();
		}

		@Override
		default void close() throws IOException {
			// Closing the wrapper closes the wrapped high-level client.
			rest().close();
		}
	}

	/**
	 * Create a new {@link ElasticsearchRestClient} given {@link IElasticsearchConfigAdapter}.
	 * 
	 * @param config
	 *            must not be {@literal null}.
	 */
	public static ElasticsearchRestClient create(IElasticsearchConfigAdapter config) {

		// Checked only with -ea; without it a null config fails on the next line with a
		// NullPointerException.
		assert config != null;
		ClientConfigurationBuilder builder = ClientConfiguration.builder().connectedTo(config.getRestURI(false))
				.withConnectTimeout(config.getConnectTimeout()).withSocketTimeout(config.getSocketTimeout())
				.withBasicAuth(config.getUserName(), config.getPassword());

		// An SSL context is applied only when the adapter enables SSL and also supplies one; SSL
		// without a context leaves the builder without one.
		if (config.isSsl() && config.getSslContext().isPresent()) {
			builder.withSslContext(config.getSslContext().get());
		}

		return create(builder.build());
	}

	/**
	 * Create a new {@link ElasticsearchRestClient} given {@link ClientConfiguration}.
	 *
	 * @param config must not be {@literal null}.
	 * @return the {@link ElasticsearchRestClient} that wraps {@link RestHighLevelClient}.
	 */
	public static ElasticsearchRestClient create(ClientConfiguration config) {

		List<InetSocketAddress> hosts = config.getEndpoints();
		boolean ssl = config.useSsl();
		// Every endpoint gets the same scheme, https or http, from the single useSsl flag.
		HttpHost[] httpHosts = getHttpHosts(hosts, ssl);

		RestClientBuilder builder = RestClient.builder(httpHosts);
		HttpHeaders headers = config.getDefaultHeaders();

		if (!headers.isEmpty()) {
			// toSingleValueMap keeps only the first value of each header name.
			Header[] httpHeaders = headers.toSingleValueMap().entrySet().stream()
					.map(it -> new BasicHeader(it.getKey(), it.getValue())).toArray(Header[]::new);

			builder.setDefaultHeaders(httpHeaders);
		}

		// RestClientBuilder calls this when the HTTP client is built, which happens while the
		// RestHighLevelClient is constructed.
		builder.setHttpClientConfigCallback(httpClientBuilder -> {

			Optional<SSLContext> sslContext = config.getSslContext();

			if (sslContext.isPresent()) {
				httpClientBuilder.setSSLContext(sslContext.get());
			}

			if (HttpClientLogger.isEnabled()) {

				HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
				// One instance serves as both interceptors; the casts pick the request and
				// response overloads of addInterceptorLast.
				httpClientBuilder.addInterceptorLast((HttpRequestInterceptor) interceptor);
				httpClientBuilder.addInterceptorLast((HttpResponseInterceptor) interceptor);
			}

			Duration connectTimeout = config.getConnectTimeout();
			Duration socketTimeout = config.getSocketTimeout();

			RequestConfig.Builder custom = RequestConfig.custom();

			// A negative duration leaves the library default, while zero is passed on. toIntExact
			// throws ArithmeticException beyond Integer.MAX_VALUE milliseconds, about 24.8 days.
			// The connect timeout also bounds the wait for a pooled connection.
			if (!connectTimeout.isNegative()) {
				custom.setConnectTimeout(Math.toIntExact(connectTimeout.toMillis()));
				custom.setConnectionRequestTimeout(Math.toIntExact(connectTimeout.toMillis()));
			}

			if (!socketTimeout.isNegative()) {
				custom.setSocketTimeout(Math.toIntExact(socketTimeout.toMillis()));
			}

			httpClientBuilder.setDefaultRequestConfig(custom.build());

			int socketBufferSize = config.getSocketBufferSize();
			IOReactorConfig.Builder customIor = IOReactorConfig.custom();

			// Send and receive buffers are set only for a positive size; otherwise the reactor
			// defaults apply.
			if (socketBufferSize > 0) {
				customIor.setSndBufSize(socketBufferSize);
				customIor.setRcvBufSize(socketBufferSize);
			}

			httpClientBuilder.setDefaultIOReactorConfig(customIor.build());

			return httpClientBuilder;
		});

		RestHighLevelClient client = new RestHighLevelClient(builder);

		// Every rest() call returns this same client instance.
		return () -> client;
	}

	private static HttpHost[] getHttpHosts(List<InetSocketAddress> hosts, boolean isSsl) {

		return hosts.stream().map(it -> {
			// Uses the endpoint's host name rather than its raw address.
			HttpHost httpHost = new HttpHost(it.getHostName(), it.getPort(), isSsl ? "https" : "http");
			return httpHost;
		}).toArray(HttpHost[]::new);
	}

	/**
	 * HTTP logging {@link HttpRequestInterceptor} and {@link HttpResponseInterceptor}.
	 * 
	 */
	private static class HttpLoggingInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

		/**
		 * Keeps one log id per HttpContext, stored as an attribute, so the response interceptor
		 * can tag the matching response with it. A request body is copied into memory; when the
		 * body cannot be replayed, the copy replaces the consumed entity so it can still be sent.
		 * The body string is built lazily from the buffer with the platform default charset.
		 */
		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {

			String logId = (String) context.getAttribute(HttpClientLogger.LOG_ID_ATTRIBUTE);

			if (logId == null) {
				logId = HttpClientLogger.newLogId();
				context.setAttribute(HttpClientLogger.LOG_ID_ATTRIBUTE, logId);
			}

			if (request instanceof HttpEntityEnclosingRequest
					&& ((HttpEntityEnclosingRequest) request).getEntity() != null) {

				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				entity.writeTo(buffer);

				// a non-repeatable entity was consumed above, so replace it with the buffered copy
				if (!entity.isRepeatable()) {
					entityRequest.setEntity(new ByteArrayEntity(buffer.toByteArray()));
				}

				HttpClientLogger.logRequest(logId, request.getRequestLine().getMethod(), request.getRequestLine().getUri(),
						"", () -> new String(buffer.toByteArray()));
			} else {
				HttpClientLogger.logRequest(logId, request.getRequestLine().getMethod(),
						request.getRequestLine().getUri(), "");
			}
		}

		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {

			String logId = (String) context.getAttribute(HttpClientLogger.LOG_ID_ATTRIBUTE);
			// HttpStatus.resolve returns null for a code Spring does not know.
			HttpClientLogger.logRawResponse(logId, HttpStatus.resolve(response.getStatusLine().getStatusCode()));
		}
	}
}
