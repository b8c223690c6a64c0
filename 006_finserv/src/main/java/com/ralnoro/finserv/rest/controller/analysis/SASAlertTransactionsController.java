/*
 * Answers analysis searches with test rule alert rows: the filter and field list become a
 * RuleCriteria, the business unit is resolved through an authorization check, and the rules
 * service returns the matching rows. The map-taking constructor stores this instance under the
 * swsrdb key, so code holding that map can look the controller up by schema. Results are wrapped
 * in a ResourceCollection and returned with status 200. Authorization, validation and service
 * failures are each turned into a RestException that carries an HTTP status and a numeric code.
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

public class SASAlertTransactionsController extends RestController implements IAnalysisController {

    private static final String NOT_SUPPORTED_YET = "Not supported yet";
    /**
     * Key under which the delegator constructor registers this controller.
     */
    private static final String SAS_SCHEMA_RDB = "swsrdb";

    /**
     * Leaves the controller out of any delegator map; only the other constructor registers it.
     */
    public SASAlertTransactionsController() {
    }

    /**
     * The caller owns the map and must pass a mutable one, because put is called on it during
     * construction.
     */
    public SASAlertTransactionsController(Map<String, IAnalysisController> delegator) {
        delegator.put(SAS_SCHEMA_RDB, this);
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
     * Builds the result in one pass: criteria first, then the authorized business unit, then the
     * service rows, then the collection wrapper. An exception at any step stops the ones after it.
     */
    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String filter, String fields, String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {

        List<Map<String, ?>> ret = new ArrayList<>();
        // Spring returns an empty array for a null field list and does not trim, so "id, score"
        // yields "id" and " score".
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        RuleCriteria rca = new RuleCriteria(filter, includeSomeFieldsOnly);
        // String.valueOf on the returned Integer gives "7" for 7, and gives the text "null" rather
        // than throwing if the criteria return null.
        Integer businessUnitId = rca.withBusinessUnitId(-1);
        try {
            // Runs before any rows are read, so a caller without rights to the unit gets a 403 and
            // the service is never called.
            BusinessUnit bu = getDataMapper().map(getAuthorizedBusinessUnitItem(String.valueOf(businessUnitId), true), BusinessUnit.class);
            // The start and limit paging values are passed through unchanged, together with the
            // user name from the authorization manager.
            List<Map<String, Object>> table = getRulesService().getTestRuleAlerts(getAuthorizationManager().getUsername(), rca, bu, start, limit, includeSomeFieldsOnly);
            // A null table is treated like an empty one, so the response is still 200 with an
            // empty collection.
            if (table != null) {
                ret.addAll(table);
            }
        } catch (AuthorizationException e) {
            // Failed authorization becomes status 403 with code 1, using a message localized to
            // the request's locale.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            // Validation problems in the criteria or inputs become status 400 with code 2.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            // Failures inside the service become status 500 with code 3.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        }
        // The requested start offset is echoed back, and the row count goes into both count
        // arguments; for example, 25 rows give 25 and 25L.
        ResourceCollection<Map<String, ?>> rc = new ResourceCollection<>(ret, start, ret.size(), (long) ret.size(), null, "application/vnd.sas.finance.rule.statistics+json;charset=utf-8", "rules");

        return new ResponseEntity<>(rc, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String filter, String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }
}
