/*
 * Serves one page of the alert rows from a rule test run as a REST collection. When built with a
 * map, the instance registers under the "swsrdb" key; every other analysis operation throws
 * UnsupportedOperationException. search parses the business unit and rule ids from the filter and
 * resolves the business unit for the current user. It then fetches a page of test alerts and a
 * total row count. Each row's ALERT_VALUE is masked according to the matching alert type, and the
 * page is returned as a ResourceCollection. Unlike the estimation variant, no estimation id is
 * read, and the count comes from a results table whose name is derived for the current user.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;
import com.ralnoro.finserv.creditfraud.mapper.builder.criteria.RuleCriteria;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.rest.controller.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

public class SASAlertTransactionsController extends RestController implements IAnalysisController {

	/**
	 * Message of each UnsupportedOperationException thrown below.
	 */
	private static final String NOT_SUPPORTED_YET = "Not supported yet";

	/**
	 * SASRuleTransactionsController registers under this same key. With a shared map, only the
	 * instance constructed last stays mapped.
	 */
	private static final String SAS_SCHEMA_RDB = "swsrdb";

	/**
	 * Leaves the instance out of any delegator map.
	 */
	public SASAlertTransactionsController() {
		super();
	}

	/**
	 * The map must be non-null and modifiable, and an existing entry for the key is overwritten.
	 */
	public SASAlertTransactionsController(final Map<String, IAnalysisController> delegator) {
		super();
		delegator.put(SAS_SCHEMA_RDB, this);

	}

	/**
	 * Throws UnsupportedOperationException without reading its arguments, as do risk and facets.
	 */
	@Override
	public ResponseEntity<Map<String, ?>> fraud(final HttpServletRequest request, final HttpServletResponse response, final String queryStr, final String fields, final String name, final String schema,
			final String scopeName, final boolean risk, final int limit, final Long tsOffset, final String tsPeriod, final SearchPayloadDTO body) throws RestException {
		throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

	@Override
	public ResponseEntity<Map<String, ?>> risk(final HttpServletRequest request, final HttpServletResponse response, final String queryStr, final String fields, final String name, final String schema,
			final String scopeName, final boolean risk, final int limit, final Long tsOffset, final String tsPeriod, final SearchPayloadDTO body) throws RestException {
		throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

	@Override
	public ResponseEntity<Map<String, ?>> facets(final HttpServletRequest request, final HttpServletResponse response, final String queryStr, final String fields, final String name, final String schema,
			final String scopeId, final boolean risk, final int limit, final Long tsOffset, final String tsPeriod, final SearchPayloadDTO body) throws RestException {
		throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

	/**
	 * Reads filter, fields, start, limit and the request's locale; the other parameters are
	 * ignored.
	 */
	@Override
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String filter, String fields, String name, String schema, String scopeName, boolean risk, long start, int limit,
			Long tsOffset, String tsPeriod) throws RestException {
		List<Map<String, ?>> ret = new ArrayList<>();
        // A null or empty fields string becomes an empty array, which is passed on unchanged.
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        RuleCriteria rca = new RuleCriteria(filter, includeSomeFieldsOnly);
        // -1 is passed as the default argument when reading the id from the filter. String.valueOf
        // would render a null id as "null".
        Integer businessUnitId = rca.withBusinessUnitId(-1);
        // The try block assigns this on every path that reaches the response.
        long count = 0;
        try {
        	// AuthorizationException from here or from any later call in the block maps to 403.
        	final var businessUnit = getAuthorizedBusinessUnitItem(String.valueOf(businessUnitId), true);
        	// Maps the authorized item to the BusinessUnit domain type that the rules service
        	// expects.
        	BusinessUnit bu = getDataMapper().map(businessUnit, BusinessUnit.class);
            // No estimation id is read or validated here. The service gets only the user,
            // criteria, unit, page bounds and field list.
            List<Map<String, Object>> table = getRulesService().getTestRuleAlerts(getAuthorizationManager().getUsername(), rca, bu, start, limit, includeSomeFieldsOnly);
            // every row of the results (of the filter's rule), not only those of this page
            Integer ruleId = rca.withRuleId(null);
            // The table name comes from a RuleTestRaptorImpl built for the current user, with
            // "_ALERT" appended. The context "ruleTest" is passed with a null id, and the where
            // argument is null without a rule id or, for rule 7, where RULE_ID=7.
            count = getRulesService().getTableRowCount(new RuleTestRaptorImpl(getAuthorizationManager().getUsername()).getResultsTableName(true) + "_ALERT", ruleId == null ? null : "where RULE_ID=" + ruleId, "ruleTest", null, getAuthorizationManager().getUsername());
            // When the service returns null, the response holds an empty page with the count
            // above.
            if (table != null) {
                // Get alert type meta data.
                Map<String, AlertType> alertTypeInfo = getRulesService().getAlertTypeInfo(null,null);

                // Rows are edited in place. Each row gets a fresh linear scan over the alert type
                // values.
                for (Map<String, Object> map : table) {
                    Iterator<AlertType> it = alertTypeInfo.values().iterator();
                    while (it.hasNext()) {
                        AlertType alertType = it.next();
                        // A null or missing ALERT_TYPE turns into null and equals no code. A type
                        // whose getCode() is null would throw here.
                        if (alertType.getCode().equals(Objects.toString(map.get("ALERT_TYPE"), null))){
                            String maskingType = alertType.getMaskingType();
                            // Masks only when the type has a non-empty masking type and the row
                            // has a non-null value. The value is converted with toString, so
                            // non-string values come back as strings.
                            if (!org.apache.commons.lang3.StringUtils.EMPTY.equals(maskingType) && maskingType != null && map.get("ALERT_VALUE") != null) {
                                map.put("ALERT_VALUE", MaskingUtil.getMaskedString(map.get("ALERT_VALUE").toString(), maskingType));
                            }
                            // Only the first matching type is used for each row.
                            break;
                        }
                    }
                }
                ret.addAll(table);
            }
        } catch (AuthorizationException e) {
            // Status 403, error code 1, with a message localized to the request's locale.
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            // Status 400, error code 2.
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            // Status 500, error code 3. Unchecked exceptions bypass this mapping.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(request.getLocale()));
            throw new RestException(err);
        }
        // Start echoes the requested offset. The limit is the size of this page, the count that of
        // every matching row.
        ResourceCollection<Map<String, ?>> rc = new ResourceCollection<>(ret, start, ret.size(), count, null, "application/vnd.sas.finance.rule.statistics+json;charset=utf-8", "rules");
        // Returns 200 whenever the try block completes, even for an empty page.
        return new ResponseEntity<>(rc, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String filter, String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod)
			throws RestException {
        // Unimplemented, like fraud, risk and facets above.
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

}
