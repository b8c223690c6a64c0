/*
 * Answers analysis searches with rule-estimation transaction rows for one estimation. It reads the
 * estimation id and the business unit from the filter criteria, checks the caller's rights to that
 * unit, and asks the rules service for the rows. The map-taking constructor stores this instance
 * under the swsedb key, so code holding that map can find the controller by schema. Rows are
 * returned in a ResourceCollection with status 200. Authorization, validation and service errors
 * become RestException errors with matching HTTP statuses.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.builder.criteria.RuleCriteria;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.rest.controller.RestController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

public class SASRuleEstTransactionsController extends RestController implements IAnalysisController {

    private static final String NOT_SUPPORTED_YET = "Not supported yet";
    /**
     * Key this controller is stored under when built with a delegator map.
     */
    private static final String SAS_SCHEMA_EDB = "swsedb";

    /**
     * Creates an unregistered instance; only the map-taking constructor adds it to a delegator.
     */
    public SASRuleEstTransactionsController() {
    }

    /**
     * Writes into the caller's map during construction, so that map must accept put.
     */
    public SASRuleEstTransactionsController(Map<String, IAnalysisController> delegator) {
        delegator.put(SAS_SCHEMA_EDB, this);
    }

    @Override
    public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response, String queryStr, String fields, String name, String schema, String scopeName, boolean risk, int limit, Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    @Override
    public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response, String queryStr, String fields, String name, String schema, String scopeName, boolean risk, int limit, Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    @Override
    public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response, String queryStr, String fields, String name, String schema, String scopeId, boolean risk, int limit, Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    /**
     * The order matters: criteria are parsed, the business unit is authorized, and the estimation
     * id is checked before the service runs. Any exception stops the steps after it.
     */
    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String filter, String fields, String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {

        List<Map<String, ?>> ret = new ArrayList<>();
        // Spring's splitter returns an empty array for null and keeps spaces, so "a, b" becomes
        // "a" and " b".
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        RuleCriteria rca = new RuleCriteria(filter, includeSomeFieldsOnly);
        // The returned Integer goes through String.valueOf, so 12 becomes "12" and a null result
        // becomes "null" rather than an exception.
        Integer businessUnitId = rca.withBusinessUnitId(-1);
        try {
            // The authorization check happens before any rows are read; an AuthorizationException
            // here ends the request as a 403.
            BusinessUnit bu = getDataMapper().map(getAuthorizedBusinessUnitItem(String.valueOf(businessUnitId), true), BusinessUnit.class);
            // A plain Java assert only runs when the JVM has assertions enabled, so it is not a
            // runtime guard in normal runs.
            assert bu != null;
            // Unlike the business unit lookup, null is passed here where that call passes -1.
            Integer estimateId = rca.withRuleSetId(null, "estimation");
            // Checked before the service call so the row query is not reached without this value;
            // "estimation.id" is the name given to the check.
            validateNotNull(request,estimateId,"estimation.id");
            // Paging values start and limit are forwarded unchanged together with the current user
            // name.
            List<Map<String, Object>> table = getRulesService().getRuleEstTransactions(getAuthorizationManager().getUsername(), estimateId, rca, bu, start, limit, includeSomeFieldsOnly);
            // A null table still yields 200 with an empty collection.
            if (table != null) {
                ret.addAll(table);
            }
        } catch (AuthorizationException e) {
            // Rejected access becomes status 403 with code 1, using the message localized to the
            // request locale.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            // Invalid input becomes status 400 with code 2.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            // Service failures become status 500 with code 3.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        }
        // The start offset is echoed, and the number of returned rows fills both count arguments;
        // 10 rows give 10 and 10L.
        ResourceCollection<Map<String, ?>> rc = new ResourceCollection<>(ret, start, ret.size(), (long) ret.size(), null, "application/vnd.sas.finance.rule.statistics+json;charset=utf-8", "rules");

        return new ResponseEntity<>(rc, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String filter, String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }
}
