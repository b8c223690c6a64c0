package com.ralnoro.finserv.common.analysis.tas;

import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.RequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.Request;
import com.ralnoro.finserv.common.analysis.data.api.responses.Response;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;
import com.ralnoro.finserv.common.analysis.http.NioHttpClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Sends each request to every configured server URL and returns the handler's result; an interrupt
 * or malformed URL is logged and turns into a null return.
 */
@Component
@ComponentScan
public final class TASClient {

  private final Logger LOGGER = LogManager.getLogger(TASClient.class);

  private final ClientConfig config;
  private final NioHttpClient client;

  /**
   * constructor. Creates and initializes client.
   * 
   * @param config -- configuration info for the client.
   * @throws Exception
   */

  @Inject
  public TASClient(@Named("tasClientConfig") ClientConfig config) throws Exception {
    this.config = config;
    // The HTTP client is built and started once here, and an exception from initialize fails
    // construction.
    this.client = new NioHttpClient(config);
    client.initialize();
  }

  /**
   * Perform a post operation.
   * 
   * @param writer --RequestJsonWriter to write the request as a Json String.
   */
  public <X extends Request, Y extends Response> Y post(RequestJsonWriter<X> writer,
      AggregateJsonResponseHandler<Y> cb, String uri) {

    // Stays null when the call is interrupted or a URL is malformed, so callers must handle a null
    // result.
    Y ret = null;
    URL[] to = null;
    try {
      to = getServerURLs(uri);
      ret = client.post(writer, cb, to);
    } catch (InterruptedException e) {
      LOGGER.warn("post message interrupted to " + Arrays.toString(to), e);
      // Restores the interrupt flag so code further up the stack still sees the interruption.
      Thread.currentThread().interrupt();
    } catch (MalformedURLException e) {
      // If getServerURLs threw, to is still null and the log shows "null".
      LOGGER.error("malformed URL " + Arrays.toString(to), e);
    }
    return ret;
  }


  /**
   * Perform a get operation.
   * 
   * @param cb -- ResponseHandler that the operation should use with handling response.
   * @param uri -- url which will be queried.
   */
  public <X extends Request, Y extends Response> Y get(AggregateJsonResponseHandler<Y> cb,
      String uri) {
    Y ret = null;

    URL[] to = null;
    try {
      to = getServerURLs(uri);
      ret = client.get(cb, to);
    } catch (InterruptedException e) {
      LOGGER.error("get message interrupted to " + Arrays.toString(to), e);
      Thread.currentThread().interrupt();
    } catch (MalformedURLException e) {
      LOGGER.error("malformed URL " + Arrays.toString(to), e);
    }
    return ret;
  }

  /**
   * Generate the list of server URLs for the requested resource.
   * 
   * @param uri -- uri of resource requested
   * @return list of URL
   * @throws MalformedURLException
   */
  private URL[] getServerURLs(String uri) throws MalformedURLException {
    // One URL per configured spec, in config order; an empty spec list gives an empty array.
    List<URL> ret = new ArrayList<>();
    StringBuilder builder = null;
    List<String> urls = Arrays.asList(config.getURLSpecs());
    for (String url : urls) {
      builder = new StringBuilder();
      builder.append(StringUtils.removeEnd(url, "/"));
      ret.add(new URL(builder.append(uri).toString()));
    }
    return ret.toArray(new URL[0]);
  }

  public NioHttpClient getClient() {
    return client;
  }

  /**
   * Shutdown errors are swallowed, so close never throws IOException.
   */
  public void close() {
    if (client != null) {
      try {
        this.client.shutdown();
      } catch (IOException e) {
        // shutdown failures are ignored
      }
    }
  }
}
