/*
 * Holds connection settings for a client of one or more REST endpoints: the URL list, thread-pool
 * size, timeouts, socket buffer size, credentials and a request-cache mode. URLs are parsed from a
 * comma-separated string and appended to the list. The cache mode is kept as a name, which
 * getRequestCacheEnum turns back into a RequestCacheEnum.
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

/**
 * Client config.
 *
 * Use a comma delimited list for the URIs:
 *
 * <pre>
 *   String urls = "http://localhost:8282/TA10/rest" ;
 *   ClientConfig clientConfig = new ClientConfig(urls);
 *
 *   String urls = "http://localhost:8282/TA10/rest, http://localhost:8281/TA10/rest";
 *   ClientConfig clientConfig = new ClientConfig(urls);
 *
 * </pre>
 */
public class ClientConfig {

    private List<URL> urls;
    private int poolSize;              // Thread pool size
    private int socketTimeout;         // Read / write timeout
    private int connectionTimeout;     // Connection timeout between client and server
    private int socketBufferMultiplier;    // * 1024
    private String user;
    private String password;
    private String requestCache;

    /**
     * Sets both timeouts to 100000 and the buffer to 8 KB, but leaves poolSize at 0 until
     * setPoolSize is called.
     */
    public ClientConfig() {
        urls = new ArrayList<>();
        socketTimeout = 100000;
        socketBufferMultiplier = 8;
        connectionTimeout = 100000;
        requestCache = RequestCacheEnum.PARTIAL.name();
    }

    /**
     * Only the URLs, a pool size of 2 and the cache mode are set here; the timeouts and buffer
     * multiplier stay 0 unless their setters are called.
     */
    public ClientConfig(String urlCSVList) throws MalformedURLException {
        setCommaSeparatedURIs(urlCSVList);
        poolSize = 2;
        requestCache = RequestCacheEnum.PARTIAL.name();
    }

    /**
     * Each call builds a new fixed pool of poolSize threads, which the caller must shut down.
     * newFixedThreadPool throws IllegalArgumentException when poolSize is not positive.
     */
    public ExecutorService getThreadPool() {
        return Executors.newFixedThreadPool(poolSize);
    }

    //-------------------------------------
    //
    // Getters and setters
    //
    //--------------------------------------

    public void setRequestCache(String value) {
        // Null falls back to PARTIAL, so this setter never leaves requestCache null.
        if (value == null) {
            requestCache = RequestCacheEnum.PARTIAL.name();
        } else {
            requestCache = value;
        }
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public void setCommaSeparatedURIs(String commaSeparatedURIs) throws MalformedURLException {
        // Duplicate entries collapse into one. A malformed entry throws MalformedURLException
        // after the entries iterated before it have already been added.
        Set<String> urlStrings = StringUtils.commaDelimitedListToSet(commaSeparatedURIs);
        // Needed because the string constructor calls this method before urls exists. Repeated
        // calls append to the list rather than replace it.
        if (this.urls == null) {
            this.urls = new ArrayList<>();
        }

        for (String urlString : urlStrings) {
            URL url = new URL(urlString);
            this.urls.add(url);
        }
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    int getSocketBufferMultiplier() {
        return socketBufferMultiplier;
    }

    public void setSocketBufferMultiplier(int socketBufferMultiplier) {
        this.socketBufferMultiplier = socketBufferMultiplier;
    }

    /**
     * With the default multiplier of 8 this gives 8 * 1024 = 8192 bytes.
     */
    public int getSocketBufferSize() {
        return getSocketBufferMultiplier() * 1024;
    }

    public List<URL> getURLs() {
        return urls;
    }

    /**
     * Returns the string form of each URL in list order, one entry per parsed endpoint.
     */
    public String[] getURLSpecs() {
        List<String> urlSpecs = new ArrayList<>();
        for (URL url : getURLs()) {
            urlSpecs.add(url.toString());
        }
        return urlSpecs.toArray(new String[0]);
    }

    public String getUserAgent() {
        return "TAClient-0.1";
    }

    public String getUser() {
        return user;
    }

    public void setUser(String userName) {
        this.user = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String userPw) {
        this.password = userPw;
    }

    public String getRequestCache() {
        return requestCache;
    }

    //----------------------------------------
    //
    // Request cache
    //
    //----------------------------------------

    public RequestCacheEnum getRequestCacheEnum() {
        return RequestCacheEnum.withName(requestCache);
    }

}
