/*
 * Declares the settings a REST client is built from (endpoints, default headers, SSL, timeouts and
 * buffer size), exposed only through getters and created via the static builder entry point.
 */
package com.ralnoro.finance.fraud.analysis.configuration;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.springframework.http.HttpHeaders;

/**
 * Settings of a REST client: endpoints, headers, SSL and timeouts.
 */
public interface ClientConfiguration {

	/**
	 * Each call returns a new builder instance.
	 */
	static ClientConfigurationBuilder builder() {
		return new ClientConfigurationBuilder();
	}

	List<InetSocketAddress> getEndpoints();

	HttpHeaders getDefaultHeaders();

	boolean useSsl();

	Optional<SSLContext> getSslContext();

	Duration getConnectTimeout();

	Duration getSocketTimeout();

	int getSocketBufferSize();
}
