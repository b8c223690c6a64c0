/*
 * Sends the same request to several URLs in parallel over a non-blocking Apache HttpCore I/O
 * reactor and blocks until every URL has answered, failed or been cancelled. Each response body
 * goes to a response handler, and the handler's combined result is returned. The constructor
 * records only timeouts, buffer size, user agent and credentials; initialize must run before post
 * or get, because it reads TLS settings from system properties and builds the SSL context, the
 * connection pool and the reactor thread. shutdown stops the reactor, and a later initialize can
 * then build a new one.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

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
import org.apache.http.nio.NHttpClientConnection;
import org.apache.http.nio.pool.NIOConnFactory;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestExecutor;
import org.apache.http.nio.protocol.HttpAsyncRequester;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOSession;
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
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;

public class NioHttpClient {
    private static final Logger trace = LogManager.getLogger(NioHttpClient.class);

    /**
     * System property names read by initialize; the key and trust store locations and passwords
     * use explore.* names, while store types and cipher suites reuse the standard JVM property
     * names.
     */
    private static final String NET_SSL_TRUSTSTORE_PROPERTY_NAME = "explore.ssl.trustStore";
    private static final String NET_SSL_KEYSTORE_PROPERTY_NAME = "explore.ssl.keyStore";
    private static final String NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME = "explore.ssl.keyStorePassword";
    private static final String NET_SSL_TRUSTSTORE_PASSWORD_PROPERTY_NAME = "explore.ssl.trustStorePassword";
    private static final String NET_SSL_KEYSTORE_TYPE = "javax.net.ssl.keyStoreType";
    private static final String NET_SSL_TRUSTSTORE_TYPE = "javax.net.ssl.trustStoreType";
    private static final String NET_SSL_SIPHER_SUITES = "https.cipherSuites";

    private ConnectingIOReactor ioReactor;
    private HttpParams params;
    private HttpProcessor httpProc;
    private IOEventDispatch ioEventDispatch;
    private BasicNIOConnPool pool;
    private String user;
    private String password;

    /**
     * Passed to SSLContextBuilder.setProtocol when a context is built.
     */
    private String	protocol = "TLSv1.2";

    //protocol specific. use system properties where possible
    private String keyStore;
    private String keyAlias;
    private transient String keyStorePassword;
    private String	keyStoreType;
    private String trustStore;
    private transient String trustStorePassword;
    private String	trustStoreType;
    private List<String> ciphers;
    /**
     * Null until initialize runs; empty when no context could be built.
     */
    private Optional<SSLContext> sslContext;

    /**
     * HttpCore reads these timeouts in milliseconds.
     */
    public NioHttpClient(final ClientConfig config) {
        params = new SyncBasicHttpParams();
        params
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, config.getSocketTimeout())
                .setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, config.getConnectionTimeout())
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, config.getSocketBufferSize())
                .setParameter(CoreProtocolPNames.USER_AGENT, config.getUserAgent());
        this.user = config.getUser();
        this.password = config.getPassword();
    }

    public HttpParams getHttpParams() {
        return params;
    }

    /**
     * A context is built only when both a trust store and a key store path are set; otherwise it
     * stays empty and the connection factory receives null.
     */
    private Optional<SSLContext> createSslContext() {
        if (trustStore != null && keyStore != null) {
            // The passwords cannot be null here, because initialize always gives them defaults.
            return getSslContext(Paths.get(trustStore), trustStorePassword.toCharArray(), trustStoreType,
                                 Paths.get(keyStore), keyStoreType, keyStorePassword.toCharArray(), protocol, keyAlias, ciphers);
        }
        return Optional.ofNullable(null);
    }

    private Optional<SSLContext> getSslContext(final Path trustStorePath,
                                               final char[] trustStorePass,
                                               final String trustStoreType,
                                               final Path keyStorePath,
                                               final String keyStoreType,
                                               final char[] keyStorePass,
                                               final String protocol, final String keyAlias,
                                               final List<String> ciphers) {
        // A store comes back empty only for an unknown type. A store whose file failed to load is
        // still returned but uninitialized, which makes the builder throw below and yields an
        // empty result.
        Optional<KeyStore> trustStore = getKeyStore(trustStorePass, trustStorePath, trustStoreType);
        Optional<KeyStore> keyStore = getKeyStore(keyStorePass, keyStorePath, keyStoreType);

        SSLContext ctx = null;

        SSLContextBuilder sslContextBuilder = SSLContexts.custom().setProtocol(protocol);

        try {
            if (trustStore.isPresent()) {
                // With a null trust strategy, only certificates that chain to this trust store are
                // accepted.
                sslContextBuilder.loadTrustMaterial(trustStore.get(), null);
            }
            if(keyStore.isPresent()) {

                PrivateKeyStrategy strategy = null;
                if (!StringUtils.isEmpty(keyAlias)) {
                    // With a non-empty alias, the strategy always chooses that key entry; with
                    // null, the builder uses its default choice.
                    strategy = (aliases, socket) -> keyAlias;
                }
                sslContextBuilder.loadKeyMaterial(keyStore.get(), keyStorePass, strategy);
            }

            ctx = sslContextBuilder.build();
        } catch (Exception e) {
            trace.error(e.getMessage(), e);
        }
        if (trace.isTraceEnabled()) {
            // The ciphers are only logged here; the setup handler built in initialize applies them
            // to each connection.
            trace.trace("TLS ciphers:" + ciphers);
        }
        return Optional.ofNullable(ctx);
    }


    /**
     * Returns empty only when the JVM does not know the store type.
     */
    private Optional<KeyStore> getKeyStore(final char[] storePass, final Path storePath, final String storeType) {

        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(storeType);
        } catch (KeyStoreException e) {
            trace.error(e.getLocalizedMessage(), e);
        }

        if (keyStore != null) {

            if(storePath != null) {
                try (InputStream is = Files.newInputStream(storePath)) {
                    keyStore.load(is, storePass);
                } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                    trace.error(e.getLocalizedMessage(), e);
                }
            } else {//create an empty keystore

                try {
                    // load(null, null) initializes a new, empty store of the given type.
                    keyStore.load(null, null);
                } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                    trace.error("failed to create empty keystore " + e.getLocalizedMessage(), e);
                }
            }
        }

        return Optional.ofNullable(keyStore);
    }

    /**
     * While a reactor exists, a second call returns at once; after shutdown clears the reactor, a
     * new call rebuilds everything.
     */
    public void initialize() throws Exception {

        if (ioReactor != null) {
            return;//already initialised
        }

        keyStore = System.getProperty(NET_SSL_KEYSTORE_PROPERTY_NAME, null);
        // The key store password falls back to a fixed default, and the trust store password below
        // falls back to the key store password.
        keyStorePassword = System.getProperty(NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME, "changeit");
        keyStoreType = System.getProperty(NET_SSL_KEYSTORE_TYPE, KeyStore.getDefaultType());

        trustStore = System.getProperty(NET_SSL_TRUSTSTORE_PROPERTY_NAME, null);
        trustStorePassword = System.getProperty(NET_SSL_TRUSTSTORE_PASSWORD_PROPERTY_NAME, keyStorePassword);
        trustStoreType = System.getProperty(NET_SSL_TRUSTSTORE_TYPE, KeyStore.getDefaultType());
        // An unset property gives a list with one empty entry, which the trim and filter below
        // remove, so no cipher override is applied.
        ciphers = Arrays.asList(System.getProperty(NET_SSL_SIPHER_SUITES, "").split(","));

        sslContext = createSslContext();

        // These interceptors add Content-Length or chunked encoding, Host, Connection, the
        // User-Agent from the params, and Expect: 100-continue when it is enabled in the params.
        httpProc = new ImmutableHttpProcessor(
                new HttpRequestInterceptor[] {
                        new RequestContent(),
                        new RequestTargetHost(),
                        new RequestConnControl(),
                        new RequestUserAgent(),
                        new RequestExpectContinue()});

        ioReactor = new DefaultConnectingIOReactor();
        HttpAsyncRequestExecutor protocolHandler = new HttpAsyncRequestExecutor();

        ioEventDispatch = new DefaultHttpClientIODispatch(protocolHandler, params);

        // connections use the SSL context when one could be built
        final String[] enabledCiphers = ciphers.stream().map(String::trim).filter(c -> !c.isEmpty()).toArray(String[]::new);
        // With no ciphers configured, no setup handler is installed and the engine keeps its
        // default suites. Example: a property value of " A, B" enables exactly A and B.
        SSLSetupHandler sslHandler = enabledCiphers.length == 0 ? null : new SSLSetupHandler() {
            @Override
            public void initalize(final SSLEngine sslengine) throws SSLException {
                sslengine.setEnabledCipherSuites(enabledCiphers);
            }

            @Override
            public void verify(final IOSession iosession, final SSLSession sslsession) throws SSLException {
            }
        };
        NIOConnFactory<HttpHost, NHttpClientConnection> connFactory = new BasicNIOConnFactory(sslContext.isPresent() ?  sslContext.get() : null, sslHandler, params);
        // The last argument, 0, is the pool's connect timeout.
        pool = new BasicNIOConnPool(ioReactor, connFactory, 0);

        // Two connections in total and per route: with five URLs, at most two requests are in
        // flight and the rest wait to lease a connection.
        pool.setDefaultMaxPerRoute(2);
        pool.setMaxTotal(2);

        // ioReactor.execute blocks running the event loop, so it gets its own thread until
        // shutdown; an interrupt is logged as a warning and other I/O errors as errors.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ioReactor.execute(ioEventDispatch);
                } catch (InterruptedIOException ex) {
                    trace.warn(ex.getLocalizedMessage(), ex);
                } catch (IOException ex) {
                    trace.error(ex.getLocalizedMessage(), ex);
                }
            }
        });
        t.start();
    }


    /**
     * Sends the writer's JSON body to every URL and returns the handler's result after all of them
     * have finished.
     */
    public <X extends Request, Y extends Response> Y post(final RequestJsonWriter<X> writer, final AggregateJsonResponseHandler<Y> cb, URL... to) throws InterruptedException {
        return executeSync(HttpMethod.POST.name(), writer, cb, to);
    }

    /**
     * Sends a GET with no body to every URL.
     */
    public <X extends Request, Y extends Response> Y get(final AggregateJsonResponseHandler<Y> cb, URL... to) throws InterruptedException {
        return executeSync(HttpMethod.GET.name(), null, cb, to);
    }

    /**
     * The request target is url.getFile(), the path plus query string; executeSync gives the host
     * and scheme to HttpHost.
     */
    private <X extends Request> HttpRequest getHttpRequest(final String method, final URL url, final RequestJsonWriter<X> writer) {
        HttpRequest request = null;
        if(writer == null) {
            request = new BasicHttpRequest(method, url.getFile());
        } else {
            BasicHttpEntityEnclosingRequest entityReq = new BasicHttpEntityEnclosingRequest(method, url.getFile());
            // The writer is itself the entity, so it writes the request JSON as the connection
            // sends the body.
            entityReq.setEntity(writer);
            request = entityReq;

            // The 4096 limit counts bytes in the platform charset. Example: a 5000-byte path with
            // a query string is replaced by the part before '?', and the body and headers are
            // kept.
            if (url.getFile().getBytes().length > 4096){
                // URL too long: resend without the query string, keeping the entity and headers
                int questionMarkIndex = url.getFile().indexOf('?');
                BasicHttpEntityEnclosingRequest newEntityReq = new BasicHttpEntityEnclosingRequest(entityReq.getRequestLine().getMethod(), url.getFile().substring(0, questionMarkIndex));
                newEntityReq.setEntity(entityReq.getEntity());
                newEntityReq.setHeaders(entityReq.getAllHeaders());
                request = newEntityReq;
            }
        }

        request.addHeader("Accept", "application/json;charset=UTF-8");

        if(this.user != null && this.password !=null){
            // The Authorization header is user:password in Base64, added only when both are set.
            String encoding = Base64.getEncoder().encodeToString((this.user +":" +this.password).getBytes());
            request.addHeader("Authorization", "Basic " + encoding);
        }

        return request;
    }


    /**
     * The latch starts at the number of URLs, and each callback path counts it down once in a
     * finally block, so await returns only after every URL has ended in completed, failed or
     * cancelled. With no URLs the latch starts at zero, and the handler's result is returned at
     * once.
     */
    private <X extends Request, Y extends Response> Y executeSync(final String method, final RequestJsonWriter<X> writer, final AbstractHttpResponseHandler<Y> cb, URL... urls) throws InterruptedException {

        long start = System.currentTimeMillis();

        // A new requester is created for each call; the pool, params and processor are shared
        // across calls.
        HttpAsyncRequester requester = new HttpAsyncRequester(httpProc, new DefaultConnectionReuseStrategy(), params);
        final CountDownLatch latch = new CountDownLatch(urls.length);
        for (final URL url : urls) {
            HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

            HttpRequest request = getHttpRequest(method, url, writer);

            requester.execute(new BasicAsyncRequestProducer(target, request),
                    new BasicAsyncResponseConsumer(),
                    pool, new BasicHttpContext(),
                    new FutureCallback<HttpResponse>() {

                        @Override
                        public void completed(final HttpResponse response) {
                            // the latch is counted down once, in the finally block
                            try {
                                HttpEntity entity = response.getEntity();
                                // A missing entity or stream is reported as a failure, and
                                // onComplete runs only when a stream exists.
                                if(entity == null) {
                                    cb.onFailure(url, new IllegalArgumentException(" entity is null"));
                                }
                                InputStream stream = null;
                                if(entity != null){
                                    stream = entity.getContent();
                                }
                                if(stream == null){
                                    cb.onFailure(url, new IllegalArgumentException(" stream is null"));
                                }
                                long stopCB = System.currentTimeMillis();
                                if(trace.isDebugEnabled()){
                                    // The elapsed time is measured from the start of executeSync,
                                    // not from the start of this request.
                                    trace.debug("Callback request took:" + (stopCB - start) + Thread.currentThread().getName() + " " + url + " " + response.getStatusLine());
                                }
                                if(stream != null){
                                    cb.onComplete(url, stream);
                                }
                            }catch (Exception e){
                                // Exceptions from reading the entity or from the handler's
                                // onComplete are reported as failures for this URL.
                                cb.onFailure(url, e);
                                return;
                            }finally{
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
        // Blocks the caller with no timeout; an interrupt propagates as InterruptedException
        // before onDone is called.
        latch.await();
        cb.onDone();
        long end = System.currentTimeMillis();
        // Read only after every callback has finished, so the handler has seen every response.
        Y result = cb.getResult();
        trace.info("request took:" + (end - start));
        return result;
    }

    public void shutdown() throws IOException {
        if(ioReactor != null) {
            // Stops the event loop running on the reactor thread started by initialize.
            ioReactor.shutdown();
            ioReactor = null;
        }
    }

    public String getUser() {
        return user;
    }

    /**
     * Credentials are read each time a request is built, so a change applies to later calls.
     */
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
