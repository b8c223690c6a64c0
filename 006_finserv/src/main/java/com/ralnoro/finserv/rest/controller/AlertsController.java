/*
 * Spring MVC REST controller under "/alerts" that creates alerts, reads them by numeric id or by
 * an entity key (type, entityID, multiOrgName), records actions and notes, closes alerts and hands
 * out held alerts from the IVR service. Each endpoint turns request data into calls on the alert,
 * entity, group and IVR services inherited from RestController, then wraps the result in a
 * ResponseEntity. The entity-key endpoints first resolve the key to an alert id through the
 * getAlertIdByEntity overloads. They then share the private helpers getAlert, saveAction, saveNote
 * and closeAlert with the id endpoints. Failures become Error objects with an HTTP status and a
 * numeric code, thrown as RestException through LogAndThrowRestException: authorization errors
 * give 403 with code 1, service errors 500 with code 2, other exceptions 500 with code 3, and
 * validation failures the hex codes named in the constants.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.service.NewAlertOptions;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.dto.AlertDTO;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/alerts")
public class AlertsController extends RestController {
    /**
     * Commons logging logger; each debug message is guarded by isDebugEnabled, so the
     * String.format work is skipped when debug is off.
     */
    private static final Log log = LogFactory.getLog(AlertsController.class);
    
    /**
     * Call-result value meaning no assessment was chosen: convertToAction defaults to it when the
     * body has no callResult, validateSaveActionStatus rejects it, validateSaveNote demands it and
     * closeAlert uses it for the note it writes.
     */
    static final String CALL_RESULT_NO_SELECTION = "NOSELECTION";
    /**
     * Service method stamped on every Action this controller builds, both in convertToAction and
     * in closeAlert.
     */
    static final String SERVICE_METHOD_INB = "INB";
    
    /**
     * Resource bundle key whose localized text becomes the memo when closeAlert receives a null or
     * empty memo.
     */
    static final String CLOSE_ALERT_DEFAULT_MEMO = "fcm.rest.alertsController.closeAlertDefaultMemo.txt";
    
    // alert action error messages
    static final String ERROR_UNEXPECTED_FAILURE = "fcm.rest.alertsController.unexpectedFailure.txt";
    
    // common validation error message
    static final String ERROR_MISSING_KEY_DATA_0x100 = "fcm.rest.alertsController.missingKeyData.txt";
    /**
     * Each error constant is a resource bundle key resolved with the request locale, and the hex
     * suffix is the code passed to Error beside the HTTP status; for example
     * ERROR_MISSING_QUEUE_ID_0x101 goes out as 400 with code 0x101 from createAlert.
     */
    static final String ERROR_MISSING_QUEUE_ID_0x101 = "fcm.rest.alertsController.missingQueueId.txt";
    static final String ERROR_MISSING_ASSESSMENT_0x102 = "fcm.rest.alertsController.missingAssessment.txt";
    static final String ERROR_ASSESSMENT_NOT_ALLOWED_0x103 = "fcm.rest.alertsController.assessmentNotAllowed.txt";
    static final String ERROR_MISSING_MEMO_0x104 = "fcm.rest.alertsController.missingMemo.txt";
    static final String ERROR_INVALID_REST_DATE_FMT_0x105 = "fcm.rest.alertsController.invalidRestDateTimeFormat.txt";
    /**
     * The 0x106 text is a format message: convertToAction fills it with the offending field name
     * or names and the expected type.
     */
    static final String ERROR_INVALID_DATA_TYPE_0x106 = "fcm.rest.alertsController.invalidDataType.fmt.txt";
    
    // validation error message
    static final String ERROR_ALERT_DOES_NOT_EXIST_0x200 = "fcm.rest.alertsController.alertDoesNotExist.txt";
    /**
     * 0x201 is sent as 404 by createAlert when the service returns no alert; 0x202 is sent as 404
     * by getAlert when the hold check fails.
     */
    static final String ERROR_ALERT_IS_NOT_CREATED_0x201 = "fcm.rest.alertsController.alertIsNotCreated.txt";
    static final String ERROR_ALERT_IS_NOT_HELD_0x202 = "fcm.rest.alertsController.alertIsNotHeld.txt";
    
    /**
     * Logs the error at debug level and then always throws, so a call to it ends the caller's
     * path. Code placed after a call, such as alert.getId() after the null check in createAlert,
     * relies on it never returning normally.
     */
    private void LogAndThrowRestException(Error err) throws RestException {
        if (log.isDebugEnabled()) {
            log.debug("REST Call Error: " + err);
        }
        throw new RestException(err);
    }

    /**
     * Create an alert of a given entity.
     * @param content A map of alert key data. For example:
     *                  <code>
     *                      {"queueId"=2, "entityID"="VALUE", "multiOrgName" = "NAME", "type"="VALUE"}
     *                  </code>
     *                  or
     *                  <code>
     *                      {"queueId"=2, "transactionType"="VALUE", "transactionId"="VALUE", "type"="VALUE"}
     *                  </code>
     * @return AlertDTO. The created alert.
     * @throws RestException If the alert could not be created.
     */
    @RequestMapping(value = {""},
                    method = RequestMethod.POST, 
                    headers = {"Accept=application/json"}, 
                    produces = {"application/vnd.sas.finance.alert+json;charset=utf-8","application/json;charset=utf-8"})    
    public ResponseEntity<AlertDTO> createAlert(@RequestBody(required = true) Map<String, ?> content, HttpServletRequest req)
        throws RestException {
        // Stays null unless one of the two creation branches succeeds; it is checked at the end to
        // produce the 0x201 response.
        Alert alert = null;
        
        Long queueId = null;
        // queueId is read through toString(), so either a JSON number or a numeric string works: 2
        // and "2" both give 2L. A value such as "two" fails to parse, the exception is swallowed
        // and queueId stays null.
        if (content.get("queueId") != null) {
            try {
                queueId = Long.valueOf(content.get("queueId").toString());
            } catch (Exception e) {
            }
        }
        // Without a usable queue id the request stops here with 400 and code 0x101, before any
        // other key is examined.
        if (queueId == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                  0x101, 
                                  getResourceBundleUtil().getString(ERROR_MISSING_QUEUE_ID_0x101, req.getLocale()));
            LogAndThrowRestException(err);
        }
        
        String transactionType = (String)content.get("transactionType");
        Long transactionId = null;
        // transactionId is parsed the same way; when the key is absent, toString() on null throws,
        // the exception is swallowed and transactionId stays null, which steers the request away
        // from the transaction branch.
        try {
            transactionId = Long.valueOf(content.get("transactionId").toString());
        } catch (Exception e) {
        }
        String alertValue = (String)content.get("entityID");
        String multiOrgName = (String)content.get("multiOrgName");
        // The type text must be the exact name of an EntityType constant, because Enum.valueOf is
        // case-sensitive and throws IllegalArgumentException for a name that matches no constant.
        EntityType alertType = EntityType.valueOf((String)content.get("type"));
        // alertReason is optional and is passed unchanged, possibly null, to whichever creation
        // path runs.
        String alertReason = (String)content.get("alertReason");
        // The transaction key (type, transactionId, transactionType) is tested first, so a body
        // that carries both key sets creates the alert from the transaction and ignores entityID
        // and multiOrgName.
        if (alertType != null && transactionId != null && transactionType != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Creating alert of type %s from transaction id %s and type %s in queue %s.", 
                                            alertType, transactionId, transactionType, queueId));
                }
                alert = getAlertService().createAlertFromTransaction(transactionId, transactionType, alertType, queueId, alertReason);
            } catch (AuthorizationException e) {
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                      1, 
                                      e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                      2, 
                                      e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else if (alertType != null && alertValue != null && multiOrgName != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Creating alert of type %s, value %s, and multi-org %s in queue %s.", 
                                            alertType, alertValue, multiOrgName, queueId));
                }
                // The caller's user group code comes from the group service and is stored with the
                // manual alert.
                String userGroupCode = getGroupService().getUserGroupCode();
                EntityRequestParameters params = new EntityRequestParameters(alertType, alertValue);
                params.setOrgNodeName(multiOrgName);
                // The entity is looked up by type and value within the org node. When found, its
                // parent entity and contact details are copied onto the alert; otherwise those
                // four arguments are null and the alert is created for the bare key.
                Entity entity = getEntityService().getEntity(params);
                if (entity != null) {
                    alert = getAlertService().createManualAlert(alertType,
                                                                alertValue,
                                                                entity.getParentEntityID(),
                                                                entity.getParentEntityType(),
                                                                entity.getContactID(),
                                                                entity.getContactType(),
                                                                multiOrgName,
                                                                userGroupCode,
                                                                queueId,
                                                                alertReason);
                } else {
                    alert = getAlertService().createManualAlert(alertType, 
                                                                alertValue, 
                                                                null,
                                                                null, 
                                                                null,
                                                                null,
                                                                multiOrgName, 
                                                                userGroupCode, 
                                                                queueId,
                                                                alertReason);
                }
            } catch (AuthorizationException e) {
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                      1, 
                                      e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                      2, 
                                      e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                  0x100, 
                                  getResourceBundleUtil().getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // A creation call that returns null is reported as 404 with code 0x201 rather than as a
        // server error.
        if (alert == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 
                                  0x201, 
                                  getResourceBundleUtil().getString(ERROR_ALERT_IS_NOT_CREATED_0x201, req.getLocale()));
            LogAndThrowRestException(err);
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Created alert %s in queue %s.", alert.getId(), queueId));
        }
        // Success answers 200 OK, not 201, with the created alert wrapped in an AlertDTO.
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert), HttpStatus.OK); 
    }
    
    /**
     * Get the alert by id. 
     * If the hold parameter is true, also check that the alert is held.
     * 
     * @return AlertDTO.  The alert data with transactions.
     * @throws RestException   Possible error messages: 
     *                          AuthorizationException,
     *                          ServiceException,
     *                          AlertDoesNotExist,
     *                          AlertIsNotHeld
     */
    @RequestMapping(value = {"/{alertId}"},
                    method = {RequestMethod.GET, RequestMethod.HEAD},
                    headers = {"Accept=application/json"}, 
                    produces = {"application/vnd.sas.finance.alert+json;charset=utf-8","application/json;charset=utf-8"})
    public ResponseEntity<AlertDTO> getAlertById(@PathVariable() Long alertId,
                                                 @RequestParam(value="exclusions", required = false) String exclusions,
                                                 @RequestParam(value="transactionTemplate", required = false) String transactionTemplate,
                                                 @RequestParam(value="transactionSortings", required = false) String transactionSortings,
                                                 @RequestParam(value="transactionRows", required = false) Integer transactionRows,
                                                 @RequestParam(value="hold", required = false) Boolean hold,
                                                 HttpServletRequest req) 
        throws RestException {        
        // getAlert applies the optional hold check, where null or false means a plain lookup.
        // exclusions and the transaction parameters go straight to the AlertDTO constructor and do
        // not affect which alert is read.
        Alert alert = getAlert(alertId, hold, req);
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert,
                                                         exclusions,
                                                         transactionTemplate,
                                                         transactionSortings,
                                                         transactionRows), 
                                            HttpStatus.OK);
    }
    
    /**
     * Get the alert by the combination of alert type, id value and organization name.
     * @return AlertDTO.  The alert data with transactions.
     * @throws RestException   Possible error messages: 
     *                          AlertDoesNotExist, 
     *                          AuthorizationException,
     *                          ServiceException
     */
    @RequestMapping(value = {"/specifiedEntity", "/@alertId"}, 
                    method = RequestMethod.GET, 
                    headers = {"Accept=application/json"}, 
                    produces = {"application/vnd.sas.finance.alert+json;charset=utf-8","application/json;charset=utf-8"})
    public ResponseEntity<AlertDTO> getAlertByEntity(@RequestParam(value = "type", required = true) String alertType,
                                                     @RequestParam(value = "entityID", required = true) String alertValue, 
                                                     @RequestParam(value = "multiOrgName", required = true) String multiOrgName,
                                                     @RequestParam(value="exclusions", required = false) String exclusions,
                                                     @RequestParam(value="transactionTemplate", required = false) String transactionTemplate,
                                                     @RequestParam(value="transactionSortings", required = false) String transactionSortings,
                                                     @RequestParam(value="transactionRows", required = false) Integer transactionRows,
                                                     HttpServletRequest req) throws RestException {
        // The type text is converted with EntityType.valueOf inside the String overload. All three
        // key parameters are declared required, so Spring rejects a request that lacks one before
        // this method runs.
        Long alertId = getAlertIdByEntity(alertType, alertValue, multiOrgName, req);
        // This GET form has no hold parameter and always reads without a hold check.
        Alert alert = getAlert(alertId, req);
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert,
                                                         exclusions,
                                                         transactionTemplate,
                                                         transactionSortings,
                                                         transactionRows), 
                                            HttpStatus.OK);
    }
    
    /**
     * Get the alert by the combination of alert type, id value and organization name.
     * @return AlertDTO.  The alert data with transactions.
     * @throws RestException   Possible error messages: 
     *                          AuthorizationException,
     *                          ServiceException,
     *                          AlertDoesNotExist,
     *                          AlertIsNotHeld
     */
    @RequestMapping(value = {"/specifiedEntity", "/@alertId"}, 
                    method = RequestMethod.POST, 
                    headers = {"Accept=application/json"}, 
                    produces = {"application/vnd.sas.finance.alert+json;charset=utf-8","application/json;charset=utf-8"})
    public ResponseEntity<AlertDTO> getAlertByEntity(@RequestBody(required = true) Map<String, Object> content,
                                                     @RequestParam(value="exclusions", required = false) String exclusions,
                                                     @RequestParam(value="transactionTemplate", required = false) String transactionTemplate,
                                                     @RequestParam(value="transactionSortings", required = false) String transactionSortings,
                                                     @RequestParam(value="transactionRows", required = false) Integer transactionRows,
                                                     @RequestParam(value="hold", required = false) Boolean hold,
                                                     HttpServletRequest req) throws RestException {
        // Same lookup as the GET form, but the key comes from the JSON body (type, entityID,
        // multiOrgName) and the optional hold check is applied.
        Long alertId = getAlertIdByEntity(content, req);
        Alert alert = getAlert(alertId, hold, req);
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert,
                                                         exclusions,
                                                         transactionTemplate,
                                                         transactionSortings,
                                                         transactionRows), 
                                            HttpStatus.OK);
    }
    
    /**
     * Get the alert by id.
     * @return Alert  The alert data with transactions.
     * @throws RestException   Possible error messages: 
     *                          AuthorizationException,
     *                          ServiceException,
     *                          AlertDoesNotExist
     */
    private Alert getAlert(Long alertId, HttpServletRequest req) throws RestException {
        // Shorthand for a lookup without the hold check.
        return getAlert(alertId, false, req);
    }
    
    /**
     * Get the alert by id.
     * If the hold parameter is true, also check that the alert is held.
     * @return Alert  The alert data with transactions.
     * @throws RestException   Possible error messages: 
     *                          AuthorizationException,
     *                          ServiceException,
     *                          AlertDoesNotExist,
     *                          AlertIsNotHeld
     */
    private Alert getAlert(Long alertId, Boolean hold, HttpServletRequest req) throws RestException {
        Alert alert = null;
        
        try {
            // hold is a nullable Boolean, so null is treated as false.
            if (hold != null && hold) {
                // verify that the alert is held
                List<IVRAlert> ivrAlerts = getIVRService().getAlerts(ListUtil.asList(new Long[]{alertId}));
                // The alert counts as held only when the IVR service returns exactly one entry for
                // the single requested id. A null list, an empty list or more than one entry
                // yields 404 with code 0x202.
                if (ivrAlerts != null && ivrAlerts.size() == 1) {
                    // Once the hold is confirmed, the full alert is loaded from the alert service,
                    // the same call the unheld branch makes.
                    alert = getAlertService().getAlert(alertId);
                } else {
                    Error err = new Error(HttpStatus.NOT_FOUND.value(), 
                                          0x202, 
                                          getResourceBundleUtil().getString(ERROR_ALERT_IS_NOT_HELD_0x202, req.getLocale()));
                    LogAndThrowRestException(err);
                }
            } else {
                alert = getAlertService().getAlert(alertId);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  1, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        }
        // Either branch may leave alert null when the service finds nothing; that case answers 404
        // with code 0x200.
        if (alert == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 
                                  0x200, 
                                  getResourceBundleUtil().getString(ERROR_ALERT_DOES_NOT_EXIST_0x200, req.getLocale()));
            LogAndThrowRestException(err);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Retrieved alert " + alertId);
        }
        return alert;
    }
    
    /**
     * Perform an alert action.
     * @return Boolean. True on success.
     * @throws RestException
     */
    @RequestMapping(value = {"/{alertId}/actions/status"},
                    method = RequestMethod.POST, 
                    headers = {"Accept=application/json"}, 
                    produces = "application/json;charset=utf-8")    
    public ResponseEntity<Boolean> saveActionById(@RequestBody(required = true) Map<String, Object> content, 
                                                              @PathVariable() Long alertId, 
                                                              HttpServletRequest req) 
        throws RestException {
        // The steps run in order: the body becomes an Action bound to the path id, a NOSELECTION
        // call result is rejected with 400/0x102, and only then is the alert checked out and the
        // action applied.
        Action action = convertToAction(content, alertId, req);
        validateSaveActionStatus(action, req);
        return saveAction(action, req);
    }
    
    /**
     * Perform an alert action.
     * @return Boolean.  True on success.
     * @throws RestException
     */
    @RequestMapping(value = {"/specifiedEntity/actions/status", "/@alertId/actions/status"}, 
                    method = RequestMethod.POST, 
                    headers = {"Accept=application/json"}, 
                    produces = "application/json;charset=utf-8")    
    public ResponseEntity<Boolean> saveActionByEntity(@RequestBody(required = true) Map<String, Object> content, 
                                                      HttpServletRequest req) 
        throws RestException {
        // With no path id, convertToAction sets the alert id to -1 and insists on the entity key,
        // so the check below always resolves the real id through getAlertIdByEntity before
        // validation and saving.
        Action action = convertToAction(content, null, req);
        if (action.getAlertID() == -1) {
            Long alertId = getAlertIdByEntity(action, req);
            action.setAlertID(alertId);
        }
        validateSaveActionStatus(action, req);
        return saveAction(action, req);
    }
    
    /**
     * A status action must carry an assessment. A body with no callResult has already been given
     * NOSELECTION by convertToAction, so it is rejected here too, with 400 and code 0x102.
     */
    private void validateSaveActionStatus(Action action, HttpServletRequest req) throws RestException {
        if (CALL_RESULT_NO_SELECTION.equals(action.getCallResult())) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                  0x102, 
                                  getResourceBundleUtil().getString(ERROR_MISSING_ASSESSMENT_0x102, req.getLocale()));
            LogAndThrowRestException(err);
        }
    }
    
    /**
     * Perform the alert action disposition.
     * @param action
     * @return Boolean.  True on success.
     * @throws RestException
     */
    private ResponseEntity<Boolean> saveAction(Action action, HttpServletRequest req) throws RestException {
        Alert alert = null;
        // The alert is checked out first with checkoutAlert(id, true), and the action is applied
        // to the object it returns. Each failure kind maps to its own response;
        // OptimisticLockException becomes 500 with code 2 and its raw, unlocalized message.
        try {
            // check out the alert
            alert = getAlertService().checkoutAlert(action.getAlertID(), true);
            
            if (log.isDebugEnabled()) {
                log.debug("Checked out alert " + action.getAlertID());
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  1, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getMessage());
            LogAndThrowRestException(err);
        } catch (Exception e) {
            // Any other exception, runtime ones included, becomes 500 with code 3 and the generic
            // localized unexpected-failure text, so the underlying message is not sent.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  3, 
                                  getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        
        // A checkout that returns null answers 500 with code 2 and no message text.
        if (alert == null) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  null);
            LogAndThrowRestException(err);
        }
        
        try {
            // doAction receives the parsed Action and two null arguments; its failures use the
            // same status and code mapping as the checkout.
            alert.doAction(action, null, null);
            
            // The IVR removal below runs only when doAction returned without throwing. If the
            // removal fails, the action is already stored but the client still receives an error
            // response.
            if (log.isDebugEnabled()) {
                log.debug("Saved action for alert " + action.getAlertID());
            }
            
            // expire alert from IVR cache
            getIVRService().removeIVRServicedAlerts(ListUtil.asList(new Long[]{alert.getId()}));
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  1, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getMessage());
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  3, 
                                  getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // Success always answers true; every failure path throws instead of returning false.
        return new ResponseEntity<Boolean>(true, HttpStatus.OK);        
    }
    
    /**
     * Add note to the alert.
     * @param alertId
     * @param content
     * @return Boolean.  True: success, false: failed.
     * @throws RestException
     */
    @RequestMapping(value = {"/{alertId}/actions/note"},
                    method = RequestMethod.POST, 
                    headers = {"Accept=application/json"}, 
                    produces = "application/json;charset=utf-8")    
    public ResponseEntity<Boolean> saveNoteById(@RequestBody(required = true) Map<String, Object> content, 
                                                @PathVariable() Long alertId,
                                                @RequestParam(value="hold", required = false) Boolean hold,
                                                HttpServletRequest req) 
        throws RestException {
        // Unlike the status endpoints, a note must carry no assessment (NOSELECTION) and must
        // carry a memo. Validation happens before the optional hold extension and the note insert.
        Action action = convertToAction(content, alertId, req);
        validateSaveNote(action, req);
        return saveNote(action, hold, req);        
    }
    
    /**
     * Add note to the alert.
     * @param content
     * @return Boolean.  True: success, false: failed.
     * @throws RestException
     */
    @RequestMapping(value = {"/specifiedEntity/actions/note", "/@alertId/actions/note"}, 
                    method = RequestMethod.POST, 
                    headers = {"Accept=application/json"}, 
                    produces = "application/json;charset=utf-8")    
    public ResponseEntity<Boolean> saveNoteByEntity(@RequestBody(required = true) Map<String, Object> content, 
                                                    @RequestParam(value="hold", required = false) Boolean hold,
                                                    HttpServletRequest req) 
        throws RestException {
        Action action = convertToAction(content, null, req);
        // Here validation runs before the entity key is resolved, so a bad note body fails with
        // 400 before any alert lookup takes place.
        validateSaveNote(action, req);
        if (action.getAlertID() == -1) {
            Long alertId = getAlertIdByEntity(action, req);
            action.setAlertID(alertId);
        }
        return saveNote(action, hold, req);
    }
    
    /**
     * callResult must be NOSELECTION, which convertToAction sets when the body has no callResult;
     * sending any other callResult, even a valid assessment, gives 400 with code 0x103.
     */
    private void validateSaveNote(Action action, HttpServletRequest req) throws RestException {
        if (!CALL_RESULT_NO_SELECTION.equals(action.getCallResult())) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                  0x103, 
                                  getResourceBundleUtil().getString(ERROR_ASSESSMENT_NOT_ALLOWED_0x103, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // A missing memoText yields 400 with code 0x104; this check tests only for null, so an
        // empty string passes it.
        if (action.getMemoText() == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                  0x104, 
                                  getResourceBundleUtil().getString(ERROR_MISSING_MEMO_0x104, req.getLocale()));
            LogAndThrowRestException(err);
        }
    }
    
    /**
     * Add note to the alert.
     * @param action
     * @return Boolean.  True: success, false: failed.
     * @throws RestException
     */
    private ResponseEntity<Boolean> saveNote(Action action, Boolean hold, HttpServletRequest req) throws RestException {
        // Stays false if insertAlertNote returns false; the response then carries false with
        // status 200.
        Boolean ret = false;
        
        try {
            // When hold is true, the IVR hold on the alert is extended before the note is written,
            // so a failure to extend prevents the note from being inserted.
            if (hold != null && hold) {
                // extend hold before taking actions
                getIVRService().extendHoldAlert(action.getAlertID());
            }
            // The service's Boolean is returned as is: true or false in the body, both with status
            // 200.
            ret = getAlertService().insertAlertNote(action);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Saved note for alert %s: %s. ", action.getAlertID(), ret));
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  1, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  3, 
                                  getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        return new ResponseEntity<Boolean>(ret, HttpStatus.OK);
    }
    
    /**
     * Close the alert.
     * @param alertId
     * @param initTranId
     * @param lastTranTimestamp
     * @param content
     * @param req
     * @return Boolean.  True: success, false: failed.
     * @throws RestException
     */
    @RequestMapping(value = {"/{alertId}/state/close"},
                    method = RequestMethod.PUT, 
                    headers = {"Accept=application/json"}, 
                    produces = "application/json;charset=utf-8")    
    public ResponseEntity<Boolean> closeAlertById(@RequestBody(required = false) Map<String, Object> content, 
                                                  @PathVariable() Long alertId,
                                                  @RequestParam(value = "initialTransactionId", required=false ) Long initTranId,
                                                  @RequestParam(value = "lastTransactionTimestamp", required=false ) String lastTranTimestampStr,
                                                  HttpServletRequest req)
                                throws RestException {
        // The body is optional here; without it, or without memoText, closeAlert falls back to the
        // localized default memo.
        String memo = (content != null ? (String)content.get("memoText") : null);
        // The timestamp text is parsed before closing, so a malformed value answers 400/0x105 and
        // the alert is left untouched.
        Date lastTranTimestamp = convertRestTimestamp(lastTranTimestampStr, req);                                                
        return closeAlert(alertId, memo, initTranId, lastTranTimestamp, req);
    }
    
    /**
     * Close the alert.
     * @param content
     * @return Boolean.  True: success, false: failed.
     * @throws RestException
     */
    @RequestMapping(value = {"/specifiedEntity/state/close", "/@alertId/state/close"}, 
                    method = RequestMethod.PUT, 
                    headers = {"Accept=application/json"}, 
                    produces = "application/json;charset=utf-8")    
    public ResponseEntity<Boolean> closeAlertByEntity(@RequestBody(required = true) Map<String, Object> content, 
                                                      @RequestParam(value = "initialTransactionId", required=false ) Long initTranId,
                                                      @RequestParam(value = "lastTransactionTimestamp", required=false ) String lastTranTimestampStr,
                                                      HttpServletRequest req)
                                                throws RestException {
        // Here the body is required because it carries the entity key; memoText in the same body
        // stays optional.
        Long alertId = getAlertIdByEntity(content, req);
        String memo = (String)content.get("memoText");
        Date lastTranTimestamp = convertRestTimestamp(lastTranTimestampStr, req);
        return closeAlert(alertId, memo, initTranId, lastTranTimestamp, req);
    }
    
    /**
     * Returns null for null input. A value with no '.' is parsed with yyyy-MM-dd'T'HH:mm:ssZ and a
     * value with a '.' with yyyy-MM-dd'T'HH:mm:ss.SSSZ, in DateUtil's GMT zone. A trailing 'Z' is
     * first rewritten to the numeric offset +0000. For example, a value ending ":30Z" becomes
     * ":30+0000" and takes the seconds pattern, while ":30.250Z" takes the millisecond pattern.
     */
    private Date convertRestTimestamp(String timestampStr, HttpServletRequest req) throws RestException {
        if (log.isDebugEnabled()) {
            log.debug("Timestamp input: " + timestampStr);
        }
        Date timestamp = null;
        if (timestampStr != null) {
            String format = (timestampStr.indexOf(".") == -1 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            timestamp = DateUtil.convertToDate(timestampStr.replaceAll("Z$", "+0000"), format, DateUtil.GMT_TIMEZONE);
            // A null result from DateUtil is treated as an invalid format and answered with 400
            // and code 0x105.
            if (timestamp == null) {
                Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                      0x105, 
                                      getResourceBundleUtil().getString(ERROR_INVALID_REST_DATE_FMT_0x105, 
                                                                        req.getLocale()));
                LogAndThrowRestException(err);
            }
            if (log.isDebugEnabled()) {
                log.debug("Timestamp converted: " + timestamp);
            }
        }
        return timestamp;
    }
    
    /**
     * Close the alert if it's in ACTIVE status.
     * @return Boolean. True: the alert is closed, false: the alert is NOT closed.
     * @throws RestException
     */
    private ResponseEntity<Boolean> closeAlert(Long alertId, 
                                               String memo, 
                                               Long initTranId,
                                               Date lastTranTimestamp,
                                               HttpServletRequest req)
                                throws RestException {
        // Null only until a branch sets it; every path that reaches the return has set true or
        // false, and the other paths throw.
        Boolean ret = null;
                                    
        // The lookup runs outside the try, so its RestException (404/0x200, 403 or 500) reaches
        // the client unchanged.
        Alert alert = getAlert(alertId,req);
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Alert %s current status: %s", alertId, alert.getAlertStatus()));
            }
            // The status comparison ignores case. An alert that is already closed answers true at
            // once, and no note is written.
            if (alert.getAlertStatus().equalsIgnoreCase("CLOSED")) {
                ret = true;
            } else {
                // A null or empty memo is replaced with the localized default text.
                if (memo == null || memo.isEmpty()) {
                    memo = getResourceBundleUtil().getString(CLOSE_ALERT_DEFAULT_MEMO, req.getLocale());
                }
                // This note action is built before the close attempt and written afterwards in
                // both the ACTIVE and the non-ACTIVE case, so a close request on an alert that is
                // not already closed leaves a note either way.
                Action action = new Action();
                action.setServiceMethod(SERVICE_METHOD_INB);
                action.setAlertID(alertId);
                action.setCallResult(CALL_RESULT_NO_SELECTION);
                action.setMemoText(memo);
                
                if (alert.getAlertStatus().equalsIgnoreCase("ACTIVE")) {
                    // initTranId and lastTranTimestamp may each be null; when either is given, the
                    // debug text treats the close as conditional, and the service's Boolean, which
                    // may be false, becomes the response.
                    ret = getAlertService().closeAlert(alert, initTranId, lastTranTimestamp);
                    if (log.isDebugEnabled()) {
                        if (initTranId == null && lastTranTimestamp == null) {
                            log.debug(String.format("Closing alert %s: %s", alertId, ret));
                        } else {
                            log.debug(String.format("Conditionally closing alert %s (on initTranId=%s, lastTranTimestamp=%s): %s", 
                                                    alertId, initTranId, lastTranTimestamp, ret));
                        }
                    }
                    // The alert is removed from the IVR serviced alerts only when the close
                    // reported success.
                    if (ret) {
                        // expire alert from ivr list
                        getIVRService().removeIVRServicedAlerts(ListUtil.asList(new Long[]{alert.getId()}));
                    }
                } else {
                    // Any status other than CLOSED or ACTIVE answers false, yet the note below is
                    // still inserted.
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Alert %s is not in ACTIVE status, cannot be closed.", alertId));
                    }
                    ret = false;
                }
                
                // The note is written after the close, so if this insert throws, the client gets
                // an error even though the alert may already be closed.
                getAlertService().insertAlertNote(action);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  1, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  3, 
                                  getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        return new ResponseEntity<Boolean>(ret, HttpStatus.OK);        
    }    
    
    /**
     * Hold alerts from priority strategies 
     * @return ResourceCollection of alerts that are successfully held
     * @throws RestException
     */
    @RequestMapping(value = {"/held"},
                    method = RequestMethod.GET, 
                    headers = {"Accept=application/json"}, 
                    produces = {"application/vnd.sas.finance.alert+json;charset=utf-8","application/json;charset=utf-8"})    
    public ResponseEntity<ResourceCollection<AlertDTO>> holdAlerts(
                                         @RequestParam(value="strategy", required = false) String strategyIdOrName,
                                         @RequestParam(value="limit", required = false) Integer limit,
                                         @RequestParam(value="exclusions", required = false) String exclusions,
                                         @RequestParam(value="transactionTemplate", required = false) String transactionTemplate,
                                         @RequestParam(value="transactionSortings", required = false) String transactionSortings,
                                         @RequestParam(value="transactionRows", required = false) Integer transactionRows,
                                         HttpServletRequest req) 
        throws RestException {
        
        // Options start from NewAlertOptions defaults; limit overrides the maximum only when it is
        // positive, so 0 or a negative value is ignored.
        NewAlertOptions options = new NewAlertOptions();
        if (limit != null && limit > 0) {
            options.setMaxAlerts(limit);
        }
        // The strategy parameter is used as an id when it is all digits, so "12" gives id 12, and
        // otherwise as a name, so "high12" is passed as a strategy name.
        if (strategyIdOrName != null) {
            Long id = getId(strategyIdOrName);
            if (id != null) {
                options.setStrategyID(id);
            } else {
                options.setStrategyName(strategyIdOrName);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Holding alerts from %s.", 
                                    strategyIdOrName == null ? "priority strategies" : strategyIdOrName));
        }
        try {
            // Each IVRAlert returned here is reloaded through the alert service by its id, and
            // each reloaded alert is built into an AlertDTO with the same exclusions and
            // transaction options as getAlertById.
            List<IVRAlert> ivrAlerts = getIVRService().getNewAlerts(options);
            if (ivrAlerts != null && !ivrAlerts.isEmpty()) {
                List<AlertDTO> alertDtos = new ArrayList<AlertDTO>();
                for (IVRAlert ivrAlert : ivrAlerts) {
                    Alert alert = getAlertService().getAlert(ivrAlert.getId());
                    alertDtos.add(new AlertDTO(alert,
                                               exclusions,
                                               transactionTemplate,
                                               transactionSortings,
                                               transactionRows));
                    if (log.isDebugEnabled()) {
                        log.debug("Alert " + ivrAlert.getId());
                    }
                }
                // The numeric arguments are 0 and the list size twice; for example, three held
                // alerts pass 0, 3 and 3L, with the alert media type and the name "alerts".
                ResourceCollection<AlertDTO> rc = new ResourceCollection<AlertDTO>(alertDtos,
                                                                                   0L,
                                                                                   alertDtos.size(),
                                                                                   Long.valueOf(alertDtos.size()),
                                                                                   null,
                                                                                   "application/vnd.sas.finance.alert+json;charset=utf-8",
                                                                                   "alerts");
                return new ResponseEntity<ResourceCollection<AlertDTO>>(rc, HttpStatus.OK);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  1, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  3, 
                                  getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        
        // Reached when the IVR service returns null or an empty list. The response is still 200,
        // with a collection whose list and numeric arguments are all null.
        if (log.isDebugEnabled()) {
            log.debug("No alerts to be held at current time.");
        }
        return new ResponseEntity<ResourceCollection<AlertDTO>>(new ResourceCollection<AlertDTO>(null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 "application/vnd.sas.finance.alert+json;charset=utf-8",
                                                                                                 "alerts"), 
                                                                HttpStatus.OK);
    }
    
    /**
     * Only text matching ^\d+$ becomes a Long; anything else, such as "-5" or "12a", returns null
     * and is then treated as a strategy name.
     */
    private Long getId(String idOrName) {
        return (idOrName != null && idOrName.matches("^\\d+$") ? Long.parseLong(idOrName) : null);
    }
    
    /**
     * Get count of alerts available to be held.
     * @return Long
     * @throws RestException
     */
    @RequestMapping(value = {"/held/availableCount"},
                    method = RequestMethod.GET, 
                    headers = {"Accept=application/json"}, 
                    produces = "application/json;charset=utf-8")
    public ResponseEntity<Long> getAlertCount(HttpServletRequest req) throws RestException {
        // The count comes straight from the IVR service and may be null; errors map to codes 1, 2
        // and 3 as in the other endpoints.
        Long ivrCount = null;
        try {
            ivrCount = getIVRService().getAlertCount();
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  1, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  2, 
                                  e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                  3, 
                                  getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        return new ResponseEntity<Long>(ivrCount, HttpStatus.OK);        
    }
    
    /**
     * Core entity-key lookup that the other overloads funnel into. All three parts are required,
     * else 400/0x100, and a key that matches no alert gives 404/0x200, so a value that is returned
     * is never null.
     */
    private Long getAlertIdByEntity(EntityType alertType, 
                                    String alertValue, 
                                    String multiOrgName, 
                                    HttpServletRequest req)
        throws RestException {
        Long alertId = null;
        if (alertType != null && alertValue != null && multiOrgName != null) {
            try {
                alertId = getAlertService().getAlertIdByEntity(alertType, alertValue, multiOrgName);
                if (alertId == null) {
                    Error err = new Error(HttpStatus.NOT_FOUND.value(), 
                                          0x200, 
                                          getResourceBundleUtil().getString(ERROR_ALERT_DOES_NOT_EXIST_0x200, req.getLocale()));
                    LogAndThrowRestException(err);
                }
            } catch (AuthorizationException e) {
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                      1, 
                                      e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 
                                      2, 
                                      e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                  0x100, 
                                  getResourceBundleUtil().getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
            LogAndThrowRestException(err);
        }
        return alertId;
    }
    
    /**
     * Declared with Alert as the type argument; includeFields is passed straight to
     * RestController's implementation.
     */
    @Override
    protected FieldFilter.JacksonFilter<Alert> getFilter(String[] includeFields) {
        return super.getFilter(includeFields);
    }
    
    /**
     * Converts the type text with EntityType.valueOf, which needs the exact constant name, before
     * the lookup.
     */
    private Long getAlertIdByEntity(String alertType, 
                                    String alertValue, 
                                    String multiOrgName, 
                                    HttpServletRequest req)
        throws RestException {
        return getAlertIdByEntity(EntityType.valueOf(alertType), alertValue, multiOrgName, req);
    }
    
    /**
     * Reads the key from an Alert's type, entity id and org node name.
     */
    private Long getAlertIdByEntity(Alert content, HttpServletRequest req) throws RestException {
        return getAlertIdByEntity(content.getAlertType(), content.getEntityID(), content.getOrgNodeName(), req);
    }
    
    /**
     * Used by the entity-key action and note endpoints; these fields were filled by
     * convertToAction from the body's type, entityID and multiOrgName.
     */
    private Long getAlertIdByEntity(Action content, HttpServletRequest req) throws RestException {
        return getAlertIdByEntity(content.getAlertType(), content.getEntityID(), content.getOrgNodeName(), req);
    }
    
    /**
     * Reads the key from a JSON body under the same names createAlert uses: type, entityID and
     * multiOrgName.
     */
    private Long getAlertIdByEntity(Map<String, Object> content, HttpServletRequest req) throws RestException {
        return getAlertIdByEntity((String)content.get("type"), 
                                  (String)content.get("entityID"), 
                                  (String)content.get("multiOrgName"), 
                                  req);
    }    

    /**
     * Convert REST map object to Action.
     * @param content
     * @return Action
     */
    private Action convertToAction(Map<String, Object> content, Long alertId, HttpServletRequest req)
        throws RestException {
        // Each Action starts with the INB service method before any body field is read.
        Action action = new Action();
        action.setServiceMethod(SERVICE_METHOD_INB);
        
        // A failure to read the user group code is only logged as a warning; the action proceeds
        // without a group code.
        try {
            String userGroupCode = getGroupService().getUserGroupCode();
            action.setUserGroupCode(userGroupCode);
        } catch (Exception e) {
            // ignore
            log.warn("Failed to retrieve automation user's group gode.");
        }
        // A path id binds the action directly, and the body's entity-key fields are not read.
        // Without one, the id is set to -1 as the marker the entity-key endpoints test, and all
        // three key fields are required (400/0x100).
        if (alertId != null) {
            action.setAlertID(alertId);
        } else {
            // set the action alert type, entity ID and org
            action.setAlertID(-1L);
            if (content.get("entityID") != null) {
                action.setEntityID((String)content.get("entityID"));
            }
            if (content.get("type") != null) {
                action.setAlertType(EntityType.valueOf((String)content.get("type")));
            }
            if (content.get("multiOrgName") != null) {
                action.setOrgNodeName((String)content.get("multiOrgName"));
            }
            
            if (action.getEntityID() == null || action.getAlertType() == null || action.getOrgNodeName() == null) {
                Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
                                      0x100, 
                                      getResourceBundleUtil().getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
                LogAndThrowRestException(err);
            }
        }
        // resurfaceDateTime, rerouteToQueue and reasonCode are read only when callResult is
        // present; otherwise the call result becomes NOSELECTION and those fields are ignored.
        if (content.get("callResult") != null) {
            action.setCallResult((String)content.get("callResult"));
            if (content.get("resurfaceDateTime") != null) {                
                // resurfaceDateTime uses the same REST timestamp parsing, so a malformed value
                // stops the request with 400/0x105.
                action.setResurfaceDateTime(convertRestTimestamp((String)content.get("resurfaceDateTime"), req));
            }
            // rerouteToQueue accepts a number or a numeric string via toString(); a value that
            // does not parse ends the request with status 403 and code 0x106, naming the field and
            // the type long.
            try {
                if (content.get("rerouteToQueue") != null) {
                    action.setRerouteToQueue(Long.parseLong(content.get("rerouteToQueue").toString()));
                }
            } catch (Throwable t) {
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                      0x106, 
                                      getResourceBundleUtil()
                                      .getString(ERROR_INVALID_DATA_TYPE_0x106, 
                                                 new String[]{"rerouteToQueue","long"},
                                                 req.getLocale()));
                LogAndThrowRestException(err);
            }
            
            // reasonCode is stored as the fraud type and may be null.
            action.setFraudType((String)content.get("reasonCode"));
        } else {
            action.setCallResult("NOSELECTION");
        }
        // memoText is copied whether or not an assessment is present; it may be null, which
        // validateSaveNote rejects for notes.
        action.setMemoText((String)content.get("memoText"));
        
        try {
            // Each flag is set only when present and must arrive as a JSON boolean. Any other
            // value fails the cast, and the whole group answers 403/0x106, listing all five field
            // names with true,false as the expected values.
            if (content.get("invalidContactDetails") != null) {
                action.setInvalidContactDetails((Boolean)content.get("invalidContactDetails"));
            }
            if (content.get("leftHomeMessage") != null) {
                action.setMsgHomePhoneFlag((Boolean)content.get("leftHomeMessage"));
            }
            if (content.get("leftMobileMessage") != null) {
                action.setMsgMobilePhoneFlag((Boolean)content.get("leftMobileMessage"));
            }
            if (content.get("leftWorkMessage") != null) {
                action.setMsgWorkPhoneFlag((Boolean)content.get("leftWorkMessage"));
            }
            if (content.get("sendSecuredMessage") != null) {
                action.setSendSecureMessage((Boolean)content.get("sendSecuredMessage"));
            }
        } catch (Throwable t) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 
                                  0x106, 
                                  getResourceBundleUtil().getString(ERROR_INVALID_DATA_TYPE_0x106, 
                                                                    new String[] {"invalidContactDetails, " +
                                                                                  "leftHomeMessage, " +
                                                                                  "leftMobileMessage, " +
                                                                                  "leftWorkMessage, " +
                                                                                  "sendSecuredMessage",
                                                                                  "true,false"},
                                                                    req.getLocale()));
            LogAndThrowRestException(err);
        }
        
        // The presence of sendEmail, sendLetter or sendSMS both sets the matching send flag and
        // uses the value as the template host key; for example "sendLetter": "X" sets the letter
        // flag and the key X.
        if (content.get("sendEmail") != null) {
            action.setSendEmailFlag(true);
            action.setEmailTemplateHostKey((String)content.get("sendEmail"));
        }
        if (content.get("sendLetter") != null) {
            action.setSendLetterFlag(true);
            action.setLetterTemplateHostKey((String)content.get("sendLetter"));
        }
        if (content.get("sendSMS") != null) {
            action.setSendSmsFlag(true);
            action.setSmsTemplateHostKey((String)content.get("sendSMS"));
        }
        
        // A block's until-time is read only when its block code is present; a time sent without a
        // code is ignored.
        if (content.get("systemBlockCode") != null) {
            action.setSystemBlock((String)content.get("systemBlockCode"));
            if (content.get("systemBlockDateTime") != null) {                
                action.setSystemBlockUntil(convertRestTimestamp((String)content.get("systemBlockDateTime"), req));
            }
        }
        if (content.get("transactionBlockCode") != null) {
            action.setTransactionBlock((String)content.get("transactionBlockCode"));
            if (content.get("transactionBlockDateTime") != null) {
                action.setTransactionBlockUntil(convertRestTimestamp((String)content.get("transactionBlockDateTime"), req));
            }
        }
        
        // When analystTimeZone is absent, the id of DateUtil's GMT zone is used.
        if (content.get("analystTimeZone") != null) {
            action.setAnalystTimeZone((String)content.get("analystTimeZone"));
        } else {
            action.setAnalystTimeZone(DateUtil.GMT_TIMEZONE.getID());
        }
        if (log.isDebugEnabled()) {
            log.debug("Alert Action: " + action.toString());
        }
        return action;
    }
}
