package com.ralnoro.finserv.common.analysis.elasticsearch;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.RequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;
import com.ralnoro.finserv.common.analysis.http.NioHttpClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Abstraction of elastic search client. Do the internal plumbing of creating
 * the put/get messages with an url to send to the ES Cluster, using a
 * non blocking client for the actual network communication to the server.
 * 
 */
@Component
@ComponentScan
public final class ElasticSearchClient implements ICustomApi {
	private static final Logger logger = LogManager.getLogger(ElasticSearchClient.class);
	
	/**
	 * location of elastic cluster
	 */
	private final ClientConfig config;
	
	/**
	 * Index of the next server in round-robin order. It is only read when more than one URL is
	 * configured.
	 */
	private AtomicInteger serversIndex;

	/**
	 * the actual ES client
	 */
    private NioHttpClient client;
	
	/**
	 * The NIO client is created and initialized here, so a failure to initialize stops bean
	 * creation.
	 */
	@Inject
	public ElasticSearchClient(@Named("esClientConfig") ClientConfig config) throws Exception {
		super();
		this.config = config;
		serversIndex = new AtomicInteger();
		client = new NioHttpClient(config);
		client.initialize();
		
	}

	/**
	 * internally will use the non-blocking client
	 */
	@Override
	public <X extends Request, Y extends Response> Y post(RequestJsonWriter<X> writer, AggregateJsonResponseHandler<Y> cb, String uri) {
		// Interrupts and bad URLs are logged and give null instead of an exception, so callers
		// must handle a null response.
		Y ret = null;
		URL to = null;
		try {
			to = getNextServerURL(uri);
			ret = client.post(writer, cb, to);
		} catch (InterruptedException e) {
			logger.error("post message interrupted to " + to, e);
			// Restores the interrupt flag so callers higher up can still see it.
			Thread.currentThread().interrupt();
		} catch (MalformedURLException e) {
			logger.error("malformed URL " + to, e);
		}
		return ret;
	}

	/**
	 * internally will use the non-blocking client
	 */
	@Override
	public <X extends Request, Y extends Response> Y get(AggregateJsonResponseHandler<Y> cb, String uri) {
		Y ret = null;
		URL to = null;
		try {
			to = getNextServerURL(uri);
			ret = client.get(cb, to);
		} catch (InterruptedException e) {
			logger.error("get message interrupted to " + to, e);
			Thread.currentThread().interrupt();
		} catch (MalformedURLException e) {
			logger.error("malformed URL " + to, e);
		}
		return ret;
	}
	
	/**
	 * Implements a very simple round robin approach
	 * @return the next server url with the uri appended
	 * @throws MalformedURLException if the config specifies bad url strings
	 */
	private URL getNextServerURL(String uri) throws MalformedURLException {
		// The uri is appended directly to the server spec, so one of them must supply the
		// separating slash. With specs A, B and C, calls go to A, B, C, then A again. At least one
		// spec must be configured.
		StringBuilder builder = new StringBuilder();
		List<String> urls = Arrays.asList(config.getURLSpecs());
		
		if(urls.size() == 1) {
			builder.append(urls.get(0));
		} else {
			int index = serversIndex.getAndUpdate(i -> i + 1 >= urls.size() ? 0 : i + 1);
			builder.append(urls.get(Math.floorMod(index, urls.size())));
		}
		
		return new URL(builder.append(uri).toString());
	}
	
	public ClientConfig getConfig() {
		return config;
	}

	public NioHttpClient getClient() {
		return client;
	}

	/***
	 * properly close resources
	 */
	public void close() {
		// Without shutdown the client threads never end.
		if (client != null) {
			// closes threads and connections properly. If this is not invoked, then the
			// client threads will never end.
			try {
				client.shutdown();
			} catch (IOException e) {
				//cannot do anything now at this point, it is ending
			}
		}
	}
	
}
