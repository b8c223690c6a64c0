/*
 * Implements the search API against a remote service by building request URIs from a base path
 * plus query parameters and sending them through the injected TASClient, which builds one URL per
 * configured server. Search and aggregate share performSearch, which merges the JSON maps of
 * several responses with per-key rules. Facets posts the same kind of request without those rules,
 * and fieldCounts issues a GET with a dedicated parser. The remaining API overloads throw
 * UnsupportedOperationException, and a null result from the client is wrapped as a response around
 * a null map instead of being returned as null.
 */
package com.ralnoro.finserv.common.analysis.tas;

import com.ralnoro.finserv.common.analysis.data.api.AbstractSearchAPI;
import com.ralnoro.finserv.common.analysis.data.api.json.aggregates.Aggregator;
import com.ralnoro.finserv.common.analysis.data.api.json.parsers.GenericObjectJsonParser;
import com.ralnoro.finserv.common.analysis.data.api.json.writers.SearchRequestJsonWriter;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.GenericObjectResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.data.model.queries.URIQueryGenerator;
import com.ralnoro.finserv.common.analysis.http.AggregateJsonResponseHandler;
import com.ralnoro.finserv.common.analysis.tas.json.parsers.FieldCountResponseJsonParser;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Repository housing calls to perform actions against the TAS API Uses a client class to make http
 * request to the API
 *
 */

@Component
@ComponentScan
public final class TASRepository extends AbstractSearchAPI {

  public static final String SCHEMA_FMCORE = "FMCORE";
  public static final String NAME_RULES = "rules";

  // injected
  private TASClient client;

  /**
   * Read once per instance from the environment; if the variable is unset, getenv returns null and
   * string concatenation puts the text null into the path.
   */
  private final String BASE_URI = "/" + System.getenv("prefix") + "SASFraudTransaction";

  @Inject
  public TASRepository(TASClient client) {
    this.client = client;
  }

  /**
   * This overload and the other overloads below that throw are not served by this repository;
   * callers must use the TASSearchRequest and FieldCountRequest methods.
   */
  @Override
  public SearchResponse search(SearchRequest request) {
    throw new UnsupportedOperationException("not valid");
  }

  /**
   * Generate the correct URI for counts
   * 
   * @param request -- The request object used to query SAS TAS API.
   * 
   * @return String representing the URI.
   */
  private String getFieldCountURI(FieldCountRequest request) {
    // The name is appended exactly as given, so it must already be valid inside a URI query.
    return BASE_URI + "/counts?name=" + request.getName();
  }

  /**
   * Generate correct URI for search
   * 
   * @param request -- The request object used to query SAS TAS API.
   * @return String representing the URI.
   */
  private String getSearchURI(TASSearchRequest request) {
    return BASE_URI + "/search" + generateParamComponents(request);
  }

  private String getFacetsURI(FVTSearchRequest request) {
    return BASE_URI + "/facets" + generateParamComponents(request);
  }

  /**
   * Parameters are emitted in a fixed order: query, fields, name, schema, limit, tsoffset,
   * tsperiod, then scope and risk. Before each present parameter, appendAttributeDelim receives
   * and returns the first-attribute flag, so the separator for the first parameter versus later
   * ones is chosen there. If nothing is set, the result is empty and the URI is just the base path
   * plus the endpoint.
   */
  private String generateParamComponents(FVTSearchRequest req) {

    StringBuilder builder = new StringBuilder();
    boolean firstAttribute = true;

    if (req.getQuery() != null) {
      // The query tree is rendered by the URIQueryGenerator visitor; a null rendering adds
      // nothing, not even a separator.
      String queryComponent = req.getQuery().accept(new URIQueryGenerator());

      if (queryComponent != null) {
        firstAttribute = appendAttributeDelim(firstAttribute, builder);
        builder.append(queryComponent);
      }
    }
    // An empty field list is skipped just like a null one.
    if (req.getFields() != null && !req.getFields().isEmpty()) {
      firstAttribute = appendAttributeDelim(firstAttribute, builder);
      builder.append("fields=");
      builder.append(req.getFieldsAsCSV());
    }
    if (req.getName() != null) {
      firstAttribute = appendAttributeDelim(firstAttribute, builder);
      builder.append("name=");
      builder.append(req.getName());
    }

    if (req.getSchemaName() != null) {
      firstAttribute = appendAttributeDelim(firstAttribute, builder);
      builder.append("schema=");
      builder.append(req.getSchemaName());
    }

    // A page size of zero or less omits the limit parameter entirely.
    if (req.getPageSize() > 0) {
      firstAttribute = appendAttributeDelim(firstAttribute, builder);
      builder.append("limit=");
      builder.append(req.getPageSize());
    }

    if (req.getTimeOffset() != null) {
      firstAttribute = appendAttributeDelim(firstAttribute, builder);
      builder.append("tsoffset=");
      // The offset is sent as milliseconds, while the period below is sent in its toString form.
      builder.append(req.getTimeOffset().getMillis());
    }

    if (req.getTimePeriod() != null) {
      firstAttribute = appendAttributeDelim(firstAttribute, builder);
      builder.append("tsperiod=");
      builder.append(req.getTimePeriod().toString());
    }

    // Scope and risk exist only on the TASSearchRequest subtype, so they are added for search,
    // aggregate and facets calls but never for a plain FVTSearchRequest.
    if (req instanceof TASSearchRequest) {
      TASSearchRequest tasReq = (TASSearchRequest) req;
      if (tasReq.getScope() != null) {
        firstAttribute = appendAttributeDelim(firstAttribute, builder);
        builder.append("scope=");
        builder.append(tasReq.getScope());
      }
      if (tasReq.getRisk() != null) {
        firstAttribute = appendAttributeDelim(firstAttribute, builder);
        builder.append("risk=");
        builder.append(tasReq.getRisk());
      }
    }

    return builder.toString();
  }

  /**
   * Search against TAS with Generated URI and find the matching record for specific record.
   * 
   * @param request -- The request object used to query SAS TAS API.
   */

  @Override
  public TASSearchResponse search(TASSearchRequest request) {
    // Search and aggregate differ only in the endpoint path; both post the request body and merge
    // the responses the same way.
    return performSearch(getSearchURI(request), request);
  }

  @Override
  public TASSearchResponse aggregate(TASSearchRequest request) {
    return performSearch(getFacetsURI(request), request);
  }

  @Override
  public FieldCountResponse fieldCounts(FieldCountRequest request) {
    FieldCountResponseJsonParser parser = new FieldCountResponseJsonParser(request);
    AggregateJsonResponseHandler<FieldCountResponse> cb =
        new AggregateJsonResponseHandler<FieldCountResponse>(parser);
    // Unlike performSearch, this returns the client's result directly, so it is null when
    // TASClient.get catches an interruption or a malformed URL.
    return client.get(cb, getFieldCountURI(request));
  }

  public TASSearchResponse performSearch(String searchURI, final TASSearchRequest request) {

    // Set up Generic Json Parsing and Handling of Response.
    GenericObjectJsonParser<HashMap> parser =
        new GenericObjectJsonParser<HashMap>(HashMap.class);

    // Merge rules are keyed by JSON field name: items and children use
    // AppendUniqueObjectArrayMergeRule, match uses SumLongValueMergeRule, and total uses
    // MaxLongValueMergeRule. Keys without a rule are left to the Aggregator's own handling.
    Aggregator aggregator = new Aggregator();
    aggregator.addStrategy("items", new Aggregator.AppendUniqueObjectArrayMergeRule());
    aggregator.addStrategy("children", new Aggregator.AppendUniqueObjectArrayMergeRule());
    aggregator.addStrategy("match", new Aggregator.SumLongValueMergeRule());
    aggregator.addStrategy("total", new Aggregator.MaxLongValueMergeRule());

    AggregateJsonResponseHandler<GenericObjectResponse<HashMap>> cb =
        new AggregateJsonResponseHandler<GenericObjectResponse<HashMap>>(parser, aggregator) {
          @Override
          public void onDone() {
            // With a single response nothing is merged here and the handler's own result stands;
            // otherwise all results are merged in order.
            if (responses.size() > 1) {
              // The responses are folded left. For three responses r0, r1 and r2, the result is
              // aggregate(aggregate(r0, r1), r2), where each later step receives a fresh HashMap
              // copy of the running result.
              Map mergeJSONMap =
                  aggregator.aggregate(responses.get(0).getResult(), responses.get(1).getResult());
              for (int i = 2; i < responses.size(); i++) {
                mergeJSONMap =
                    aggregator.aggregate(new HashMap<>(mergeJSONMap), responses.get(i).getResult());
              }
              // Replacing aggregatedResult makes the merged map the result that the handler hands
              // back to client.post.
              this.aggregatedResult =
                  new GenericObjectResponse<HashMap>(new HashMap<>(mergeJSONMap));
            }
          }
        };

    SearchRequestJsonWriter writer = new SearchRequestJsonWriter(request);
    // TASClient.post returns null when the call is interrupted or a server URL is malformed.
    GenericObjectResponse<HashMap> genericObjectResponse = client.post(writer, cb, searchURI);
    // Wrapping a null result keeps the constructor call below working and gives callers a
    // TASSearchResponse around a null map.
    genericObjectResponse =
        (genericObjectResponse == null) ? new GenericObjectResponse<>(null) : genericObjectResponse;

    return new TASSearchResponse(genericObjectResponse.getResult());
  }

  @Override
  public FVTResponse search(FVTSearchRequest request) {
    throw new UnsupportedOperationException("not supported");
  }

  @Override
  public TASSearchResponse facets(TASSearchRequest filters) {
    // This uses the same facets endpoint as aggregate, but the handler has no aggregator, so how
    // several server responses combine is left to the handler's default behaviour.
    String searchURI = getFacetsURI(filters);

    // Set up Generic Json Parsing and Handling of Response.
    GenericObjectJsonParser<HashMap> parser =
        new GenericObjectJsonParser<HashMap>(HashMap.class);

    AggregateJsonResponseHandler<GenericObjectResponse<HashMap>> cb =
        new AggregateJsonResponseHandler<GenericObjectResponse<HashMap>>(parser);


    GenericObjectResponse<HashMap> genericObjectResponse =
        client.post(new SearchRequestJsonWriter(filters), cb, searchURI);
    genericObjectResponse =
        (genericObjectResponse == null) ? new GenericObjectResponse<>(null) : genericObjectResponse;

    return new TASSearchResponse(genericObjectResponse.getResult());
  }

  @Override
  public FVTResponse count(FVTSearchRequest request) {
    throw new UnsupportedOperationException("not supported");
  }

  public TASClient getClient() {
    return client;
  }

  /**
   * Shuts down the underlying client.
   */
  public void close() {
    // This delegates to TASClient.close, which shuts down the HTTP client and ignores
    // IOExceptions.
    if (client != null) {
      client.close();
    }
  }

  @Override
  public TASSearchResponse postSearch(TASSearchRequest request) {
    throw new UnsupportedOperationException("not supported");
  }

}
