/*
 * A final client configuration that sets every inherited setting from its constructor arguments.
 * Endpoints, headers, SSL settings, timeouts and buffer size are all applied in a single pass.
 */
package com.ralnoro.finance.fraud.analysis.configuration;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.springframework.http.HttpHeaders;
import org.springframework.lang.Nullable;

public final class OpaqueClientConfiguration extends ApplicationConfig.DefaultClientConfiguration {

  public OpaqueClientConfiguration(final List<InetSocketAddress> endpoints,
                                   final HttpHeaders headers,
                                   final boolean useSsl,
                                   @Nullable final SSLContext sslContext,
                                   final Duration socketTimeout,
                                   final Duration connectTimeout,
                                   final int socketBufferSize) {

    // The caller's list is copied before it is wrapped read-only, so later changes to that list
    // are not seen.
    setEndpoints(Collections.unmodifiableList(new ArrayList<>(endpoints)));
    setDefaultHeaders(new HttpHeaders(headers));
    getSsl().setEnabled(useSsl);
    // A null sslContext is stored as Optional.empty().
    getSsl().setSslContext(Optional.ofNullable(sslContext));
    setSocketTimeout(socketTimeout);
    setConnectTimeout(connectTimeout);
    setSocketBufferSize(socketBufferSize);
  }




}
