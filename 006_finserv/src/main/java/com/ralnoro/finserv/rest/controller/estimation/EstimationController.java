package com.ralnoro.finserv.rest.controller.estimation;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.I18nException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;
import com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTOs;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationDecisionMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationQueueMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRuleMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTransactionInfo;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.rest.controller.RestController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Estimation Controller
 * 
 */
@Controller
@RequestMapping("/businessunits")
public class EstimationController extends RestController {

    /**
     * This is used as a headers condition, so a request whose Accept header does not match is not
     * routed to the handlers that use it. The metrics and rule endpoints use the plain
     * "Accept=application/json" form instead.
     */
    private static final String ACCEPT_APPLICATION_JSON = "Accept=application/json;charset=utf-8";


    /**
     * Cancel the estimation with the given id. If there is an error canceling
     * the estimation an exception will be thrown.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         the <code>CancelEstimationResult</code>
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/cancel", method = RequestMethod.PUT, 
            headers = ACCEPT_APPLICATION_JSON, produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationControllerHelper.CancelEstimationResult> cancelEstimation(HttpServletRequest request,
                                                                                 @PathVariable long businessUnitId,
                                                                                 @PathVariable int estimationId) 
                                                                                 throws RestException {
        EstimationControllerHelper.CancelEstimationResult answer = null;
        try {

            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            // estimationId is a primitive int, so a path segment that is not a number fails
            // binding before this method runs.
            answer = getEstimationControllerHelper(request.getLocale()).cancelEstimation(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            // Error codes are used the same way throughout this controller: 1 is an authorization
            // failure with HTTP 403, 2 is a service failure with 500, 3 is "not found" with 404
            // (or "no transactions" on create, with 500), and 6 is an I/O or unexpected failure
            // with 500.
            throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 1,
                    ae.getLocalizedMessage(request.getLocale())));
        } catch (ServiceException se) {
            throw new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    2, se.getLocalizedMessage(request.getLocale())));
        }

        // The response is 200, with the helper's cancel result as the body.
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * Create a new estimation
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationParams estimation parameters
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         the new estimation
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/", method = RequestMethod.POST, headers = ACCEPT_APPLICATION_JSON,
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<RuleEstimate> createEstimation(HttpServletRequest request, 
                                                                       @PathVariable Long businessUnitId,
            @RequestBody NewEstimationParameters estimationParams) throws RestException {
        RuleEstimate answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            // The request locale is stored on the parameters before the helper runs, so the helper
            // works with the caller's locale and not a server default.
            estimationParams.setLocale(request.getLocale());
            answer = getEstimationControllerHelper(request.getLocale()).createEstimation(businessUnit, estimationParams);
        } catch (AuthorizationException ae) {
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    ae.getLocalizedMessage(request.getLocale()));
            throw new RestException(error);
        } catch (ServiceException se) {
            // The entry is null-checked first because a ServiceException may carry no message
            // entry. Only an entry whose key equals the NO_TRANSACTIONS message key changes the
            // error code.
            boolean isNoTransactionsException = ((se.getEntry() != null) && (se.getEntry().getKey()
                    .equals(EstimationControllerHelper.ExceptionMessage.NO_TRANSACTIONS.getMessageKey())));

            // Code 3 lets the client tell "no transactions to estimate" apart from other service
            // failures, which get code 2. The HTTP status is 500 in both cases.
            int errorCode = isNoTransactionsException ? 3
                    : 2;

            Error error = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), errorCode,
                    se.getLocalizedMessage(request.getLocale()));
            throw new RestException(error);
         }

        // The response is 201 because a new estimation was created, and the body is the
        // RuleEstimate the helper returned.
        return new ResponseEntity<>(answer, HttpStatus.CREATED);
    }

    /**
     * Delete all of the estimations identified by items.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param items estimations to delete
     * @throws RestException
     */
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/{businessUnitId}/estimations/", method = RequestMethod.DELETE, 
            headers = ACCEPT_APPLICATION_JSON)

    public void deleteEstimations(HttpServletRequest request, @PathVariable Long businessUnitId, 
                                 @RequestBody Collection<AnyDTO<Integer>> items)
            throws RestException {
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            // A set is used, so an id listed twice in the body reaches the helper only once. An
            // empty body list becomes an empty set, which is still passed to the helper.
            Collection<Integer> estimationIds = new HashSet<>();
            for (AnyDTO<Integer> estimation : items) {
                estimationIds.add(estimation.getId());
            }
            // Only the de-duplicated ids are sent to the helper; the DTO wrappers are dropped.
            getEstimationControllerHelper(request.getLocale()).deleteEstimations(businessUnit, estimationIds);
        } catch (AuthorizationException ae) {
            throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 1,
                    ae.getLocalizedMessage(request.getLocale())));
        } catch (ServiceException se) {
            throw new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    2, se.getLocalizedMessage(request.getLocale())));
        }
    }


    /**
     * Return all of the max fired transactions settings needed by the UI.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         the <code>EstimationFiredTransactionsSettings</code>
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/maxFiredTransactionsSettings", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationControllerHelper.EstimationFiredTransactionsSettings> getEstimationFiredTransactionsSettings(HttpServletRequest request, 
                                                                @PathVariable String businessUnitId)
            throws RestException {
        EstimationControllerHelper.EstimationFiredTransactionsSettings answer = null;
        try {
            // The helper is not given the business unit, so only service failures are mapped here,
            // to 500 with code 2.
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            answer = helper.getEstimationFiredTransactionsSettings();
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        return new ResponseEntity<> (answer, HttpStatus.OK);
    }

    /**
     * Return all of the estimations associated with the passed in business unit 
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         a collection of <code>RuleEstimate</code>s
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = { "application/vnd.sas.collection+json;charset=utf-8",
                    "application/vnd.sas.finance.decision.estimation+json;charset=utf-8" })
    public ResponseEntity<ResourceCollection<RuleEstimate>> getEstimations(HttpServletRequest request, 
            @PathVariable long businessUnitId,
            @RequestParam(value = "showAll", required = false) String showAll,
            @RequestParam(value = "filter", required = false) String filteredQuery)
            throws RestException {
        List<RuleEstimate> estimates = new ArrayList<>(0);
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper estimationControllerHelper = getEstimationControllerHelper(request.getLocale());
            estimates = estimationControllerHelper.getEstimations(request, businessUnit);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // getEstimations doesn't support paging so we have to create the
        // resource collection ourselves
        ResourceCollection<RuleEstimate> resourceCollection = new ResourceCollection<>(estimates, 0L,
                estimates.size(), Long.valueOf(estimates.size()), null,
                "application/vnd.sas.finance.decision.estimation+json;charset=utf-8", "estimations");

        // The collection covers the whole list as a single page. For 7 estimates it has start 0,
        // limit 7 and count 7; an empty list gives 0, 0 and 0.
        return new ResponseEntity<>(resourceCollection, HttpStatus.OK);
    }

    /**
     * Get the estimation log specified by estimationId.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         the estimation log
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/log", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = "text/html;charset=utf-8")
    public ResponseEntity<String> getLog(HttpServletRequest request, 
            @PathVariable long businessUnitId,
            @PathVariable Integer estimationId,
            @RequestParam(value = "filter", required = false) String filteredQuery,
            HttpServletResponse response)
            throws RestException {
        String answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper estimationControllerHelper = getEstimationControllerHelper(request.getLocale());
            answer = estimationControllerHelper.getLogRendered(request, businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null log from the helper means there is nothing to render for this estimation. It is
        // reported as 404 with code 3 and the shared "does not exist" text in the request locale.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", request.getLocale());
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }

        // The headers are set before anything is written. Once printing starts the response may be
        // committed, and header changes made after that point are ignored.
        response.setContentType("text/html;charset=utf-8");
        // The attachment name is a fresh random UUID plus ".html", so it differs on every download
        // and does not contain the estimation id.
        response.setHeader("Content-disposition", "attachment;filename=" + UUID.randomUUID() + ".html");
            
        ServletOutputStream out;
        try {
            out = response.getOutputStream();            
            // The rendered log is written straight to the servlet stream. The ResponseEntity
            // returned below carries only the status and no body.
            out.write(answer.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // IOException is not an I18nException, so newRestException cannot be used here. Its
            // plain localized message is sent with code 6.
            Error error = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6,
                    e.getLocalizedMessage());
            throw new RestException(error);            
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Creates an Excel spreadsheet of the estimation transactions for the
     * current user and streams it back down to the user.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param response HTTPServletResponce used to stream back the Excel file
     * @param estimationId established initially by {@link #createEstimation}
     * @param ruleId optional rule id to use as a filter
     * @param type optional transaction type to use as a filter
     * @return a <code>ResponseEntity</code> containing a HTTP status code
     * @throws RestException 
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/exportTransactionsToExcel", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON, 
            produces = "application/octet-stream;charset=utf-8")
    public ResponseEntity<String> exportTransactionsToExcel(HttpServletRequest request, HttpServletResponse response, 
            @PathVariable Integer estimationId, 
            @RequestParam(required = false) Integer ruleId,
            @RequestParam(required = false, defaultValue = "decisions") String type
        ) 
            throws RestException {
        try {
            EstimationControllerHelper controllerHelper = getEstimationControllerHelper(request.getLocale());

            // The workbook is built for the user name of the current request, as reported by the
            // authorization manager.
            String userName = getAuthorizationManager().getUsername();
            String filePath = controllerHelper.createEstimationTransactionsExcel(userName, estimationId, ruleId, type);

            // A null path means the helper produced no file for this estimation. It is reported as
            // 404 with code 3 instead of attempting a download.
            if (filePath == null) {
                String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", request.getLocale());
                throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
            }

            // This streams the file into the response, so the ResponseEntity returned afterwards
            // carries only the status and no body.
            controllerHelper.downloadExcelFile(response, filePath);

        }
        catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        }
        catch (RestException re) {
            throw re;
        }
        catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        } 
        catch (Exception e) {
            Error error = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6,
                    e.getLocalizedMessage());
            throw new RestException(error); 
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }
    
    /**
     * Get the estimation log messages specified by estimationId.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         the estimation log messages
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/logMessages", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON, 
            produces = { "application/vnd.sas.collection+json;charset=utf-8", 
                         "application/vnd.sas.finance.decision.estimation+json;charset=utf-8" })
    public ResponseEntity<LogEventDTOs> getLogMessages(HttpServletRequest request,
            @PathVariable long businessUnitId, 
            @PathVariable Integer estimationId,
            @RequestParam(value = "filter", required = false) String filteredQuery)
            throws RestException {
        LogEventDTOs answer = null;
        try {
            // Only the request and the estimation id go to the helper. Authorization failures
            // raised inside the helper still map to 403 with code 1.
            answer = getEstimationControllerHelper(request.getLocale()).getLogMessages(request, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null result is reported as 404 with code 3, the same as the other per-estimation
        // lookups.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", request.getLocale());
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * Get the estimation performance metrics specified by estimationId.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @return a <code>ResponseEntity</code> containing a HTTP status code and the timing metrics
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/timingMetrics", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON, 
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationTimingMetricsDto> getEstimationTimingMetrics(HttpServletRequest request,
                                                                               @PathVariable long businessUnitId,
                                                                               @PathVariable Integer estimationId)
            throws RestException {
        // The locale is read once and used for both the helper and the not-found message.
        Locale locale  = request.getLocale();
        EstimationTimingMetricsDto answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            answer = getEstimationControllerHelper(locale).getEstimationTimingMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null metrics result means nothing is known for this estimation, reported as 404 with
        // code 3.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * Get the decision aggregated performance metrics specified by estimationId.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @return a <code>ResponseEntity</code> containing a HTTP status code and the decision metrics
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/decisionMetrics", method = RequestMethod.GET, headers = "Accept=application/json", 
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationDecisionMetrics> getEstimationDecisionMetrics(HttpServletRequest request,
                                                                               @PathVariable long businessUnitId, 
                                                                               @PathVariable Integer estimationId)
            throws RestException {
        Locale locale  = request.getLocale();
        EstimationDecisionMetrics answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            answer = getEstimationControllerHelper(locale).getEstimationDecisionMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null result is reported as 404 with code 3.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3,errorMessage));
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * Get the estimation performance metrics specified by estimationId, all queues are returned.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @return a <code>ResponseEntity</code> containing a HTTP status code and the queues metrics
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/queueMetrics", method = RequestMethod.GET, headers = "Accept=application/json", 
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationQueueMetrics> getEstimationQueueMetrics(HttpServletRequest request,
            @PathVariable long businessUnitId, 
            @PathVariable Integer estimationId)
            throws RestException {
        Locale locale  = request.getLocale();
        EstimationQueueMetrics answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            answer = getEstimationControllerHelper(locale).getEstimatePerQueueMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null result is reported as 404 with code 3.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * Get the estimation performance metrics per rule specified by estimationId.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @return a <code>ResponseEntity</code> containing a HTTP status code and the rule metrics
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/ruleMetrics", method = RequestMethod.GET, headers = "Accept=application/json", 
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationRuleMetrics> getEstimationRuleMetrics(HttpServletRequest request,
            @PathVariable long businessUnitId, 
            @PathVariable Integer estimationId)
            throws RestException {
        Locale locale  = request.getLocale();
        EstimationRuleMetrics answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            answer = getEstimationControllerHelper(locale).getEstimatePerRuleMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null result is reported as 404 with code 3.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * Get the estimation rule specified by rule ID and estimationId.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId established initially by {@link #createEstimation}
     * @param ruleId rule id
     * @return a <code>ResponseEntity</code> containing a HTTP status code and the estimation rule
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/rule/{ruleId}", method = RequestMethod.GET, headers = "Accept=application/json", 
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationRule> getEstimationRule(HttpServletRequest request,
            @PathVariable long businessUnitId,
            @PathVariable Integer estimationId,
            @PathVariable Integer ruleId
            )
            throws RestException {
        Locale locale  = request.getLocale();
        EstimationRule answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            answer = getEstimationControllerHelper(locale).getEstimateRule(businessUnit, estimationId, ruleId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null result means no rule with this id was found for the estimation. It is reported as
        // 404 with code 3.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * Return the summary of the estimation identified by estimationId
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param estimationId identifies the estimation to return
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         an <code>EstimationSummary</code>
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON, 
            produces = "application/vnd.sas.finance.decision.estimation+json;charset=utf-8")
    public ResponseEntity<EstimationSummary> getEstimationSummary(HttpServletRequest request,
            @PathVariable long businessUnitId, @PathVariable Integer estimationId) throws RestException {
        Locale locale  = request.getLocale();
        EstimationSummary answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            answer = getEstimationControllerHelper(locale).getEstimationSummary(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // A null summary is reported as 404 with code 3.
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3,
                    errorMessage));
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * This method returns the transaction information for the requested rules
     * that would be used in building a new estimation.
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @param ruleIds list of rule ids used for counting transactions
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         the <code>RuleTransactionInfo</code> for the requested rules
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/rulesTransactionInfo", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = { "application/vnd.sas.finance.decision.estimation+json;charset=utf-8" })
    public ResponseEntity<RuleTransactionInfo> getRulesTransactionInfo(HttpServletRequest request, 
            @PathVariable long businessUnitId,
            @RequestParam(value = "ruleIds", required = true) String ruleIds)
            throws RestException {

        RuleTransactionInfo answer = null;
        try {
            BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper controllerHelper = getEstimationControllerHelper(request.getLocale());
            // ruleIds is passed on as the raw request string, and the helper interprets it.
            // Because the parameter is required, a request without it never reaches this method.
            answer = controllerHelper.getRulesTransactionInfo(businessUnit, ruleIds);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * get the split transaction options
     * 
     * @param request HTTPServletRequest used to make this request
     * @param businessUnitId business unit key
     * @return a <code>ResponseEntity</code> containing a HTTP status code and
     *         a collection of <code>SplitTransactionOption</code>s
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/splitTransactionsOptions", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = { "application/vnd.sas.collection+json;charset=utf-8",  
                    "application/vnd.sas.finance.decision.estimation+json;charset=utf-8" })
    public ResponseEntity<ResourceCollection<EstimationControllerHelper.SplitTransactionOption>> getSplitTransactionsOptions(HttpServletRequest request, 
                                                                @PathVariable long businessUnitId)
            throws RestException {
        List<EstimationControllerHelper.SplitTransactionOption> options = new ArrayList<> (0);
        try {
            // No business unit is looked up here, so there is no AuthorizationException to map.
            // Only service failures are turned into 500 with code 2.
            options = getEstimationControllerHelper(request.getLocale()).getSplitTransactionsOptions();
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        // This uses the same single-page shape as getEstimations: start 0, with limit and count
        // both equal to the number of options.
        ResourceCollection<EstimationControllerHelper.SplitTransactionOption> resourceCollection = new ResourceCollection<>(options, 0L,
                        options.size(), Long.valueOf(options.size()), null,
                        "application/vnd.sas.finance.decision.estimation+json;charset=utf-8", "splitTransactionsOptions");
        
        return new ResponseEntity<> (resourceCollection, HttpStatus.OK);
    }

    /**
     * Every endpoint scoped to a business unit resolves the id here. An authorization failure
     * surfaces as AuthorizationException, which the callers map to 403 with code 1.
     */
    BusinessUnitItem getBusinessUnit(long id) throws AuthorizationException {
        return getAuthorizedBusinessUnitItem(Long.valueOf(id), true);
    }

    /**
     * A new helper is created for every call and bound to the request's locale, so no helper state
     * carries over from one request to the next.
     */
    EstimationControllerHelper getEstimationControllerHelper(Locale locale) {
        return new EstimationControllerHelper(locale);
    }

    /**
     * Create a RestException from an I18nException. The I18n text will be
     * localized into the given locale, falling back to the plain message.
     */
    RestException newRestException(I18nException exception, HttpStatus status, int errorCode, Locale locale) {
        // The message is localized into the caller's locale first, so the client receives text in
        // its own language where a translation exists.
        String message = exception.getLocalizedMessage(locale);
        // If no localized text is produced, the plain message is used instead, so the Error is not
        // left without text when one is available.
        if (message == null) {
            message = exception.getMessage();
        }
        return new RestException(new Error(status.value(), errorCode, message));
    }
}
