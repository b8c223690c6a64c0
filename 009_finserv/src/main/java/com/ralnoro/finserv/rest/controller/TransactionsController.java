/*
 * Serves the /transactions endpoints. Search, facets, fraud and risk requests are forwarded to an
 * IAnalysisController, picked from a map by schema or by "schema.name". Four sub-controllers are
 * handed that map at construction. Analyst-marking updates and alerted-status lookups are handled
 * here directly, through services inherited from RestController. Failures reach the client as a
 * RestException carrying an HTTP status and a numeric error code.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionMarkingParams;
import com.ralnoro.finserv.creditfraud.fcm.util.TransactionEntityStatus;
import com.ralnoro.finserv.rest.controller.analysis.ESTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.FGTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.IAnalysisController;
import com.ralnoro.finserv.rest.controller.analysis.NativeTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.RuleMetricsController;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/transactions")
public class TransactionsController extends RestController implements IAnalysisController {
    private static final Logger LOGGER = Logger.getLogger(TransactionsController.class);
    /**
     * Regex handed to RestUtils.validatePattern for a non-empty name parameter in searchHits,
     * search, facets and risk, before the name is used to build a lookup key.
     */
    private static final String NAME_PATTERN = "\\w+";


    /**
     * Shared routing table for the analysis endpoints, keyed by a plain schema or by
     * "schema.name". It is filled only through the sub-controller constructors, and
     * getAnalysisController only reads it.
     */
    private final Map<String, IAnalysisController> delegator = new HashMap<String, IAnalysisController>(3);

    /**
     * Each sub-controller receives the same map, so whatever keys it holds after these four
     * constructors are the only schemas that getAnalysisController can resolve; the debug line
     * logs the resulting entry count.
     */
    public TransactionsController() {
        new ESTransactionsController(delegator);
        new NativeTransactionsController(delegator);
        new FGTransactionsController(delegator);
        new RuleMetricsController(delegator);
        LOGGER.debug("Initialized sub-controllers: " + delegator.size());
    }

    /**
     * The schema defaults to "TASDB_0" when null, and an exact schema entry is tried before
     * "schema.name". For example, schema "X" with name "acct" looks up "X" and then "X.acct"; if
     * both miss, the result is 400 with code 16. A null name yields the key "X.null". The
     * reassignment of schema stays local, so callers still forward their original, possibly null,
     * schema to the delegate.
     */
    private IAnalysisController getAnalysisController(String schema, String name) throws RestException {
        IAnalysisController delegate = null;
        // default to tasdb
        schema = (schema == null) ? "TASDB_0" : schema;
        // check on schema
        delegate = delegator.get(schema);
        if (delegate == null) {
            // fall back to a controller registered as "schema.name"
            delegate = delegator.get(schema + "." + name);
            if (delegate == null) {
                throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 16, "invalid schema"));
            }
        }
        return delegate;
    }

    @Override
    @RequestMapping(value="/search", method=RequestMethod.GET, produces={"application/json;charset=utf-8", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    public ResponseEntity<Map<String,?>> searchHits(
            HttpServletRequest request,
            @RequestParam(value="q", required=false) String queryStr,
            @RequestParam(value="name", required=false) String name,
            @RequestParam(value="schema", required=false) String schema,
            @RequestParam(value="scope", required=false) String scopeName,
            @RequestParam(value="risk", required=false, defaultValue="false") boolean risk,
            @RequestParam(value="start", required=false, defaultValue="0") long start,
            @RequestParam(value="limit", required=false, defaultValue="99") int limit,
            @RequestParam(value="tsoffset", required=false) Long tsOffset,
            @RequestParam(value="tsperiod", required=false) String tsPeriod
    ) throws RestException {
        // restrict name to word characters
        if (name != null && !name.isEmpty()) {
            // An empty or missing name skips the check, and the request is then routed by schema
            // alone or by "schema.null".
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        // All parameters are passed through unchanged, so paging defaults (start 0, limit 99) and
        // the time-series offset and period are interpreted by the delegate.
        return delegate.searchHits(request, queryStr, name, schema, scopeName, risk, start, limit, tsOffset, tsPeriod);
    }


    /**
     * The params="fields" condition makes this mapping apply only when a fields parameter is
     * present; GET requests without it reach searchHits instead.
     */
    @Override
    @RequestMapping(value="/search", method={RequestMethod.GET, RequestMethod.POST}, headers="Accept=application/json", params="fields", produces={"application/json;charset=utf-8", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<Map<String,?>>> search(
            HttpServletRequest request,
            @RequestParam(value="q", required=false) String queryStr,
            @RequestParam(value="fields", required=false) String fields,
            @RequestParam(value="name", required=false) String name,
            @RequestParam(value="schema", required=false) String schema,
            @RequestParam(value="scope", required=false) String scopeName,
            @RequestParam(value="risk", required=false, defaultValue="false") boolean risk,
            @RequestParam(value="start", required=false, defaultValue="0") long start,
            @RequestParam(value="limit", required=false, defaultValue="99") int limit,
            @RequestParam(value="tsoffset", required=false) Long tsOffset,
            @RequestParam(value="tsperiod", required=false) String tsPeriod
    ) throws RestException {
        // restrict name to word characters

        if (name != null && !name.isEmpty()) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.search(request, queryStr, fields, name, schema, scopeName, risk, start, limit, tsOffset, tsPeriod);
    }

    /**
     * The optional request body is forwarded as is, alongside the query string, for delegates that
     * take a search payload; the raw response is passed too, so the delegate can write to it.
     */
    @Override
    @RequestMapping(value="/facets", method={RequestMethod.GET, RequestMethod.POST}, headers="Accept=application/json", produces={"application/json;charset=utf-8", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    public ResponseEntity<Map<String,?>> facets(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value="q", required=false) String queryStr,
            @RequestParam(value="fields", required=false) String fields,
            @RequestParam(value="name", required=false) String name,
            @RequestParam(value="schema", required=false) String schema,
            @RequestParam(value="scope", required=false) String scopeId,
            @RequestParam(value="risk", required=false, defaultValue="false") boolean risk,
            @RequestParam(value="limit", required=false, defaultValue="99") int limit,
            @RequestParam(value="tsoffset", required=false) Long tsOffset,
            @RequestParam(value="tsperiod", required=false) String tsPeriod,
            @RequestBody(required=false) SearchPayloadDTO body) throws RestException {
        if (name != null && !name.isEmpty()) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.facets(request, response, queryStr, fields, name, schema, scopeId, risk, limit, tsOffset, tsPeriod, body);
    }

    /**
     * A non-empty name is required here and is rejected with 400 code 9 otherwise. The call is
     * answered by the delegate's fraud handler with the same arguments.
     */
    @Override
    @RequestMapping(value="/fraud", method={RequestMethod.GET, RequestMethod.POST}, headers="Accept=application/json", produces={"application/json;charset=utf-8", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    public ResponseEntity<Map<String,?>> fraud(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value="q", required=false) String queryStr,
            @RequestParam(value="fields", required=false) String fields,
            @RequestParam(value="name", required=false) String name,
            @RequestParam(value="schema", required=false) String schema,
            @RequestParam(value="scope", required=false) String scopeName,
            @RequestParam(value="risk", required=false, defaultValue="false") boolean risk,
            @RequestParam(value="limit", required=false, defaultValue="99") int limit,
            @RequestParam(value="tsoffset", required=false) Long tsOffset,
            @RequestParam(value="tsperiod", required=false) String tsPeriod,
            @RequestBody(required=false) SearchPayloadDTO body) throws RestException {
        if (name != null && !name.isEmpty()) {
	        // Routing uses the same schema-then-"schema.name" lookup, so an unknown schema still
	        // yields 400 code 16, not code 9.
	        IAnalysisController delegate = getAnalysisController(schema, name);
	        return delegate.fraud(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
        } else {
	        throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }
    }


    /**
     * Unlike the other analysis endpoints, the risk flag defaults to true here, and the first
     * produces type carries no charset.
     */
    @Override
    @RequestMapping(value="/risk", method={RequestMethod.POST, RequestMethod.GET}, headers="Accept=application/json", produces={"application/json", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    public ResponseEntity<Map<String,?>> risk(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value="q", required=false) String queryStr,
            @RequestParam(value="fields", required=false) String fields,
            @RequestParam(value="name", required=false) String name,
            @RequestParam(value="schema", required=false) String schema,
            @RequestParam(value="scope", required=false) String scopeName,
            @RequestParam(value="risk", required=false, defaultValue="true") boolean risk,
            @RequestParam(value="limit", required=false, defaultValue="99") int limit,
            @RequestParam(value="tsoffset", required=false) Long tsOffset,
            @RequestParam(value="tsperiod", required=false) String tsPeriod,
            @RequestBody(required=false) SearchPayloadDTO body) throws RestException {
        // restrict name to word characters
        if (name != null && !name.isEmpty()) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.risk(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
    }

    /**
     * Updates analyst markings for a set of transactions
     *
     * @param markings transaction analyst markings
     * @param req servlet request
     * @throws RestException
     */
    @RequestMapping(value = "/analystMarkings", method = RequestMethod.PUT,
                    headers = {"Accept=application/json"},
                    produces = { "application/json;charset=utf-8" })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateAnalystMarkings(@RequestBody List<TransactionMarkingParams> markings,
                                             HttpServletRequest req)
        throws RestException {

            // The table name and username are filled into every marking before the single batch
            // save, so the service receives fully populated entries. An empty list still reaches
            // saveAnalystMarkings.
            try {
                for (TransactionMarkingParams marking : markings) {
                    // The table name is resolved per marking from its own type, so one request may
                    // target several transaction tables.
                    marking.setTranTableName(super.getTransactionService().getTransactionTableName(marking.getType()));
                    // The username always comes from the authorization manager, overwriting any
                    // value sent in the request body.
                    marking.setUsername(super.getAuthorizationManager().getUsername());
                }

                super.getTransactionService().saveAnalystMarkings(markings);

            } catch(ServiceException e) {
                // Service failures become 500 with code 1, and the message is localized to the
                // request's locale.
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
                        e.getLocalizedMessage(req.getLocale()));
                throw new RestException(err);
            }

        }

    /**
     * Returns the alerted status of entities on one transaction, serialized by hand so that the
     * fields parameter can limit which bean properties appear in the JSON.
     */
    @RequestMapping(value = "/alertedStatus",
            method = RequestMethod.GET,
            headers = {"Accept=application/json"},
            produces = { "application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8" })
    public ResponseEntity<String> getAlertedStatus(
            @RequestParam(value="transactionStorageType", required=true) String transactionStorageType,
            @RequestParam(value="transactionId", required=true) Long transactionId,
            @RequestParam(value="alertTypeId", required=false) String alertTypeId,
            @RequestParam(value="fields", required=false) String fields) throws RestException {
        String ret = null;

        List<TransactionEntityStatus> transactionEntities = null;
        Object alerted = null;

        try {
            // The storage type is upper-cased before the lookup, so "native" and "NATIVE" reach
            // the service identically.
            transactionEntities = getAlertService().getEntityAlertedStatusOnTransaction(transactionId, transactionStorageType.toUpperCase());

            if (alertTypeId != null) {
                for(TransactionEntityStatus entityStatus: transactionEntities) {
                    // The comparison ignores case and stops at the first match. With alertTypeId
                    // "card" and entity types [ACCOUNT, CARD], only the CARD entry is serialized.
                    if (entityStatus.getEntityType().getType().compareToIgnoreCase(alertTypeId) == 0) {
                        alerted = entityStatus;
                        break;
                    }
                }
            } else {
                // Without alertTypeId, the whole list is serialized, which produces a JSON array
                // rather than a single object.
                alerted = transactionEntities;
            }
        } catch(ServiceException e) {
            // Unlike updateAnalystMarkings, this message is not localized to a request locale.
            throw new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
                    e.getLocalizedMessage()));
        }

        ObjectMapper mapper = null;
        ObjectWriter writer = null;
        try {
            // When alertTypeId matches nothing, alerted stays null, nothing is serialized, and the
            // body is null with status OK.
            if (alerted != null) {
                mapper =  this.getObjectMapper();
                // Spring's helper returns an empty array for a null or empty fields value.
                // "id,status" becomes ["id","status"], and filterOutAllExcept then keeps only
                // those two properties.
                String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
                FilterProvider filterProvider = null;
                if (includeSomeFieldsOnly.length > 0) {
                    filterProvider = new SimpleFilterProvider().addFilter("includeFields",
                            SimpleBeanPropertyFilter.filterOutAllExcept(includeSomeFieldsOnly));
                }
                else {
                    // This branch is reached only with an empty array, so serializeAllExcept
                    // excludes nothing and every property is written.
                    filterProvider = new SimpleFilterProvider().addFilter("includeFields",
                            SimpleBeanPropertyFilter.serializeAllExcept(includeSomeFieldsOnly));
                }
                writer = mapper.writer(filterProvider);
                ret = writer.writeValueAsString(alerted);
            }
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new ResponseEntity<String>(ret, HttpStatus.OK);
    }



}
