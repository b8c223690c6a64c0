/*
 * Holds connection settings for an analysis client: target URLs, timeouts, socket buffer size,
 * credentials, thread pool size, and a request cache mode kept as a string. The two constructors
 * differ. The no-arg one sets both timeouts to 100000 and the buffer multiplier to 8 but leaves
 * poolSize at 0. The CSV one parses URLs and sets poolSize to 2 but leaves the timeouts and
 * multiplier at 0.
 */
package com.ralnoro.finserv.common.analysis;

import com.ralnoro.finserv.common.analysis.data.model.queries.RequestCacheEnum;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.util.StringUtils;

public class ClientConfig
{
	private List<URL> urls;
	private int poolSize;
	private int socketTimeout;
	private int connectionTimeout;
	private int socketBufferMultiplier;
	private String user;
	private String password;
	private String requestCache;

	public ClientConfig()
	{
		urls = new ArrayList<>();
		socketTimeout = 100000;
		socketBufferMultiplier = 8;
		connectionTimeout = 100000;
		requestCache = RequestCacheEnum.PARTIAL.name();
	}

	public ClientConfig(final String urlCSVList)
			throws MalformedURLException
	{
		setCommaSeparatedURIs(urlCSVList);
		poolSize = 2;
		requestCache = RequestCacheEnum.PARTIAL.name();
	}

	public ExecutorService getThreadPool()
	{
		// Each call builds a new pool. If poolSize is still 0 (no-arg constructor and no
		// setPoolSize), Executors.newFixedThreadPool throws IllegalArgumentException.
		return Executors.newFixedThreadPool(poolSize);
	}

	public void setRequestCache(final String value)
	{
		// Null resets the mode to PARTIAL. Any other string is stored as given and is only checked
		// when getRequestCacheEnum converts it.
		if (value == null)
		{
			requestCache = RequestCacheEnum.PARTIAL.name();
		}
		else
		{
			requestCache = value;
		}
	}

	public void setPoolSize(final int poolSize)
	{
		this.poolSize = poolSize;
	}

	public void setCommaSeparatedURIs(final String commaSeparatedURIs)
			throws MalformedURLException
	{
		// Spring's helper splits on commas and drops duplicate entries. Each entry must parse as a
		// URL, or MalformedURLException stops the loop after the earlier URLs were already added.
		// URLs accumulate across calls rather than replacing the list.
		final Set<String> urlStrings = StringUtils.commaDelimitedListToSet(commaSeparatedURIs);

		if (urls == null)
		{
			urls = new ArrayList<>();
		}

		for (String urlString : urlStrings)
		{
			URL url = new URL(urlString);
			urls.add(url);
		}
	}

	public int getSocketTimeout()
	{
		return socketTimeout;
	}

	public void setSocketTimeout(final int socketTimeout)
	{
		this.socketTimeout = socketTimeout;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(final int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	int getSocketBufferMultiplier()
	{
		return socketBufferMultiplier;
	}

	public void setSocketBufferMultiplier(final int socketBufferMultiplier)
	{
		this.socketBufferMultiplier = socketBufferMultiplier;
	}

	public int getSocketBufferSize()
	{
		// The multiplier counts kilobytes: the default 8 gives 8192 bytes.
		return getSocketBufferMultiplier() * 1024;
	}

	public List<URL> getURLs()
	{
		return urls;
	}

	public String[] getURLSpecs()
	{
		final List<String> urlSpecs = new ArrayList<>();
		for (final URL url : getURLs())
		{
			urlSpecs.add(url.toString());
		}

		return urlSpecs.toArray(new String[0]);
	}

	public String getUserAgent()
	{
		return "TAClient-0.1";
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(final String userName)
	{
		user = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(final String userPw)
	{
		password = userPw;
	}

	public String getRequestCache()
	{
		return requestCache;
	}

	public RequestCacheEnum getRequestCacheEnum()
	{
		return RequestCacheEnum.withName(requestCache);
	}

}
