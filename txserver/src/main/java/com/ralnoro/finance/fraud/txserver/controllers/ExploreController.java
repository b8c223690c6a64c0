/*
 * Serves the transaction explore endpoints for requests carrying schema=esdb. Each handler turns
 * query parameters and a JSON search payload into an FVTSearchRequest and runs it through an
 * ExploreRestRepository built from the injected adapter. The facet endpoint returns the response's
 * aggregation node directly. Both search endpoints share getTransactionValuesDtos, which copies
 * count, total and percent from the root node into a paged collection and, through
 * getTransactions, loads the requested fields of the hit transactions from the adapter's type
 * model. A non-null query string in the body replaces the q parameter.
 */
package com.ralnoro.finance.fraud.txserver.controllers;

import com.ralnoro.commons.rest.exceptions.ResourceException;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.finance.fraud.analysis.elasticsearch.config.ExploreConfigAdapter;
import com.ralnoro.finance.fraud.analysis.explore.repository.ExploreRestRepository;
import com.ralnoro.finance.fraud.transaction.stats.representations.TransactionValuesDto;
import com.ralnoro.finance.fraud.txserver.controllers.util.DataMapper;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.SampleStatsDto;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.elasticsearch.DefaultElasticSearchRepository;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TransactionTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * TODO: This is essentially a duplicate of GuidedRuleController.
 */
@RestController
public class ExploreController {

  private static final Logger log = LogManager.getLogger(ExploreController.class);
  /**
   * Suffix appended to the produced media types so that responses declare UTF-8.
   */
  public static final String CHARSET_UTF8 = ";charset=utf-8";
  private final ExploreConfigAdapter adapter;
  private final DataMapper dataMapper = new DataMapper();
  private static final String SCHEMA_VALUE = "esdb";
  private static final String SCHEMA = "schema";
  /**
   * Search repository used by every endpoint; it is built once in the constructor from the same
   * adapter that getTransactions reads the type model from.
   */
  private DefaultElasticSearchRepository repo;

  @Inject
  public ExploreController (ExploreConfigAdapter adapter) {
   
    this.adapter = adapter;
    assert adapter != null;
    repo = new ExploreRestRepository(adapter);
  }

  public ResponseEntity<SampleStatsDto> getExploreCount( ) {
    throw new UnsupportedOperationException("getCount not implemented");
  }
  
  /**
   * The params condition requires schema=esdb, so the schema argument always arrives as that
   * value. The limit parameter defaults to Integer.MAX_VALUE, so term aggregations are only capped
   * when a limit is given.
   */
  @RequestMapping (value = "/transactions/facet", method = {RequestMethod.GET, RequestMethod.POST},
      params= {SCHEMA + "=" + SCHEMA_VALUE},
      headers = "Accept=application/json",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = {"application/vnd.sas.finance.transaction.field.aggregate.stats+json" + CHARSET_UTF8, MediaType.APPLICATION_JSON_VALUE + CHARSET_UTF8}
  )
  public ResponseEntity<FieldValuesTreeNodeDto> getExploreFacet (
      @RequestParam(value = "q", required = false) String queryStr,
      @RequestParam (value = "fields", required = false) String fields,
      @RequestParam (value = "name", required = false) String name,
      @RequestParam (value = "schema", required = false) String schema,
      @RequestParam (value = "scope", required = false) String scopeId,
      @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
      @RequestParam(value = "limit", required = false, defaultValue = ""+Integer.MAX_VALUE) Integer limit,
      @RequestBody SearchPayloadDTO body
  ) throws IOException {
    queryStr =  getQueryStr(queryStr, body);
    // Page size is 0 because only the aggregation node of the response is returned, not individual
    // hits.
    FVTSearchRequest.Builder reqBuilder = new FVTSearchRequest.Builder()
            .setQueryString(queryStr)
            .setName(name)
      .setPageSize(0L)
      .setSchema(schema)
      .setAggregations(body.getAggregations())
    ;
    // Each name in the comma-separated fields list becomes a term aggregation capped at limit;
    // with risk=true, FRAUD_IND is passed as the third argument, otherwise null.
    if (fields != null && !fields.isEmpty()) {
      reqBuilder.setTermAggregationsFromCSVField(limit, fields, (risk?"FRAUD_IND":null));
    }
    // The payload's aggregations are set again after the term aggregations, so they are the last
    // aggregations handed to the builder.
    if (body != null) {
      reqBuilder.setAggregations(body.getAggregations());
    }
  
    
    FVTSearchRequest request = reqBuilder.build();
    // The response node is returned with status 200 as is; no paging or transaction lookup happens
    // on this path.
    FVTResponse response = repo.search(request);
    return new ResponseEntity<>(response.getNode(), HttpStatus.OK);
  }

  /**
   * Count-only variant: fields is passed as null, so getTransactions returns an empty list and the
   * result carries only count, total and percent.
   */
  @RequestMapping (value = "/transactions/search", method = {RequestMethod.GET, RequestMethod.POST},
      params= {SCHEMA + "=" + SCHEMA_VALUE},
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE + CHARSET_UTF8
  )
  public ResponseEntity<ResourceCollection<TransactionValuesDto>> getExploreSearchHits(
      @RequestParam (value = "q", required = false) String queryStr,
      @RequestParam (value = "name", required = false) String name,
      @RequestParam (value = "schema", required = false) String schema,
      @RequestParam (value = "scope", required = false) String scopeName,
      @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
      @RequestParam (value = "start", required = false, defaultValue = "0") long start,
      @RequestParam (value = "limit", required = false, defaultValue = "99") int limit,
      @RequestParam (value = "tsoffset", required = false, defaultValue = "0") Long tsOffset,
      @RequestParam (value = "tsperiod", required = false) String tsPeriod,
      @RequestBody SearchPayloadDTO body
  ) throws ResourceException, IOException {
    queryStr = getQueryStr(queryStr, body);
    // End of the search time window, derived from tsoffset (default 0); tsperiod sets the window's
    // length.
    DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
    
    // Only CMX_TRAN_ID is requested, and unlike getExploreSearch no page size is set.
    FVTSearchRequest request = new FVTSearchRequest.Builder()
           .setQueryString(queryStr)
           .setTimeOffset(endDt)
           .setTimePeriod(tsPeriod)
           .setCSVFields("CMX_TRAN_ID")
           .setName(name, schema)
           .setSchema(schema)
           .build();
  
    SearchResourceCollectionBuilder<TransactionValuesDto> ret = getTransactionValuesDtos(start, limit, null, request);
    return ResponseEntity.ok().body(ret.create());
  }
  
  /**
   * Returns the body's query string when it is non-null, otherwise the q parameter unchanged; body
   * is dereferenced, so it must not be null.
   */
  private String getQueryStr(@RequestParam(value = "q", required = false) String queryStr, SearchPayloadDTO body) {
  
    if (body.getQueryString() != null) {
      queryStr = body.getQueryString();
    }
    return queryStr;
  }
  
  /**
   * Same path as getExploreSearchHits, but this mapping also requires a fields parameter and an
   * Accept: application/json header. Spring's most-specific match therefore sends such requests
   * here, and they get the collection media type.
   */
  @RequestMapping (value = "/transactions/search", method = {RequestMethod.GET, RequestMethod.POST},
      headers = "Accept=application/json",
      params= {"fields", SCHEMA + "=" + SCHEMA_VALUE},
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = "application/vnd.sas.collection+json" + CHARSET_UTF8
  )
  public ResponseEntity<ResourceCollection<TransactionValuesDto>> getExploreSearch(
      @RequestParam (value = "q", required = false) String queryStr,
      @RequestParam (value = "fields", required = false) String fields,
      @RequestParam (value = "name", required = false) String name,
      @RequestParam (value = "schema", required = false, defaultValue = SCHEMA_VALUE) String schema,
      @RequestParam (value = "scope", required = false) String scopeName,
      @RequestParam (value = "risk", required = false, defaultValue = "false") boolean risk,
      @RequestParam (value = "start", required = false, defaultValue = "0") long start,
      @RequestParam (value = "limit", required = false, defaultValue = "99") int limit,
      @RequestParam (value = "tsoffset", required = false, defaultValue = "0") Long tsOffset,
      @RequestParam (value = "tsperiod", required = false) String tsPeriod,
      @RequestBody SearchPayloadDTO body
  ) throws ResourceException, IOException {
    queryStr = getQueryStr(queryStr, body);
    DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
  
    
    // The page size here covers the hits before start too; limit caps the unique keys and loaded
    // transactions in getTransactions.
    FVTSearchRequest request = new FVTSearchRequest.Builder()
      .setQueryString(queryStr)
      .setTimeOffset(endDt)
      .setTimePeriod(tsPeriod)
      .setCSVFields(fields)
      .setPageSize(start + limit)
      .setSchema(schema)
      .setName(name, schema)
      .build();
   
    // Example: start=20 and limit=10 give a page size of 30; getTransactions takes up to 30 keys,
    // drops the first 20 and loads at most 10 transactions.
    SearchResourceCollectionBuilder<TransactionValuesDto> ret = getTransactionValuesDtos(start, limit, fields, request);
    return ResponseEntity.ok().body(ret.create());
  }
  
  /**
   * Runs the search, then builds the page of loaded transactions. The collection builder starts at
   * start and receives the root node's count and total, narrowed to int, and its percent. A null
   * response leaves those three unset and produces an empty item list.
   */
  private SearchResourceCollectionBuilder<TransactionValuesDto> getTransactionValuesDtos(@RequestParam(value = "start", required = false, defaultValue = "0") long start, @RequestParam(value = "limit", required = false, defaultValue = "99") int limit, String fields, FVTSearchRequest request) throws IOException {
    SearchResourceCollectionBuilder<TransactionValuesDto> ret = SearchResourceCollectionBuilder.<TransactionValuesDto>builder()
                                                                  .accepts(MediaType.APPLICATION_JSON_VALUE).start(start);
  
    FVTResponse response = repo.search(request);
  
    List<TransactionValuesDto> dtos = getTransactions(response, start, limit, fields);
  
  
    if (response != null) {
      // The search response node must be the root tree node for this cast to succeed.
      RootFieldValuesTreeNodeDto root = (RootFieldValuesTreeNodeDto) response.getNode();
      ret
        .count(root.getCount().intValue())
        .total(root.getTotal().intValue())
        .percent(root.getPercent()) ;
    }
  
    ret.items(dtos);
    return ret;
  }
  
  /**
   * Turns the first start+limit unique keys into at most limit field maps. It returns an empty
   * list when the response is null or fields is null.
   */
  private List<TransactionValuesDto> getTransactions(FVTResponse response, long start, int limit, String fields) {
    List<TransactionValuesDto> ret = new ArrayList<TransactionValuesDto>();
    TypeModel typeModel = adapter.getTypeModel();
    TransactionTypeModel ttModel = typeModel.getTransactionTypeModel();
    TransactionModel txModel = typeModel.getTransactionModel();
    // Always true here, so each transaction contributes getAllFields(fieldList) rather than only
    // its fixed fields.
    boolean includeUserVariables = true;
  
    if (response != null){
      if (fields == null) return ret;
      List<TransactionUniqueKey> uniqueKeys = response.getTransactionUniqueKeys((int) (start + limit));
      // The hits before start belong to earlier pages.
      uniqueKeys = uniqueKeys.subList((int) Math.min(start, uniqueKeys.size()), uniqueKeys.size());
      // Example: with 15 keys and start=20, the sublist begins at min(20, 15)=15 and is empty, so
      // no transactions are loaded.
      if (!uniqueKeys.isEmpty()) {
        // Lookups are restricted to transaction types matching stock=true.
        List<TransactionType> ttypes = ttModel.find("stock=true");
        // StringUtils.split treats adjacent commas as one separator, so "a,,b" yields [a, b] with
        // no empty field name.
        String[] fieldArr = StringUtils.split(fields, ',');
        List<String> fieldList = Arrays.asList(fieldArr);
        List<Transaction> txns = txModel.getAll(fieldList, uniqueKeys, limit, includeUserVariables, ttypes.toArray(new TransactionType[]{}));
      
        for (Transaction txn : txns) {
          Map<String, Object> fieldMap = (includeUserVariables) ? txn.getAllFields(fieldList) : txn.getAllFixedFields();
          // Transactions without a field map are skipped, so the list can hold fewer than limit
          // items.
          if (fieldMap != null) {
            ret.add(new TransactionValuesDto(fieldMap));
          }
        }
      }
    }
    return ret;
  }
  
}
