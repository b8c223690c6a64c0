/*
 * Serves two GET reports as JSON under /reports. Each handler splits its comma-separated query
 * parameters into arrays and fetches rows from the reporting service that RestController looks up.
 * It then collapses rows that share a key in an insertion-ordered map and wraps the remaining rows
 * with per-field filtering. The result goes back as a ResourceCollection with HTTP 200. An
 * AuthorizationException becomes a RestException carrying 403 and code 1, and a ServiceException
 * one carrying 500 and code 2; the inherited handler turns these into error responses.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.ReportAlertPerformance;
import com.ralnoro.finserv.creditfraud.fcm.domain.ReportUserCount;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/reports")
public class ReportsController extends RestController {

    @RequestMapping(value = { "alertPerformance" }, method = RequestMethod.GET, headers = { "Accept=application/json" }, produces = { SFM_COLLECTION_JSON_VALUE, SFM_APPLICATION_JSON_VALUE })
    public ResponseEntity<ResourceCollection<MappingJacksonValue<ReportAlertPerformance>>> getAlertPerformanceReport(@RequestParam(value = "fields", required = false) String fields,
            @RequestParam(value = "startTS", required = false) String startTS,
            @RequestParam(value = "endTS", required = false) String endTS,
            @RequestParam(value = "multiOrgs", required = false) String multiOrgs,
            @RequestParam(value = "businessUnits", required = false) String businessUnits)
            throws RestException {

        // Spring returns an empty array for a null or empty parameter, so later calls get an array
        // and never null; "a,b" becomes {"a","b"} and the parts are not trimmed.
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        String[] multiOrgsArray = StringUtils.commaDelimitedListToStringArray(multiOrgs);
        String[] businessUnitsArray = StringUtils.commaDelimitedListToStringArray(businessUnits);
        List<ReportAlertPerformance> alertPerf = null;
        // make sure we have a unique entry for each combination
        Map<String, ReportAlertPerformance> result = new LinkedHashMap<String, ReportAlertPerformance>();
        ResourceCollection<MappingJacksonValue<ReportAlertPerformance>> rc = null;
        List<ReportAlertPerformance> retObjs = new ArrayList<ReportAlertPerformance>(0);

        try {
            // The time bounds are passed on as the raw request strings; parsing and checking them
            // is left to the reporting service.
            alertPerf = getReportingService().getAlertPerformance(startTS, endTS, multiOrgsArray, businessUnitsArray);

            // A null list from the service would throw NullPointerException here, and that
            // exception is not caught by either catch block.
            for (Iterator<ReportAlertPerformance> it = alertPerf.iterator(); it.hasNext(); ) {
                ReportAlertPerformance report = it.next();
                // Strategy, queue, action type and service method code are joined with no
                // separator, and a null part turns into the text "null". A later row with the same
                // key replaces the earlier value, but LinkedHashMap keeps the first row's
                // position. For example, two rows that both give "S1Q1AX" leave one entry in
                // first-seen order holding the second row.
                result.put(report.getStrategyName() + report.getQueueName() + report.getActionType() + report.getServiceMethodCode(), report);
            }
            // Copies the surviving rows in first-insertion order; an empty service result gives an
            // empty list and an empty collection.
            retObjs = new ArrayList<ReportAlertPerformance>(result.values());

            List<MappingJacksonValue<ReportAlertPerformance>> ret = MappingJacksonValue.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);
            // The collection gets the wrapped list and its size, the report media type and the
            // report name "alertPerformance".
            rc = new ResourceCollection<MappingJacksonValue<ReportAlertPerformance>>(ret, 0L, ret.size(), (long) ret.size(), null, REPORT_JSON_VALUE, "alertPerformance");
        }
        catch (AuthorizationException e) {
            // 403 with application error code 1; the service's message is passed through
            // unchanged.
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
            throw new RestException(err);
        }
        catch (ServiceException e) {
            // 500 with application error code 2; other runtime exceptions are not caught here and
            // propagate as they are.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
            throw new RestException(err);
        }

        // rc is always set when this line is reached, because both catch paths throw.
        return new ResponseEntity<ResourceCollection<MappingJacksonValue<ReportAlertPerformance>>>(rc, HttpStatus.OK);
    }

    @RequestMapping(value = { "userCount" }, method = RequestMethod.GET, headers = { "Accept=application/json" }, produces = { SFM_COLLECTION_JSON_VALUE, SFM_APPLICATION_JSON_VALUE })
    public ResponseEntity<ResourceCollection<MappingJacksonValue<ReportUserCount>>> getUserCountReport(@RequestParam(value = "fields", required = false) String fields)
            throws RestException {

        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        List<ReportUserCount> userCount = null;
        // Unlike the alert report, every row is stored under one fixed key.
        Map<String, ReportUserCount> result = new LinkedHashMap<String, ReportUserCount>();
        ResourceCollection<MappingJacksonValue<ReportUserCount>> rc = null;
        List<ReportUserCount> retObjs = new ArrayList<ReportUserCount>(0);

        try {
            userCount = getReportingService().getUserCount();
            for (Iterator<ReportUserCount> it = userCount.iterator(); it.hasNext(); ) {
                ReportUserCount report = it.next();
                // Each row overwrites the previous one under "1", so at most one row is returned
                // and it is the last one the service gave; an empty result gives an empty
                // collection.
                result.put("1", report);
            }
            retObjs = new ArrayList<ReportUserCount>(result.values());

            List<MappingJacksonValue<ReportUserCount>> ret = MappingJacksonValue.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);
            // Built the same way as the alert report, but under the name "userCount".
            rc = new ResourceCollection<MappingJacksonValue<ReportUserCount>>(ret, 0L, ret.size(), (long) ret.size(), null, REPORT_JSON_VALUE, "userCount");
        }
        catch (AuthorizationException e) {
            // Same error mapping as the alert report: 403 with code 1.
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
            throw new RestException(err);
        }
        catch (ServiceException e) {
            // 500 with code 2.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
            throw new RestException(err);
        }

        return new ResponseEntity<ResourceCollection<MappingJacksonValue<ReportUserCount>>>(rc, HttpStatus.OK);
    }


}
