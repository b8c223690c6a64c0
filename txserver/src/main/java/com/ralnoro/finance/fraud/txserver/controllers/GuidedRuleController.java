/*
 * Answers count, facet and search requests on the transaction paths by reading Lucene index
 * snapshots through the injected GuidedRuleConfigAdapter. The facet and search handlers upper-case
 * schema and name, ask the adapter whether that snapshot is unavailable, then open a session from
 * a new IndexSessionFactory and close it in a finally block. Facet requests go to the facet DAO of
 * a read-only facet resource. Search requests use a simple read session that yields either JSON
 * strings, used only for counts, or IndexableMap rows that become TransactionValuesDto items.
 * Query text is resolved by QueryUrlDecoder, and index failures are logged and answered with
 * status 500 and no body.
 */
package com.ralnoro.finance.fraud.txserver.controllers;

import com.ralnoro.commons.rest.exceptions.ResourceException;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.finance.fraud.analysis.configuration.DefaultSchemaFieldTypes;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.JSONStringCollection;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneSnapshot;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finance.fraud.transaction.stats.representations.TransactionValuesDto;
import com.ralnoro.finance.fraud.txserver.controllers.util.DataMapper;
import com.ralnoro.finance.fraud.txserver.controllers.util.QueryUrlDecoder;
import com.ralnoro.finance.fraud.txserver.plugins.FraudScope;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.SampleStatsDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the same transaction paths against Lucene index snapshots. The snapshot is chosen by
 * schema and the index by name.
 */
@RestController
public class GuidedRuleController {

  private static final Logger log = LogManager.getLogger(GuidedRuleController.class);
  public static final String CHARSET_UTF8 = ";charset=utf-8";
  private final GuidedRuleConfigAdapter adapter;
  /**
   * Only getGRCount uses this, to turn a LuceneIndex into a SampleStatsDto.
   */
  private final DataMapper dataMapper;
  /**
   * Shared by all handlers, which pass it either q with the facet payload or q with null.
   */
  private final QueryUrlDecoder decoder;

  @Inject
  public GuidedRuleController (GuidedRuleConfigAdapter adapter) {
   
    this.adapter = adapter;
    decoder = new QueryUrlDecoder();
    dataMapper = new DataMapper();

    // The assert only runs when the JVM has assertions enabled; otherwise a null adapter goes
    // unnoticed until a handler first uses it.
    assert adapter != null;
  }

  /**
   * Creates a new factory on every call. Each request opens its own session and closes it in
   * finally.
   */
  private IndexSessionFactory getIndexSessionFactory(GuidedRuleConfigAdapter adapter) {
    return new IndexSessionFactory(adapter);
  }

  /**
   * This mapping has no consumes condition and reads no request body.
   */
  @RequestMapping (value = "/transactions/count", method = {RequestMethod.GET, RequestMethod.POST},
      headers = "Accept=application/json",
      produces = {"application/vnd.sas.finance.transaction.field.aggregate.stats+json" + CHARSET_UTF8, MediaType.APPLICATION_JSON_VALUE + CHARSET_UTF8}
  )
  public ResponseEntity<SampleStatsDto> getGRCount (
          @RequestParam (value = "name", required = false) String name,
          @RequestParam (value = "schema", required = false) String schema
  ) {

    LuceneIndex index = null;
    // Unlike the other handlers, schema and name are used here exactly as sent, without
    // upper-casing.
    LuceneSnapshot snapshot = this.adapter.getIndexType().getSnapshot(schema);
    if (snapshot != null){
      index = snapshot.getLuceneIndex(name);
    }
    if (index == null){
      // The status is 404 both when the snapshot is missing and when it has no index of that name.
      return ResponseEntity.notFound().build();
    }
    assert index != null;
    return ResponseEntity.ok(dataMapper.toDto(index));
  }


  /**
   * There is no params condition, so this handles facet requests that lack schema=esdb.
   */
  @RequestMapping (value = "/transactions/facet", method = {RequestMethod.GET, RequestMethod.POST},
      headers = "Accept=application/json",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = {"application/vnd.sas.finance.transaction.field.aggregate.stats+json" + CHARSET_UTF8, MediaType.APPLICATION_JSON_VALUE + CHARSET_UTF8}
  )
  public ResponseEntity<FieldValuesTreeNodeDto> getGRFacet (
      @RequestParam (value = "q", required = false) String queryStr,
      @RequestParam (value = "fields", required = false) String fields,
      @RequestParam (value = "name", required = false) String name,
      @RequestParam (value = "schema", required = false ) String schema,
      @RequestParam (value = "scope", required = false) String scopeId,
      @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
      @RequestParam(value = "limit", required = false, defaultValue = ""+Integer.MAX_VALUE) Integer limit,
      @RequestBody SearchPayloadDTO payload
  ) {

    // Although the parameter is declared optional, a facet request without name is rejected as a
    // bad request before any index work.
    if (name == null){
      throw new BadRequestException("name must not be null");
    }

    // This empty root node is the body if the snapshot is unavailable; otherwise the DAO result
    // replaces it.
    FieldValuesTreeNodeDto ret = new RootFieldValuesTreeNodeDto();
    IndexSession sess = null;
    // Both names are upper-cased, so "txn" and "TXN" address the same snapshot and index.
    String schemaName = (schema != null) ? schema .toUpperCase() : null;
    // name was already checked for null above, so this always upper-cases it.
    String indexName = (name != null) ? name.toUpperCase() : null;
    String query = decoder.getQueryString(queryStr, payload);
    Scope scope = (scopeId != null) ? new Scope(scopeId) : null;
    // String.split keeps inner empty tokens but drops trailing ones: "A,,B," gives [A, "", B].
    String[] fieldArr = (fields != null) ? fields.split(",") : null;
    // A null limit means no cap.
    int limitVal = (limit != null) ? limit : Integer.MAX_VALUE;
    try {
      // A missing snapshot yields an empty root node with status 200, whereas the search endpoints
      // return 404 in this case.
      if (adapter.unavailableSnapshot(schemaName, indexName)){
        return ResponseEntity.ok().body(ret);
      }
      // The session is opened only after the availability check, so the early return above leaves
      // sess null and the finally block has nothing to close.
      sess = getIndexSessionFactory(adapter).openDefaultSession();
      FacetReadableIndexResource<String, String> facetReadableIndexResource =
              sess.getReadOnlyFacetIndexResource(schemaName, indexName, String.class);
  
      // The DAO is a raw type, so its result is assigned to ret without generic checks.
      @SuppressWarnings("rawtypes") FacetIndexDAO fDAO = facetReadableIndexResource.getFacetDAO();
  
      // The numerator query is null unless risk is true.
      ret = fDAO.getFilteredValuesAndCounts(query, payload, fieldArr, getNumeratorQuery(risk), scope, limitVal);
  
    } catch (IOException | IndexException e) {
      log.error(e.getLocalizedMessage(), e);
      // The finally block below still runs, so the session is closed before this 500 response goes
      // out.
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    } finally {
      if (sess != null) sess.close();
    }
    return ResponseEntity.ok(ret);
  }
  
  /**
   * When risk is true, returns the FraudScope query as text; otherwise returns null.
   */
  private String getNumeratorQuery(boolean isRisk) {
    // Stays null when risk is false, and getFilteredValuesAndCounts then receives a null numerator
    // query.
    String numeratorQuery = null;
    if (isRisk){
      FraudScope scope = new FraudScope();
      // A new FraudScope is built on each risky request, and its query object is passed on only as
      // text.
      numeratorQuery = scope.getQuery().toString();
    }
    return numeratorQuery;
  }

  /**
   * This mapping is GET only and has no fields condition. It reports count, start, limit and total
   * but never items.
   */
  @GetMapping (value = "/transactions/search",
      produces = MediaType.APPLICATION_JSON_VALUE + CHARSET_UTF8
  )
  public ResponseEntity<ResourceCollection<TransactionValuesDto>> getGRSearchHits(
      @RequestParam (value = "q", required = false) String queryStr,
      @RequestParam (value = "name", required = false) String name,
      @RequestParam (value = "schema", required = false ) String schema,
      @RequestParam (value = "scope", required = false) String scopeName,
      @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
      @RequestParam (value = "start", required = false, defaultValue = "0") long start,
      @RequestParam (value = "limit", required = false, defaultValue = "99") int limit,
      @RequestParam (value = "tsoffset", required = false, defaultValue = "0") Long tsOffset,
      @RequestParam (value = "tsperiod", required = false) String tsPeriod
  ) throws ResourceException {
    // Declared outside try so that finally can close it; it stays null when the snapshot check
    // returns early.
    SimpleIndexSession<String, String> simpleSession = null;
    String schemaName = (schema != null) ? schema .toUpperCase() : null;
    String indexName = (name != null) ? name.toUpperCase() : null;
    // A GET request has no body, so no payload is passed to the decoder.
    String query = decoder.getQueryString(queryStr, null);
    SearchResourceCollectionBuilder<TransactionValuesDto> ret = SearchResourceCollectionBuilder.<TransactionValuesDto>builder()
                                                                  .accepts(MediaType.APPLICATION_JSON_VALUE);

    try {
      if (adapter.unavailableSnapshot(schemaName, indexName)){
        return ResponseEntity.notFound().build();
      }
      simpleSession = getIndexSessionFactory(adapter).openSimpleReadSession(schemaName, indexName, String.class);
      // No fields are passed, so the session is asked only for matching documents as strings.
      Collection<String> found = simpleSession.find(query);
      // Counts are filled only when the session returns a JSONStringCollection; otherwise an empty
      // collection is returned.
      if (found instanceof JSONStringCollection){
        @SuppressWarnings ("unchecked") JSONStringCollection<?> col = ((JSONStringCollection) found);
        Integer total = col.getTotal();
        int count = col.size();
        // start and limit are echoed from the request and not applied to found; count is the size
        // of the returned collection and total comes from the collection itself.
        ret.count(count).start(start).limit(limit).total(total);
      }
    } catch (Exception e) {
      log.error(e.getLocalizedMessage(), e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    } finally {
      if (simpleSession != null) simpleSession.close();
    }
    return ResponseEntity.ok().body(ret.create());
  }

  /**
   * The fields parameter must be present for this mapping to match, although its value may be
   * empty.
   */
  @RequestMapping (value = "/transactions/search", method = {RequestMethod.GET, RequestMethod.POST},
      headers = "Accept=application/json",
      params= "fields",
      produces = "application/vnd.sas.collection+json" + CHARSET_UTF8
  )
  public ResponseEntity<ResourceCollection<TransactionValuesDto>> getGRSearch (
      HttpServletRequest request,
      @RequestParam (value = "q", required = false) String queryStr,
      @RequestParam (value = "fields", required = false) String fields,
      @RequestParam (value = "name", required = false) String name,
      @RequestParam (value = "schema", required = false ) String schema,
      @RequestParam (value = "scope", required = false) String scopeName,
      @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
      @RequestParam (value = "start", required = false, defaultValue = "0") long start,
      @RequestParam (value = "limit", required = false, defaultValue = "99") int limit,
      @RequestParam (value = "tsoffset", required = false, defaultValue = "0") Long tsOffset,
      @RequestParam (value = "tsperiod", required = false) String tsPeriod
  ) throws ResourceException {
    // Rows come back as IndexableMap so that each hit's selected fields can be copied into a
    // TransactionValuesDto.
    SimpleIndexSession<IndexableMap, String> simpleSession = null;
    String schemaName = (schema != null) ? schema .toUpperCase() : null;
    String indexName = (name != null) ? name.toUpperCase() : null;
    // This endpoint also reads no body, so a POST payload does not affect the query.
    String query = decoder.getQueryString(queryStr, null);
    // When fields is empty or absent, the default identity fields are returned.
    String[] fieldArr = (!StringUtils.isEmpty(fields)) ? fields.split(",") : DefaultSchemaFieldTypes.defaultIdentityFields.toArray(new String[]{});
    SearchResourceCollectionBuilder<TransactionValuesDto> ret = SearchResourceCollectionBuilder.<TransactionValuesDto>builder().accepts(MediaType.APPLICATION_JSON_VALUE);
    try {
      if (adapter.unavailableSnapshot(schemaName, indexName)){
        return ResponseEntity.notFound().build();
      }
      // The session is opened only after the snapshot check; a 404 return leaves it null for the
      // finally block.
      simpleSession = getIndexSessionFactory(adapter).openSimpleReadSession(schemaName, indexName, IndexableMap.class);
      // fieldArr limits which fields each returned IndexableMap carries.
      Collection<IndexableMap> found = simpleSession.find(query, fieldArr);

      List<TransactionValuesDto> list = new ArrayList<>();
      // Counts every hit seen, including skipped ones, so paging follows the order in which find
      // returns rows.
      long position = 0;
      for (IndexableMap data: found) {
        // Post-increment compares the old position: with start=2, limit=3 and 10 hits, positions 0
        // and 1 are skipped, positions 2, 3 and 4 are added, and the loop breaks at position 5
        // when the list holds 3.
        if (position++ < start) continue;
        // The size check comes after the skip check, so limit counts only items added; a limit of
        // 0 or less returns no items.
        if (list.size() >= limit) break;
        list.add(new TransactionValuesDto(data.fields()));
      }
      // total is the number of items returned, not a count over the whole index.
      ret.items(list).start(start).limit(limit).count(list.size()).total(list.size()).create();
    } catch (Exception e) {
      // Errors while iterating the hits also end here, so a partly built list is never returned.
      log.error(e.getLocalizedMessage(), e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    } finally {
      if (simpleSession != null) simpleSession.close();
    }
    // When found is empty or start is past its end, this still answers 200 with an empty item list
    // and count 0.
    return ResponseEntity.ok().body(ret.create());
  }

}
