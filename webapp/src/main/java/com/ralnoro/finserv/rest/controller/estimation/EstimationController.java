package com.ralnoro.finserv.rest.controller.estimation;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.I18nException;
import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTOs;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationDecisionMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationQueueMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRuleMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTransactionInfo;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.rest.controller.RestController;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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
 * Controller for all business units related {@link com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate RuleEstimate} REST APIs including
 * retrieving metrics for a rule estimation.
 * <p/>
 *
 * <p/>
 * Table - API Summary
 * <br><br>
 *     <table class="table table-bordered table-full-width">
 *         <tr>
 *             <th>Returns</th>
 *             <th>Request</th>
 *             <th>URI Template</th>
 *         </tr>
 *         <tr>
 *             <td>EstimationControllerHelper.CancelEstimationResult</td>
 *             <td>PUT /businessunits/{businessUnitId}/estimations/{estimationId}/cancel</td>
 *             <td>{@link #cancelEstimation(HttpServletRequest, long, int)}</td>
 *         </tr>
 *
 *         <tr>
 *             <td>RuleEstimate</td>
 *             <td>POST /businessunits/{businessUnitId}/estimations/</td>
 *             <td>{@link #createEstimation(HttpServletRequest, Long, NewEstimationParameters)}</td>
 *         </tr>
 *         <tr>
 *             <td></td>
 *             <td>DELETE /businessunits/{businessUnitId}/estimations/</td>
 *             <td>{@link #deleteEstimations(HttpServletRequest, Long, Collection)}</td>
 *         </tr>
 *
 *         <tr>
 *             <td>EstimationControllerHelper.EstimationFiredTransactionsSettings</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/maxFiredTransactionsSettings</td>
 *             <td>{@link #getEstimationFiredTransactionsSettings(HttpServletRequest, String)}</td>
 *         </tr>
 *
 *         <tr>
 *             <td><i>ResourceCollection&lt;RuleEstimate&gt;</i></td>
 *             <td>GET /businessunits/{businessUnitId}/estimations</td>
 *             <td>{@link #getEstimations(HttpServletRequest, long, String, String)}</td>
 *         </tr>
 *         <tr>
 *             <td>String</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/log</td>
 *             <td>{@link #getLog(HttpServletRequest, long, Integer, String, HttpServletResponse)}</td>
 *         </tr>
 *         <tr>
 *             <td><i>NO RESPONSE</i></td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/exportTransactionsToExcel</td>
 *             <td>{@link #exportTransactionsToExcel(HttpServletRequest, HttpServletResponse, Integer, Integer, String)}</td>
 *         </tr>
 *         <tr>
 *             <td>LogEventDTOs</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/logMessages</td>
 *             <td>{@link #getLogMessages(HttpServletRequest, long, Integer, String)}</td>
 *         </tr>
 *         <tr>
 *             <td>EstimationTimingMetricsDto</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/timingMetrics</td>
 *             <td>{@link #getEstimationTimingMetrics(HttpServletRequest, long, Integer)}</td>
 *         </tr>
 *         <tr>
 *             <td>EstimationDecisionMetrics</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/decisionMetrics</td>
 *             <td>{@link #getEstimationDecisionMetrics(HttpServletRequest, long, Integer)}</td>
 *         </tr>
 *         <tr>
 *             <td>EstimationQueueMetrics</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/queueMetrics</td>
 *             <td>{@link #getEstimationQueueMetrics(HttpServletRequest, long, Integer)}</td>
 *         </tr>
 *         <tr>
 *             <td>EstimationRuleMetrics</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/ruleMetrics</td>
 *             <td>{@link #getEstimationRuleMetrics(HttpServletRequest, long, Integer)}</td>
 *         </tr>
 *         <tr>
 *             <td>EstimationRule</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}/rule/{ruleId}</td>
 *             <td>{@link #getEstimationRule(HttpServletRequest, long, Integer, Integer)}</td>
 *         </tr>
 *         <tr>
 *             <td>EstimationSummary</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/{estimationId}</td>
 *             <td>{@link #getEstimationSummary(HttpServletRequest, long, Integer)}</td>
 *         </tr>
 *         <tr>
 *             <td>RuleTransactionInfo</td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/rulesTransactionInfo?ruleIds={ruleIds}</td>
 *             <td>{@link #getRulesTransactionInfo(HttpServletRequest, long, String)}</td>
 *         </tr>
 *         <tr>
 *             <td><i>ResourceCollection&lt;SplitTransactionOption&gt;</i></td>
 *             <td>GET /businessunits/{businessUnitId}/estimations/splitTransactionsOptions</td>
 *             <td>{@link #getSplitTransactionsOptions(HttpServletRequest, long)}</td>
 *         </tr>
 *     </table>
 * </p>
 */
@Controller
@RequestMapping("/businessunits")
public class EstimationController extends RestController{

    private static final String ACCEPT_APPLICATION_JSON = "Accept=application/json;charset=utf-8";

    /**
     * <p>
     *     <b>cancelEstimation</b>         <i>--- PUT --- /businessunits/{businessUnitId}/estimations/{estimationId}/cancel</i><br>
     *     <b>Produces</b>                 'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Cancels an estimation.
     *
     * @param request HttpServletRequest used for the CSRF check and to get locale.
     * @param businessUnitId The id of the business unit the estimation belongs to.
     * @param estimationId The id of the estimation to cancel.
     * @return JSON representation of returned {@link com.ralnoro.finserv.rest.controller.estimation.EstimationControllerHelper.CancelEstimationResult CancelEstimationResult}.
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/cancel", method = RequestMethod.PUT, headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})
    public ResponseEntity<EstimationControllerHelper.CancelEstimationResult> cancelEstimation(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable int estimationId)
            throws RestException {
        CSRFProtectionAspect csrfProtectionAspect = new CSRFProtectionAspect();
        csrfProtectionAspect.adviseRestMethodHelper(request);

        EstimationControllerHelper.CancelEstimationResult answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            answer = helper.cancelEstimation(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 1, ae.getLocalizedMessage(request.getLocale())));
        } catch (ServiceException se) {
            throw new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, se.getLocalizedMessage(request.getLocale())));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>createEstimation</b>         <i>POST /businessunits/{businessUnitId}/estimations/</i><br>
     *     <b>Produces</b>                 'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Creates an estimation.
     *
     * @param request HttpServletRequest used for the CSRF check and to get locale.
     * @param businessUnitId The id of the business unit the estimation is being created for.
     * @param estimationParams The parameters (JSON entity body) that control how the estimation is run.
     * @return JSON representation of returned {@link com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate RuleEstimate}.
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/", method = RequestMethod.POST, headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})
    public ResponseEntity<RuleEstimate> createEstimation(HttpServletRequest request, @PathVariable Long businessUnitId,
                                                                 @RequestBody NewEstimationParameters estimationParams) throws RestException {
        CSRFProtectionAspect csrfProtectionAspect = new CSRFProtectionAspect();
        csrfProtectionAspect.adviseRestMethodHelper(request);

        RuleEstimate answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);

            // Ensure the locale exists.
            estimationParams.setLocale(request.getLocale());

            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            answer = helper.createEstimation(businessUnit, estimationParams);
        } catch (AuthorizationException ae) {
           Error error = new Error(HttpStatus.FORBIDDEN.value(), 1, ae.getLocalizedMessage(request.getLocale()));
            throw new RestException(error);
        } catch (ServiceException se) {
            // check whether the failure is caused by an estimation without transactions
            boolean isNoTransactionsException = ((se.getEntry() != null) && (se.getEntry().getKey().equals(EstimationControllerHelper.ExceptionMessage.NO_TRANSACTIONS.getMessageKey())));

            // set a custom error number if we have something we should be reacting to
            int errorNumber = isNoTransactionsException ? 3 : 2;
            Error error = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), errorNumber, se.getLocalizedMessage(request.getLocale()));
            throw new RestException(error);
        }
        return new ResponseEntity<>(answer, HttpStatus.CREATED);
    }

    /**
     * <p>
     *     <b>deleteEstimations</b>    <i>DELETE /businessunits/{businessUnitId}/estimations/</i>
     * </p>
     * Deletes one or more estimations for a given business unit.
     *
     * @param request HttpServletRequest used for the CSRF check and to get locale.
     * @param businessUnitId The id of the business unit to which the estimation belong to.
     * @param items A collection of estimation ids to be deleted.
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/", method = RequestMethod.DELETE, headers = ACCEPT_APPLICATION_JSON)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteEstimations(HttpServletRequest request, @PathVariable Long businessUnitId, @RequestBody Collection<AnyDTO<Integer>> items) throws RestException {
        CSRFProtectionAspect csrfProtectionAspect = new CSRFProtectionAspect();
        csrfProtectionAspect.adviseRestMethodHelper(request);

        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            Collection<Integer> estimationIds = new HashSet<>();
            for(AnyDTO<Integer> estimation : items) {
                estimationIds.add(estimation.getId());
            }
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            helper.deleteEstimations(businessUnit, estimationIds);
        } catch (AuthorizationException ae) {
            throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 1, ae.getLocalizedMessage(request.getLocale())));
        } catch (ServiceException se) {
            throw new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, se.getLocalizedMessage(request.getLocale())));
        }
    }

    /**
     * <p>
     *     <b>getEstimationFiredTransactionsSettings</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/maxFiredTransactionsSettings</i><br>
     *     <b>Produces</b>                                     'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns the settings for the maximum number of fired transactions of an estimation.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the business unit (ignored argument).
     * @return JSON representation of returned {@link com.ralnoro.finserv.rest.controller.estimation.EstimationControllerHelper.EstimationFiredTransactionsSettings EstimationFiredTransactionsSettings}.
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/maxFiredTransactionsSettings", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})    public ResponseEntity<EstimationControllerHelper.EstimationFiredTransactionsSettings> getEstimationFiredTransactionsSettings(HttpServletRequest request, @PathVariable String businessUnitId)
            throws RestException {
        EstimationControllerHelper.EstimationFiredTransactionsSettings answer = null;
        try {
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            answer = helper.getEstimationFiredTransactionsSettings();
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getEstimations</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations</i><br>
     *     <b>Produces</b>             1. 'application/vnd.sas.collection+json;charset=utf-8'
     *                                 2. 'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns all estimations for a given business unit.
     *
     * @param request HttpServletRequest passed to the helper and used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param showAll Ignored argument.
     * @param filteredQuery A value to specify filter of estimates (Ignored).
     * @return JSON representation of returned {@link ResourceCollection ResourceCollection}&lt;{@link com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate RuleEstimate}&gt;.
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<RuleEstimate>> getEstimations(HttpServletRequest request, @PathVariable long businessUnitId,
                                                                           @RequestParam(value = "showAll", required = false) String showAll,
                                                                           @RequestParam(value = "filter", required = false) String filteredQuery)
            throws RestException {
        List<RuleEstimate> estimates = new ArrayList<>(0);
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            estimates = getEstimationControllerHelper(request.getLocale()).getEstimations(request, businessUnit);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException e) {
            throw newRestException(e, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        ResourceCollection<RuleEstimate> resourceCollection = new ResourceCollection<>(estimates,
                (long) 0 , (estimates).size(), (long)(estimates).size(), null,
                "application/vnd.sas.finance.decision.estimation+json;charset=utf-8", "estimations");

        return new ResponseEntity<>(resourceCollection, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getLog</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}/log</i><br>
     *     <b>Produces</b>     'text/html;charset=utf-8'
     * </p>
     * Writes the HTML rendered log of an estimation to the response as an attachment.
     *
     * @param request HttpServletRequest passed to the helper and used to get locale.
     * @param businessUnitId The id of the estimation business unit.
     * @param estimationId The id of the estimation log to return.
     * @param filteredQuery Ignored argument.
     * @param response HttpServletResponse the rendered log is written to.
     * @return An empty response with status OK; the log itself is written to the response stream.
     *
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/log", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON, produces = {"text/html;charset=utf-8"})
    public ResponseEntity<String> getLog(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId,
                                         @RequestParam(value = "filter", required = false) String filteredQuery, HttpServletResponse response)
            throws RestException {
        String answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            answer = helper.getLogRendered(request, businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", request.getLocale());
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        response.setContentType("text/html;charset=utf-8");
        response.setHeader("Content-disposition", "attachment;filename="+ UUID.randomUUID().toString()+".html");

        try {
            ServletOutputStream out = response.getOutputStream();
            out.write(answer.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Error error = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6, e.getLocalizedMessage());
            throw new RestException(error);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>exportTransactionsToExcel</b>       <i>GET /businessunits/{businessUnitId}/estimations/{estimationId}/exportTransactionsToExcel</i><br>
     *     <b>Produces</b>                        'application/octet-stream;charset=utf-8'
     * </p>
     * Exports the transactions fired-on or alerted-on for a given estimation (with an optional filtering by rule id).
     *
     * @param request HttpServletRequest used to get locale.
     * @param response HttpServletResponse the excel file is written to.
     * @param estimationId The id of the estimation for which transactions should be exported to excel.
     * @param ruleId Optional id of the rule whose transactions should be exported (see type).
     * @param type Either "decisions" or "alerted", selecting whether fired-on or alerted-on transactions are exported.
     * @return An empty response with status OK; the file itself is written to the response.
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/exportTransactionsToExcel", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/octet-stream;charset=utf-8"})
    public ResponseEntity<String> exportTransactionsToExcel(final HttpServletRequest request, final HttpServletResponse response, @PathVariable final Integer estimationId,@RequestParam (required = false) final Integer ruleId,
                                                          @RequestParam (required = false, defaultValue = "decisions") final String type)
            throws RestException {

        try {
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            String userName = getAuthorizationManager().getUsername();

            if (!type.equals("decisions") && !type.equals("alerted")) {
                String errorMessage = getResourceBundleUtil().getString("fcm.resource.name.does.not.exist.fmt.txt", null, request.getLocale());
                throw new RestException(new Error(HttpStatus.NOT_ACCEPTABLE.value(), 3, errorMessage));
            }

            String filePath = helper.createEstimationTransactionsExcel(userName, estimationId, ruleId, type);

            // If no file path is returned, we acknowledge with a 404
            if (filePath == null) {
                String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", request.getLocale());
                throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
            }
            // Verify the file path is within the allowed directory
            File file = new File(filePath);
            File fileRootFolder = new File(helper.getConfigurationService().getSystemPropertyValue("estimate_results_dir_webapp"));
            if (!file.getCanonicalPath().startsWith(fileRootFolder.getCanonicalPath())) {
                throw new IOException("invalid Path error");
            }

            // Write the file out to the response
            helper.downloadExcelFile(response, file.getPath());

        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        } catch (IOException e) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", request.getLocale());
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            Error error = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6, e.getLocalizedMessage());
            throw new RestException(error);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getLogMessages</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}/logMessages</i><br>
     *     <b>Produces</b>             1. 'application/vnd.sas.collection+json;charset=utf-8'
     *                                 2. 'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Get the log messages of an estimation.
     *
     * @param request HttpServletRequest passed to the helper and used to get locale.
     * @param businessUnitId The id of the estimation business unit (ignored argument).
     * @param estimationId The id of the estimation log to return.
     * @param filteredQuery Ignored argument.
     * @return JSON representation of returned {@link com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTOs LogEventDTOs}.
     *
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/logMessages", method = RequestMethod.GET,
            headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})
    public ResponseEntity<LogEventDTOs> getLogMessages(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId,
                                                       @RequestParam(value = "filter", required = false) String filteredQuery)
            throws RestException {
        LogEventDTOs answer = null;
        try {
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            answer = helper.getLogMessages(request, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", request.getLocale());
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getEstimationTimingMetrics</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}/timingMetrics</i><br>
     *     <b>Produces</b>                         'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns the timing metrics of a given estimation.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param estimationId The id of the estimation for which metrics should be returned.
     * @return JSON representation of returned {@link com.ralnoro.finserv.rest.controller.estimation.EstimationTimingMetricsDto EstimationTimingMetricsDto}.
     *
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/timingMetrics", method = RequestMethod.GET,
            headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})
    public ResponseEntity<EstimationTimingMetricsDto> getEstimationTimingMetrics(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId)
            throws RestException {
        Locale locale = request.getLocale();
        EstimationTimingMetricsDto answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(locale);
            answer = helper.getEstimationTimingMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getEstimationDecisionMetrics</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}/decisionMetrics</i><br>
     *     <b>Produces</b>                           'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns the decision metrics of a given estimation.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param estimationId The id of the estimation for which metrics should be returned.
     * @return JSON representation of returned {@link com.ralnoro.finserv.creditfraud.rules.domain.EstimationDecisionMetrics EstimationDecisionMetrics}.
     *
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/decisionMetrics", method = RequestMethod.GET,
            headers = "Accept=application/json",
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})
    public ResponseEntity<EstimationDecisionMetrics> getEstimationDecisionMetrics(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId)
            throws RestException {
        Locale locale = request.getLocale();
        EstimationDecisionMetrics answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(locale);
            answer = helper.getEstimationDecisionMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getEstimationQueueMetrics</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}/queueMetrics</i><br>
     *     <b>Produces</b>                        'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns the per-queue metrics of a given estimation.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param estimationId The id of the estimation for which metrics should be returned.
     * @return JSON representation of returned {@link com.ralnoro.finserv.creditfraud.rules.domain.EstimationQueueMetrics EstimationQueueMetrics}.
     *
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/queueMetrics", method = RequestMethod.GET,
            headers = "Accept=application/json",
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})    public ResponseEntity<EstimationQueueMetrics> getEstimationQueueMetrics(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId)
            throws RestException {
        Locale locale = request.getLocale();
        EstimationQueueMetrics answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(locale);
            answer = helper.getEstimatePerQueueMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getEstimationRuleMetrics</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}/ruleMetrics</i><br>
     *     <b>Produces</b>                       'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns the per-rule metrics of a given estimation.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param estimationId The id of the estimation for which metrics should be returned.
     * @return JSON representation of returned {@link com.ralnoro.finserv.creditfraud.rules.domain.EstimationRuleMetrics EstimationRuleMetrics}.
     *
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/estimations/{estimationId}/ruleMetrics", method = RequestMethod.GET,
            headers = "Accept=application/json",
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})    public ResponseEntity<EstimationRuleMetrics> getEstimationRuleMetrics(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId)
            throws RestException {
        Locale locale = request.getLocale();
        EstimationRuleMetrics answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(locale);
            answer = helper.getEstimatePerRuleMetrics(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getEstimationRule</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}/rule/{ruleId}</i><br>
     *     <b>Produces</b>                'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns a given {@link com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule EstimationRule}.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param estimationId The id of the estimation for which rule is being returned.
     * @param ruleId the id of the estimation rule to be returned.
     * @return JSON representation of returned {@link com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule EstimationRule}.
     *
     * @throws RestException
     */
    @RequestMapping(value ="/{businessUnitId}/estimations/{estimationId}/rule/{ruleId}", method = RequestMethod.GET,
            headers = "Accept=application/json",
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})    public ResponseEntity<EstimationRule> getEstimationRule(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId, @PathVariable Integer ruleId)
            throws RestException {
        Locale locale = request.getLocale();
        EstimationRule answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(locale);
            answer = helper.getEstimateRule(businessUnit, estimationId, ruleId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getEstimationSummary</b>     <i>--- GET --- /businessunits/{businessUnitId}/estimations/{estimationId}</i><br>
     *     <b>Produces</b>                 'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns the summary of a given estimation.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param estimationId The id of the estimation to be returned.
     * @return JSON representation of returned {@link com.ralnoro.finserv.rest.controller.estimation.EstimationSummary EstimationSummary}.
     *
     * @throws RestException
     */
    @RequestMapping(value ="/{businessUnitId}/estimations/{estimationId}", method = RequestMethod.GET, headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})    public ResponseEntity<EstimationSummary> getEstimationSummary(HttpServletRequest request, @PathVariable long businessUnitId, @PathVariable Integer estimationId)
            throws RestException {
        Locale locale = request.getLocale();
        EstimationSummary answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(locale);
            answer = helper.getEstimationSummary(businessUnit, estimationId);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        if (answer == null) {
            String errorMessage = getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locale);
            throw new RestException(new Error(HttpStatus.NOT_FOUND.value(), 3, errorMessage));
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getRulesTransactionInfo</b>     <i>--- GET --- /businessunits/{businessUnitId}/estimations/rulesTransactionInfo?ruleIds={ruleIds}</i><br>
     *     <b>Produces</b>                    'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns transaction information for the given rules.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit.
     * @param ruleIds The rule ids, as a single string.
     * @return JSON representation of returned {@link com.ralnoro.finserv.creditfraud.rules.domain.RuleTransactionInfo RuleTransactionInfo}.
     *
     * @throws RestException
     */
    @RequestMapping(value ="/{businessUnitId}/estimations/rulesTransactionInfo", method = RequestMethod.GET,
            headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})    public ResponseEntity<RuleTransactionInfo> getRulesTransactionInfo(HttpServletRequest request, @PathVariable long businessUnitId,
                                                                                                 @RequestParam(value = "ruleIds", required = true) String ruleIds) throws RestException {
        RuleTransactionInfo answer = null;
        try {
            final BusinessUnitItem businessUnit = getBusinessUnit(businessUnitId);
            EstimationControllerHelper helper = getEstimationControllerHelper(request.getLocale());
            answer = helper.getRulesTransactionInfo(businessUnit, ruleIds);
        } catch (AuthorizationException ae) {
            throw newRestException(ae, HttpStatus.FORBIDDEN, 1, request.getLocale());
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }
        return new ResponseEntity<>(answer, HttpStatus.OK);
    }

    /**
     * <p>
     *     <b>getSplitTransactionsOptions</b>       <i>--- GET --- /businessunits/{businessUnitId}/estimations/splitTransactionsOptions</i><br>
     *     <b>Produces</b>                            1. 'application/vnd.sas.collection+json;charset=utf-8'
     *                                                2. 'application/vnd.sas.finance.decision.estimation+json;charset=utf-8'
     * </p>
     * Returns all possible options for splitting transactions when creating an estimate.
     *
     * @param request HttpServletRequest used to get locale.
     * @param businessUnitId The id of the estimations business unit (ignored argument).
     * @return JSON representation of returned {@link ResourceCollection ResourceCollection}&lt;{@link com.ralnoro.finserv.rest.controller.estimation.EstimationControllerHelper.SplitTransactionOption SplitTransactionOption}&gt;.
     *
     * @throws RestException
     */
    @RequestMapping(value ="/{businessUnitId}/estimations/splitTransactionsOptions", method = RequestMethod.GET,
            headers = ACCEPT_APPLICATION_JSON,
            produces = {"application/vnd.sas.collection+json;charset=utf-8",
                    "application/vnd.sas.finance.decision.estimation+json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<EstimationControllerHelper.SplitTransactionOption>> getSplitTransactionsOptions(HttpServletRequest request,
                                                                                                                       @PathVariable long businessUnitId)
            throws RestException {
        List<EstimationControllerHelper.SplitTransactionOption> options = new ArrayList<>(0);
        try {
            options = getEstimationControllerHelper(request.getLocale()).getSplitTransactionsOptions();
        } catch (ServiceException se) {
            throw newRestException(se, HttpStatus.INTERNAL_SERVER_ERROR, 2, request.getLocale());
        }

        ResourceCollection<EstimationControllerHelper.SplitTransactionOption> resourceCollection = new ResourceCollection<>(
                options, (long) 0, options.size(), (long) options.size(), null,
                "application/vnd.sas.finance.decision.estimation+json;charset=utf-8", "splitTransactionsOptions");
        return new ResponseEntity<>(resourceCollection, HttpStatus.OK);
    }

    /**
     * Gets back an {@link BusinessUnitItem} used to support business logic.
     * @param id The id of the business unit.
     * @return {@link BusinessUnitItem}
     * @throws AuthorizationException
     */
    BusinessUnitItem getBusinessUnit(long id) throws AuthorizationException {
        return getAuthorizedBusinessUnitItem(id, true);
    }


    /**
     * return an instance of EstimationControllerHelper
     * @param locale The locale of the request.
     * @return a new EstimationControllerHelper
     */
    EstimationControllerHelper getEstimationControllerHelper(Locale locale) {
        return new EstimationControllerHelper(locale);

    }

    RestException newRestException(I18nException exception, HttpStatus status, int errorCode, Locale locale) {
        String message = exception.getLocalizedMessage(locale);
        if (message == null) {
            message = exception.getMessage();
        }
        return new RestException(new Error(status.value(), errorCode, message));
    }
}
