/*
 * Holds TAS client settings: base URLs parsed from a comma-separated string, pool size, timeouts
 * and socket buffer size. Setters marked @Inject let a container fill in values after
 * construction.
 */
package com.ralnoro.finserv.common.tas;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.springframework.util.StringUtils;

public class TASClientConfig {
	private static final String TACLIENT = "TAClient 1.1";
	private List<URL> urls;
	private int poolSize;
	private int socketTimeout;
	private int connectionTimeout;
	private int socketBufferMultiplier;

	public TASClientConfig() {
		urls = new ArrayList<URL>();
		// Timeouts are 10000 each and the buffer multiplier is 8; only this constructor sets them.
		socketTimeout = 10000;
		socketBufferMultiplier = 8;
		connectionTimeout = 10000;
	}

	public TASClientConfig(final String urlCSVList) throws MalformedURLException {
		this.setCommaSeparatedURIs(urlCSVList);
		// Set after the URLs are parsed, so a malformed URL throws before poolSize is assigned.
		poolSize = 2;
	}

	public ExecutorService getThreadPool() {
		// Executors throws IllegalArgumentException if poolSize is below 1.
		return Executors.newFixedThreadPool(poolSize);
	}

	@Inject
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	@Inject
	public void setCommaSeparatedURIs(String commaSeparatedURIs) throws MalformedURLException {
		// Entries are trimmed and de-duplicated by Spring's helper; each one must be a valid URL
		// or MalformedURLException stops parsing.
		Set<String> urlStrings = StringUtils.commaDelimitedListToSet(commaSeparatedURIs);
		// Needed when the CSV constructor runs, since it does not go through the no-arg
		// constructor that creates the list.
		if (urls == null) {
			urls = new ArrayList<URL>();
		}
		for (String urlString : urlStrings) {
			URL url = new URL(urlString);
			urls.add(url);
		}

	}

	public int getSocketTimeout() {
		return this.socketTimeout;
	}

	@Inject
	public void setSocketTimeout(final int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	@Inject
	public void setConnectionTimeout(final int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	int getSocketBufferMultiplier() {
		return socketBufferMultiplier;
	}

	@Inject
	public void setSocketBufferMultiplier(final int socketBufferMultiplier) {
		this.socketBufferMultiplier = socketBufferMultiplier;
	}

	public int getSocketBufferSize() {
		// With the default multiplier of 8 this gives 8192 bytes.
		return getSocketBufferMultiplier() * 1024;
	}

	public List<URL> getURLs() {
		return urls;
	}

	/**
	 * Returns the URLs as strings in insertion order, which is the form the query types use to
	 * build request URLs.
	 */
	public String[] getURLSpecs() {
		List<String> urlSpecs = new ArrayList<String>();
		for (URL url : getURLs()) {
			urlSpecs.add(url.toString());
		}
		return urlSpecs.toArray(new String[0]);
	}
	
	public String getUserAgent() {
		return TACLIENT;
	}


}
