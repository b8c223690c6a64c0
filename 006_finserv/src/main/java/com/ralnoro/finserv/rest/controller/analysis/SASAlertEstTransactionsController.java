/*
 * Serves estimated rule alerts. Only search is implemented, registered under the key swsedb, and
 * it takes its inputs from the filter expression rather than the query or name parameters. The
 * filter is parsed into rule criteria that yield the business unit, the estimation id and an
 * optional rule id. The business unit is resolved through the authorized lookup, a page of alerts
 * is fetched from the rules service, and a separate count query supplies the collection total.
 * Authorization, validation and service failures become 403, 400 and 500 errors with codes 1, 2
 * and 3, with messages localized to the request's locale.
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

/**
 * This class implements the AnalysisSearchService REST services
 */
public class SASAlertEstTransactionsController extends RestController implements IAnalysisController
{
    /**
     * Message of the exception thrown by each operation other than search.
     */
    private static final String NOT_SUPPORTED_YET = "Not supported yet";
    /**
     * Registration key of this controller in the delegator map.
     */
    private static final String SAS_SCHEMA_EDB = "swsedb";

    public SASAlertEstTransactionsController()
    {
    }

    /**
     * Constructor
     *
     * @param delegator map this controller registers itself in under its schema key
     */
    public SASAlertEstTransactionsController(Map<String, IAnalysisController> delegator)
    {
        // Registers under SAS_SCHEMA_EDB, replacing any controller already stored under that key.
        delegator.put(SAS_SCHEMA_EDB, this);
    }

    @Override
    public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response,
                                                String queryStr, String fields, String name, String schema,
                                                String scopeName, boolean risk, int limit,
                                                Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    {
        // Like the other unsupported operations here, this throws an unchecked exception rather
        // than a RestException.
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    @Override
    public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response,
                                               String queryStr, String fields, String name, String schema,
                                               String scopeName, boolean risk, int limit,
                                               Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    @Override
    public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response,
                                                 String queryStr, String fields, String name, String schema, String scopeId,
                                                 boolean risk, int limit,
                                                 Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request,
                                                                     String queryStr, String filter,
                                                                     String fields, String name, String schema, String scopeName,
                                                                     boolean risk, long start, int limit,
                                                                     Long tsOffset, String tsPeriod) throws RestException
    {
        List<Map<String, ?>> ret = new ArrayList<>();
        // Spring's comma-delimited split returns an empty array for a null field list, so the
        // criteria and the rules service never receive null here.
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);

        // Apart from paging and fields, everything this search needs comes from the parsed filter.
        RuleCriteria rca = new RuleCriteria(filter, includeSomeFieldsOnly);
        // The value read with -1 as argument is turned into text by String.valueOf for the
        // business-unit lookup below.
        Integer businessUnitId = rca.withBusinessUnitId(-1);
        long count = 0;

        // the authorized business unit lookup also checks the user's access to it
        try
        {
            // The authorized item is converted into the domain BusinessUnit type that the rules
            // service takes.
            BusinessUnit bu = getDataMapper().map(getAuthorizedBusinessUnitItem(String.valueOf(businessUnitId), true), BusinessUnit.class);

            // Checked only when the JVM runs with assertions enabled; otherwise a null unit goes
            // on to the rules service.
            assert bu != null;
            /*
             * Retrieve estimate id
             */
            Integer estimateId = rca.withRuleSetId(null, "estimation");
            // Checked under the label estimation.id before the id is used in both service calls
            // below.
            validateNotNull(request, estimateId, "estimation.id");
            // The current user's name, the estimation id, the criteria and the business unit scope
            // the query; start and limit choose the page and the field array limits the columns.
            List<Map<String, Object>> table = getRulesService().getRuleEstAlerts(getAuthorizationManager().getUsername(), estimateId, rca, bu, start, limit, includeSomeFieldsOnly);
            // every alert of the estimation (of the filter's rule), not only those of this page
            Integer ruleId = rca.withRuleId(null);
            // Counts rows of RESULTS.DETAIL_ALERT for the estimation. With rule id 7 the clause is
            // "where RULE_ID=7"; with no rule id no clause is passed and every alert of the
            // estimation is counted.
            count = getRulesService().getTableRowCount("RESULTS.DETAIL_ALERT", ruleId == null ? null : "where RULE_ID=" + ruleId, "estimation", estimateId, getAuthorizationManager().getUsername());
            // A null table leaves the page empty, and the count is still reported as the total.
            if (table != null)
                ret.addAll(table);
        }
        catch (AuthorizationException e)
        {
            // Access failures become 403 with code 1.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        }
        catch (ValidatorException e)
        {
            // Validation failures become 400 with code 2.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        }
        catch (ServiceException e)
        {
            // Service failures become 500 with code 3 here, whereas the native controller maps
            // them to 400.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        }

        // the count is that of every matching row, the limit the size of this page
        ResourceCollection<Map<String, ?>> rc
          = new ResourceCollection<>(ret, start, ret.size(), count,
                null,
                "application/vnd.sas.finance.rule.statistics+json;charset=utf-8",
                "rules");

        // Returns 200 with the page, and the total comes from the count query rather than the page
        // size.
        return new ResponseEntity<>(rc, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request,
                                                     String queryStr, String filter,
                                                     String name, String schema, String scopeName,
                                                     boolean risk, long start, int limit,
                                                     Long tsOffset, String tsPeriod) throws RestException
    {
        // Unsupported like the other operations apart from search, and thrown as an unchecked
        // exception.
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }
}
