/*
 * Exposes the /alerts REST endpoints for creating, reading, holding, noting, acting on and closing
 * alerts, turning each request into calls on the alert, IVR, entity and group services that the
 * class inherits. Most operations come in two forms: one takes the alert id from the path, the
 * other resolves it from an entity type, entity id and multi-org name through the
 * getAlertIdByEntity overloads. Note and status requests are turned into an Action by
 * convertToAction, checked by a validate method, and then passed to saveNote or saveAction.
 * Failures are built into an Error with an HTTP status, a numeric code and a localized message,
 * and handed to LogAndThrowRestException, which always throws. Authorization failures become 403
 * with code 1, service failures 500 with code 2, and other exceptions 500 with code 3.
 */
package com.ralnoro.finserv.rest.controller;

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

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Processes REST calls for the Alert resource.
 *
 */
@Controller
@RequestMapping("/alerts")
public class AlertsController extends RestController {
    /**
     * Every debug message in this class is guarded by isDebugEnabled, so the format strings and
     * string concatenation cost nothing when debug logging is off.
     */
    private static final Logger log = LogManager.getLogger(AlertsController.class);

    /**
     * Call result that marks an Action as carrying no assessment. convertToAction sets it when the
     * body has no callResult, note requests require it, and status requests reject it.
     */
    final static String CALL_RESULT_NO_SELECTION = "NOSELECTION";
    /**
     * Service method stamped on every Action this class builds, both in convertToAction and in
     * closeAlert.
     */
    final static String SERVICE_METHOD_INB = "INB";

    /**
     * Resource-bundle key for the memo that closeAlert uses when the caller sends no memo or an
     * empty one.
     */
    final static String CLOSE_ALERT_DEFAULT_MEMO = "fcm.rest.alertsController.closeAlertDefaultMemo.txt";

    /**
     * Resource-bundle key for the generic failure message, always sent with code 3 and status 500.
     */
    final static String ERROR_UNEXPECTED_FAILURE = "fcm.rest.alertsController.unexpectedFailure.txt";
    // Error codes inside the Bad Request Error (400) range: 0x100 .. 0x1FF
    final static String ERROR_MISSING_KEY_DATA_0x100 = "fcm.rest.alertsController.missingKeyData.txt";
    /**
     * The hex suffix of each key is the numeric code sent with it: 0x100 is 256, 0x101 is 257, and
     * so on up to 0x106, which is 262.
     */
    final static String ERROR_MISSING_QUEUE_ID_0x101 = "fcm.rest.alertsController.missingQueueId.txt";
    final static String ERROR_MISSING_ASSESSMENT_0x102 = "fcm.rest.alertsController.missingAssessment.txt";
    final static String ERROR_ASSESSMENT_NOT_ALLOWED_0x103 = "fcm.rest.alertsController.assessmentNotAllowed.txt";
    final static String ERROR_MISSING_MEMO_0x104 = "fcm.rest.alertsController.missingMemo.txt";
    final static String ERROR_INVALID_REST_DATE_FMT_0x105 = "fcm.rest.alertsController.invalidRestDateTimeFormat.txt";
    /**
     * Message with placeholders, filled by convertToAction with the offending field names and the
     * expected type.
     */
    final static String ERROR_INVALID_DATA_TYPE_0x106 = "fcm.rest.alertsController.invalidDataType.fmt.txt";
    // Error codes inside the Not Found Error (404) range: 0x200 .. 0x2FF
    final static String ERROR_ALERT_DOES_NOT_EXIST_0x200 = "fcm.rest.alertsController.alertDoesNotExist.txt";
    /**
     * 0x201 is 513, used by createAlert when the service returns no alert.
     */
    final static String ERROR_ALERT_IS_NOT_CREATED_0x201 = "fcm.rest.alertsController.alertIsNotCreated.txt";
    /**
     * 0x202 is 514, used by getAlert when a hold is requested but the IVR service does not report
     * exactly one alert for the id.
     */
    final static String ERROR_ALERT_IS_NOT_HELD_0x202 = "fcm.rest.alertsController.alertIsNotHeld.txt";

    /**
     * Never returns normally. Callers build an Error and call this as their last step, so code
     * after a guarded call runs only when the guard condition was false. The error is logged only
     * at debug level before the RestException is thrown.
     */
    private void LogAndThrowRestException(com.ralnoro.commons.rest.util.Error err) throws RestException {
        if (log.isDebugEnabled()) {
            log.debug("REST Call Error: " + err);
        }
        throw new RestException(err);
    }

    /**
     * Handler for creating an alert based on transaction key data or an entity, created via REST
     * call with content provided in the request body.
     *
     * @param content the request body holding the alert key data
     * @param req the current request
     * @return ResponseEntity with an AlertDTO body
     * @throws com.ralnoro.commons.rest.util.RestException
     *
     */
    @RequestMapping(value = "", method = RequestMethod.POST, headers = "Accept=application/json", produces = {
            "application/vnd.sas.finance.alert+json;charset=utf-8",
            "application/json;charset=utf-8"
    })
    public ResponseEntity<AlertDTO> createAlert(
            @RequestBody(required = true) Map<String, ?> content,
            HttpServletRequest req) throws RestException {
        // Starts as null so that the variable is definitely assigned on every path; each branch
        // either sets it or throws.
        Alert alert = null;
        Long queueId = null;
        // Any value whose string form parses as a long is accepted, so both 12 and "12" give 12L.
        // A non-numeric value such as "abc" is swallowed to null.
        if (content.get("queueId") != null) {
            try {
                queueId = Long.valueOf(content.get("queueId").toString());
            } catch (Exception e) {
                queueId = null;
            }
        }
        // An absent or unparseable queueId ends the request with 400 and code 257 before any
        // service call.
        if (queueId == null) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.BAD_REQUEST.value(),
                257,
                getResourceBundleUtil().getString(ERROR_MISSING_QUEUE_ID_0x101, req.getLocale()));
            LogAndThrowRestException(err);
        }
        String transactionType = (String) content.get("transactionType");
        Long transactionId = null;
        try {
            // An absent transactionId makes toString throw, and that exception is caught, so a
            // missing or non-numeric id leaves null and steers the request away from the
            // transaction branch.
            transactionId = Long.valueOf(content.get("transactionId").toString());
        } catch (Exception e) {
            transactionId = null;
        }
        String alertValue = (String) content.get("entityID");
        String multiOrgName = (String) content.get("multiOrgName");
        EntityType alertType = EntityType.valueOf((String) content.get("type"));
        String alertReason = (String) content.get("alertReason");
        // The transaction branch wins whenever type, transactionId and transactionType are all
        // present. For example, a body with type, transactionId 55, transactionType and also
        // entityID still creates from the transaction. Without a full transaction key, the entity
        // branch needs type, entityID and multiOrgName; otherwise the request fails with 400 and
        // code 256.
        if (alertType != null && transactionId != null && transactionType != null) {
            // Create an alert based on transaction key data.
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Creating alert of type %s from transaction id %s and type %s in queue %s.",
                        alertType, transactionId, transactionType, queueId));
                }
                // The alertReason may be null, since it is read from the body without any check.
                alert
                    = getAlertService().createAlertFromTransaction(transactionId, transactionType, alertType, queueId, alertReason);
            } catch (AuthorizationException e) {
                // Both branches map AuthorizationException to 403 with code 1 and ServiceException
                // to 500 with code 2, using the exception's message in the request locale.
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.FORBIDDEN.value(),
                    1,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    2,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else if (alertType != null && alertValue != null && multiOrgName != null) {
            // Create an alert based on entity.
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Creating alert of type %s, value %s, and multi-org %s in queue %s.",
                        alertType, alertValue, multiOrgName, queueId));
                }
                // The caller's user group code is fetched first because createManualAlert needs it
                // in both sub-cases below.
                String userGroupCode = getGroupService().getUserGroupCode();
                EntityRequestParameters params = new EntityRequestParameters(alertType, alertValue);
                params.setOrgNodeName(multiOrgName);
                // The entity is looked up by type and value, scoped to the multi-org node named in
                // the body.
                Entity entity = getEntityService().getEntity(params);
                // A found entity supplies its parent entity and contact details to the manual
                // alert. When none is found, those four arguments are passed as null and the alert
                // is still created.
                if (entity != null) {
                    alert
                        = getAlertService().createManualAlert(alertType, alertValue, entity.getParentEntityID(), entity.getParentEntityType(),
                            entity.getContactID(), entity.getContactType(), multiOrgName,
                            userGroupCode, queueId, alertReason);
                } else {
                    alert
                        = getAlertService().createManualAlert(alertType, alertValue, null, null,
                            null, null, multiOrgName, userGroupCode, queueId, alertReason);
                }
            } catch (AuthorizationException e) {
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.FORBIDDEN.value(),
                    1,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    2,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else {
            // Neither a full transaction key nor a full entity key was given: 400 with code 256.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.BAD_REQUEST.value(),
                256,
                getResourceBundleUtil().getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // A service call that returned no alert without throwing is reported as 404 with code 513.
        if (alert == null) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.NOT_FOUND.value(),
                513,
                getResourceBundleUtil().getString(ERROR_ALERT_IS_NOT_CREATED_0x201, req.getLocale()));
            LogAndThrowRestException(err);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Created alert %s in queue %s.", alert.getId(), queueId));
        }
        // Success is always 200 with the full AlertDTO; the projection parameters used by the read
        // endpoints are not applied here.
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert), HttpStatus.OK);
    }

    @RequestMapping(value = "/{alertId}", method = { RequestMethod.GET, RequestMethod.HEAD }, headers = "Accept=application/json", produces = {
            "application/vnd.sas.finance.alert+json;charset=utf-8",
            "application/json;charset=utf-8"
    })
    public ResponseEntity<AlertDTO> getAlertById(
            @PathVariable Long alertId,
            @RequestParam(value = "exclusions", required = false) String exclusions,
            @RequestParam(value = "transactionTemplate", required = false) String transactionTemplate,
            @RequestParam(value = "transactionSortings", required = false) String transactionSortings,
            @RequestParam(value = "transactionRows", required = false) Integer transactionRows,
            @RequestParam(value = "hold", required = false) Boolean hold,
            HttpServletRequest req) throws RestException {
        // The optional query parameters are passed to the AlertDTO constructor, which receives the
        // exclusions and the transaction template, sorting and row count. hold=true makes getAlert
        // require that the alert is held.
        Alert alert = getAlert(alertId, hold, req);
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert, exclusions, transactionTemplate, transactionSortings, transactionRows),
            HttpStatus.OK);
    }

    @RequestMapping(value = {
        "/specifiedEntity",
        "/@alertId"
    }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
            "application/vnd.sas.finance.alert+json;charset=utf-8",
            "application/json;charset=utf-8"
    })
    public ResponseEntity<AlertDTO> getAlertByEntity(
            @RequestParam(value = "type", required = true) String alertType,
            @RequestParam(value = "entityID", required = true) String alertValue,
            @RequestParam(value = "multiOrgName", required = true) String multiOrgName,
            @RequestParam(value = "exclusions", required = false) String exclusions,
            @RequestParam(value = "transactionTemplate", required = false) String transactionTemplate,
            @RequestParam(value = "transactionSortings", required = false) String transactionSortings,
            @RequestParam(value = "transactionRows", required = false) Integer transactionRows,
            HttpServletRequest req) throws RestException {
        // The GET form takes no hold parameter, so it always reads without the hold check.
        Long alertId = getAlertIdByEntity(alertType, alertValue, multiOrgName, req);
        Alert alert = getAlert(alertId, req);
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert, exclusions, transactionTemplate, transactionSortings, transactionRows),
            HttpStatus.OK);
    }

    @RequestMapping(value = {
        "/specifiedEntity",
        "/@alertId"
    }, method = RequestMethod.POST, headers = "Accept=application/json", produces = {
            "application/vnd.sas.finance.alert+json;charset=utf-8",
            "application/json;charset=utf-8"
    })
    public ResponseEntity<AlertDTO> getAlertByEntity(
            @RequestBody(required = true) Map<String, Object> content,
            @RequestParam(value = "exclusions", required = false) String exclusions,
            @RequestParam(value = "transactionTemplate", required = false) String transactionTemplate,
            @RequestParam(value = "transactionSortings", required = false) String transactionSortings,
            @RequestParam(value = "transactionRows", required = false) Integer transactionRows,
            @RequestParam(value = "hold", required = false) Boolean hold,
            HttpServletRequest req) throws RestException {
        // The POST form reads type, entityID and multiOrgName from the body and, unlike the GET
        // form, honours hold.
        Long alertId = getAlertIdByEntity(content, req);
        Alert alert = getAlert(alertId, hold, req);
        return new ResponseEntity<AlertDTO>(new AlertDTO(alert, exclusions, transactionTemplate, transactionSortings, transactionRows),
            HttpStatus.OK);
    }

    private Alert getAlert(Long alertId, HttpServletRequest req) throws RestException {
        // Same as the three-argument form with no hold check.
        return getAlert(alertId, false, req);
    }

    private Alert getAlert(Long alertId, Boolean hold, HttpServletRequest req) throws RestException {
        Alert alert = null;
        try {
            // A null hold counts as false, so only an explicit true enables the hold check.
            if (hold != null && hold.booleanValue()) {
                List<IVRAlert> ivrAlerts = getIVRService().getAlerts(ListUtil.asList(alertId));
                // Exactly one IVR alert must come back for the single id. An empty list, null or
                // more than one gives 404 with code 514 and the alert is not loaded.
                if (ivrAlerts != null && ivrAlerts.size() == 1) {
                    alert = getAlertService().getAlert(alertId);
                } else {
                    com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                        HttpStatus.NOT_FOUND.value(),
                        514,
                        getResourceBundleUtil().getString(ERROR_ALERT_IS_NOT_HELD_0x202, req.getLocale()));
                    LogAndThrowRestException(err);

                }
            } else {
                // Without a hold the alert is loaded directly, whatever its IVR state.
                alert = getAlertService().getAlert(alertId);
            }
        } catch (AuthorizationException e) {
            // Any other ServiceException below becomes 500 with code 2. Only the service's
            // unknown-id message falls through to the null check.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            // the service refuses an unknown id with its "does not exist" message: that alert stays null (404 below)
            if (e.getEntry() == null || !"fcm.exp.alertServiceImpl.getAlert.msg1.txt".equals(e.getEntry().getKey())) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
            }
        }
        // Reached with null either when the service returned null or when it reported an unknown
        // id; both give 404 with code 512.
        if (alert == null) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.NOT_FOUND.value(),
                512,
                getResourceBundleUtil().getString(ERROR_ALERT_DOES_NOT_EXIST_0x200, req.getLocale()));
            LogAndThrowRestException(err);
        }
        if (log.isDebugEnabled()) {
            log.debug("Retrieved alert " + alertId);
        }
        return alert;
    }

    @RequestMapping(value = "/{alertId}/actions/status", method = RequestMethod.POST, headers = "Accept=application/json", produces = {
            "application/json;charset=utf-8"
    })
    public ResponseEntity<Boolean> saveActionById(
            @RequestBody(required = true) Map<String, Object> content,
            @PathVariable Long alertId,
            HttpServletRequest req) throws RestException {
        // The path id is used as is, so convertToAction skips the entity fields and the action
        // targets that id directly.
        Action action = convertToAction(content, alertId, req);
        validateSaveActionStatus(action, req);
        return saveAction(action, req);
    }

    @RequestMapping(value = {
        "/specifiedEntity/actions/status",
        "/@alertId/actions/status"
    }, method = RequestMethod.POST, headers = "Accept=application/json", produces = {
            "application/json;charset=utf-8"
    })
    public ResponseEntity<Boolean> saveActionByEntity(
            @RequestBody(required = true) Map<String, Object> content,
            HttpServletRequest req) throws RestException {
        Action action = convertToAction(content, null, req);
        // -1 is the sentinel convertToAction sets when no path id was given. By now
        // convertToAction has already rejected bodies missing entityID, type or multiOrgName, so
        // all three are present for the lookup.
        if (action.getAlertID() == -1L) {
            Long alertId = getAlertIdByEntity(action, req);
            action.setAlertID(alertId);
        }
        // Validation runs after the id is resolved, so an unknown entity gives 404 even if the
        // action would also have failed validation.
        validateSaveActionStatus(action, req);
        return saveAction(action, req);
    }

    private void validateSaveActionStatus(Action action, HttpServletRequest req) throws RestException {
        // A status action must carry an assessment. A body without callResult gets NOSELECTION
        // from convertToAction and is refused here with 400 and code 258, as is a body that sends
        // NOSELECTION explicitly.
        if (AlertsController.CALL_RESULT_NO_SELECTION.equals(action.getCallResult())) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.BAD_REQUEST.value(),
                258,
                getResourceBundleUtil().getString(ERROR_MISSING_ASSESSMENT_0x102, req.getLocale()));
            LogAndThrowRestException(err);
        }
    }

    private ResponseEntity<Boolean> saveAction(Action action, HttpServletRequest req) throws RestException {
        Alert alert = null;
        try {
            // The checkout must succeed before any action is applied. Its failures map to 403
            // (code 1), 500 (code 2 for service and lock failures) or 500 (code 3 for anything
            // else).
            alert = getAlertService().checkoutAlert(action.getAlertID(), true);
            if (log.isDebugEnabled()) {
                log.debug("Checked out alert " + action.getAlertID());
            }
        } catch (AuthorizationException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (OptimisticLockException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getMessage());
            LogAndThrowRestException(err);
        } catch (Exception e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                3,
                getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // A checkout that returns null without throwing gives 500 with code 2 and no message.
        if (alert == null) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                null);
            LogAndThrowRestException(err);
        }
        try {
            try {
                // The action is applied to the checked-out alert, with null for the two extra
                // arguments.
                alert.doAction(action, null, null);
            } catch (Exception e) {
                // When applying the action fails, the checkout is reversed with uncheckoutAlert
                // and the contact is unsuspended under the same condition as on success, so the
                // alert is not left in the state the checkout put it in.
                getAlertService().uncheckoutAlert(alert.getId());
                if (alert.getContactID() != null && alert.getTenantOrgNodeId() != null) {
                    getAlertService().unsuspendContact(alert.getContactType(), alert.getContactID(), alert.getTenantOrgNodeId());
                }
                // Rethrowing hands the original exception to the outer catch clauses below, which
                // pick the status and code from its type.
                throw e;
            }
            if (log.isDebugEnabled()) {
                log.debug("Saved action for alert " + action.getAlertID());
            }
            // Only after the action succeeds is the alert removed from the IVR serviced list; the
            // contact is then unsuspended.
            getIVRService().removeIVRServicedAlerts(ListUtil.asList(alert.getId()));
            // The contact is unsuspended only when both contact id and tenant org node are known.
            if (alert.getContactID() != null && alert.getTenantOrgNodeId() != null) {
                getAlertService().unsuspendContact(alert.getContactType(), alert.getContactID(), alert.getTenantOrgNodeId());
            }
        } catch (AuthorizationException e) {
            // The clauses are ordered from specific to general: authorization gives 403 with code
            // 1, service and optimistic-lock failures give 500 with code 2, and anything else
            // gives 500 with code 3.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (OptimisticLockException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getMessage());
            LogAndThrowRestException(err);
        } catch (Exception e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                3,
                getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // Reaching this line means every step succeeded, so the body is always true; every failure
        // has already been thrown.
        return new ResponseEntity<Boolean>(true, HttpStatus.OK);
    }

    @RequestMapping(value = "/{alertId}/actions/note", method = RequestMethod.POST, headers = "Accept=application/json", produces = {
            "application/json;charset=utf-8"
    })
    public ResponseEntity<Boolean> saveNoteById(
            @RequestBody(required = true) Map<String, Object> content,
            @PathVariable Long alertId,
            @RequestParam(value = "hold", required = false) Boolean hold,
            HttpServletRequest req) throws RestException {
        // The note endpoint shares convertToAction with the status endpoints; validateSaveNote
        // then enforces the opposite rule on callResult.
        Action action = convertToAction(content, alertId, req);
        validateSaveNote(action, req);
        return saveNote(action, hold, req);
    }

    @RequestMapping(value = {
        "/specifiedEntity/actions/note",
        "/@alertId/actions/note"
    }, method = RequestMethod.POST, headers = "Accept=application/json", produces = {
            "application/json;charset=utf-8"
    })
    public ResponseEntity<Boolean> saveNoteByEntity(
            @RequestBody(required = true) Map<String, Object> content,
            @RequestParam(value = "hold", required = false) Boolean hold,
            HttpServletRequest req) throws RestException {
        Action action = convertToAction(content, null, req);
        // The note is validated before the entity is resolved, so a malformed note is refused with
        // 400 without an alert lookup.
        validateSaveNote(action, req);
        if (action.getAlertID() == -1L) {
            Long alertId = getAlertIdByEntity(action, req);
            action.setAlertID(alertId);
        }
        return saveNote(action, hold, req);
    }

    private void validateSaveNote(Action action, HttpServletRequest req) throws RestException {
        // Notes must not carry an assessment. Any body with a callResult other than NOSELECTION is
        // refused with 400 and code 259. This check comes first, so a body with both a callResult
        // and no memo gets 259, not 260.
        if (!AlertsController.CALL_RESULT_NO_SELECTION.equals(action.getCallResult())) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.BAD_REQUEST.value(),
                259,
                getResourceBundleUtil().getString(ERROR_ASSESSMENT_NOT_ALLOWED_0x103, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // Only an absent memo is refused, with 400 and code 260; an empty string passes this
        // check.
        if (action.getMemoText() == null) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.BAD_REQUEST.value(),
                260,
                getResourceBundleUtil().getString(ERROR_MISSING_MEMO_0x104, req.getLocale()));
            LogAndThrowRestException(err);
        }
    }


    private ResponseEntity<Boolean> saveNote(Action action, Boolean hold, HttpServletRequest req) throws RestException {
        Boolean ret = false;
        try {
            // With hold=true the IVR hold is extended before the note is written. If the extension
            // throws, the note is not inserted.
            if (hold != null && hold.booleanValue()) {
                getIVRService().extendHoldAlert(action.getAlertID());
            }
            // The service's result becomes the response body as is.
            ret = getAlertService().insertAlertNote(action);

            if (log.isDebugEnabled()) {
                log.debug(String.format("Saved note for alert %s: %s. ", action.getAlertID(), ret));
            }
        } catch (AuthorizationException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                3,
                getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // The body is the service's boolean, initialised to false; failures never reach here.
        return new ResponseEntity<Boolean>(ret, HttpStatus.OK);
    }

    @RequestMapping(value = "/{alertId}/state/close", method = RequestMethod.PUT, headers = "Accept=application/json", produces = {
            "application/json;charset=utf-8"
    })
    public ResponseEntity<Boolean> closeAlertById(
            @RequestBody(required = false) Map<String, Object> content,
            @PathVariable Long alertId,
            @RequestParam(value = "initialTransactionId", required = false) Long initTranId,
            @RequestParam(value = "lastTransactionTimestamp", required = false) String lastTranTimestampStr,
            HttpServletRequest req) throws RestException {
        // The close body is optional for the id form, so a missing body simply means no memo.
        String memo = content != null ? (String) content.get("memoText") : null;
        // The timestamp is parsed before the alert is looked up, so a malformed value gives 400
        // with code 261 even for an unknown alert.
        Date lastTranTimestamp = convertRestTimestamp(lastTranTimestampStr, req);
        return closeAlert(alertId, memo, initTranId, lastTranTimestamp, req);
    }

    @RequestMapping(value = {
        "/specifiedEntity/state/close",
        "/@alertId/state/close"
    }, method = RequestMethod.PUT, headers = "Accept=application/json", produces = {
            "application/json;charset=utf-8"
    })
    public ResponseEntity<Boolean> closeAlertByEntity(
            @RequestBody(required = true) Map<String, Object> content,
            @RequestParam(value = "initialTransactionId", required = false) Long initTranId,
            @RequestParam(value = "lastTransactionTimestamp", required = false) String lastTranTimestampStr,
            HttpServletRequest req) throws RestException {
        // In the entity form the body is required, because it carries both the entity key and the
        // memo.
        Long alertId = getAlertIdByEntity(content, req);
        // A missing memo is left null here; closeAlert substitutes the default memo.
        String memo = (String) content.get("memoText");
        Date lastTranTimestamp = convertRestTimestamp(lastTranTimestampStr, req);
        return closeAlert(alertId, memo, initTranId, lastTranTimestamp, req);
    }

    private Date convertRestTimestamp(String timestampStr, HttpServletRequest req) throws RestException {
        if (log.isDebugEnabled()) {
            log.debug("Timestamp input: " + timestampStr);
        }
        Date timestamp = null;
        if (timestampStr != null) {
            // Any dot in the string selects the pattern with milliseconds, and no dot selects the
            // pattern without them.
            String format = timestampStr.indexOf(".") == -1
                ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            // A trailing Z is rewritten to +0000 because the Z pattern letter parses numeric
            // offsets, not the literal Z. Only a final Z is affected, and the result is
            // interpreted with the GMT zone.
            timestamp
                = DateUtil.convertToDate(timestampStr.replaceAll("Z$", "+0000"),
                    format, DateUtil.GMT_TIMEZONE);
            // A null result from the conversion is taken to mean the text did not fit the chosen
            // pattern: 400 with code 261.
            if (timestamp == null) {
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.BAD_REQUEST.value(),
                    261,
                    getResourceBundleUtil().getString(ERROR_INVALID_REST_DATE_FMT_0x105, req.getLocale()));
                LogAndThrowRestException(err);
            }
            if (log.isDebugEnabled()) {
                log.debug("Timestamp converted: " + timestamp);
            }
        }
        // A null input returns null without any error, which lets callers pass optional parameters
        // straight through.
        return timestamp;
    }

    private ResponseEntity<Boolean> closeAlert(
        Long alertId, String memo,
        Long initTranId, Date lastTranTimestamp,
        HttpServletRequest req) throws RestException {
        Boolean ret = null;
        // getAlert runs outside the try below, so its 403, 404 and 500 errors reach the caller
        // unchanged and are not turned into code 3 by the general catch.
        Alert alert = getAlert(alertId, req);
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Alert %s current status: %s", alertId, alert.getAlertStatus()));
            }
            // Closing an already CLOSED alert (the comparison ignores case) is treated as success:
            // the response is true and no note is written.
            if (alert.getAlertStatus().equalsIgnoreCase("CLOSED")) {
                ret = true;
            } else {
                // Both null and empty memos are replaced by the localized default, so the note
                // written below always has text.
                if (memo == null || memo.isEmpty()) {
                    memo = getResourceBundleUtil().getString(CLOSE_ALERT_DEFAULT_MEMO, req.getLocale());
                }
                // The note records the close attempt. It uses NOSELECTION as its call result,
                // which matches the rule validateSaveNote applies to client notes.
                Action action = new Action();
                action.setServiceMethod(AlertsController.SERVICE_METHOD_INB);
                action.setAlertID(alertId);
                action.setCallResult(AlertsController.CALL_RESULT_NO_SELECTION);
                action.setMemoText(memo);
                // Only ACTIVE alerts (ignoring case) are closed. Any other status, apart from
                // CLOSED, returns false but still gets a note.
                if (alert.getAlertStatus().equalsIgnoreCase("ACTIVE")) {
                    // With initTranId or lastTranTimestamp set, the debug text below describes the
                    // close as conditional on those values. The service decides the result, and
                    // with both null the close is unconditional.
                    ret = getAlertService().closeAlert(alert, initTranId, lastTranTimestamp);
                    if (log.isDebugEnabled()) {
                        if (initTranId == null
                            && lastTranTimestamp == null) {
                            log.debug(String.format("Closing alert %s: %s", alertId, ret));
                        } else {
                            log.debug(String.format("Conditionally closing alert %s (on initTranId=%s, lastTranTimestamp=%s): %s",
                                alertId, initTranId, lastTranTimestamp, ret));
                        }
                    }
                    // The alert leaves the IVR serviced list only when the service reports that it
                    // was closed.
                    if (ret) {
                        getIVRService().removeIVRServicedAlerts(ListUtil.asList(alert.getId()));
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Alert %s is not in ACTIVE status, cannot be closed.", alertId));
                    }
                    // This branch skips the service call entirely and answers false.
                    ret = false;
                }
                // The note is inserted after the close attempt in both the ACTIVE and the
                // non-ACTIVE branch. If the close itself throws, no note is written.
                getAlertService().insertAlertNote(action);
            }
        } catch (AuthorizationException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                3,
                getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        return new ResponseEntity<Boolean>(ret, HttpStatus.OK);
    }

    @RequestMapping(value = "/held", method = RequestMethod.GET, headers = "Accept=application/json", produces = {
            "application/vnd.sas.finance.alert+json;charset=utf-8",
            "application/json;charset=utf-8"
    })
    public ResponseEntity<ResourceCollection<AlertDTO>> holdAlerts(
            @RequestParam(value = "strategy", required = false) String strategyIdOrName,
            @RequestParam(value = "limit", required = false) Integer limit,
            @RequestParam(value = "exclusions", required = false) String exclusions,
            @RequestParam(value = "transactionTemplate", required = false) String transactionTemplate,
            @RequestParam(value = "transactionSortings", required = false) String transactionSortings,
            @RequestParam(value = "transactionRows", required = false) Integer transactionRows,
            HttpServletRequest req) throws RestException {
        NewAlertOptions options = new NewAlertOptions();
        // A null, zero or negative limit leaves the service's default maximum in place; for
        // example, limit=0 sets no maximum.
        if (limit != null && limit.intValue() > 0) {
            options.setMaxAlerts(limit);
        }
        // The strategy parameter is read as an id when it is all digits, otherwise as a name: "42"
        // sets strategy id 42 and "Daily" sets strategy name "Daily".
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
            // The IVR service selects the alerts; each one is then reloaded through the alert
            // service so the DTO holds the full alert.
            List<IVRAlert> ivrAlerts = getIVRService().getNewAlerts(options);
            if (ivrAlerts != null && !ivrAlerts.isEmpty()) {
                List<AlertDTO> alertDtos = new ArrayList<AlertDTO>();
                for (IVRAlert ivrAlert : ivrAlerts) {
                    // A failure while loading any single alert aborts the whole request through
                    // the catches below; no partial list is returned.
                    Alert alert = getAlertService().getAlert(ivrAlert.getId());
                    alertDtos.add(new AlertDTO(alert, exclusions, transactionTemplate, transactionSortings, transactionRows));
                    if (log.isDebugEnabled()) {
                        log.debug("Alert " + ivrAlert.getId());
                    }
                }
                // The collection starts at 0 and uses the list size for both of the following
                // counts, because every selected alert is returned in one response.
                ResourceCollection<AlertDTO> rc
                    = new ResourceCollection<AlertDTO>(alertDtos,
                        0L, alertDtos.size(),
                        (long) alertDtos.size(),
                        null, "application/vnd.sas.finance.alert+json;charset=utf-8", "alerts");
                return new ResponseEntity<ResourceCollection<AlertDTO>>(rc, HttpStatus.OK);
            }
        } catch (AuthorizationException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                3,
                getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        if (log.isDebugEnabled()) {
            log.debug("No alerts to be held at current time.");
        }
        // When no alerts are selected, the response is still 200, with a collection whose items
        // and counts are all null.
        return new ResponseEntity<ResourceCollection<AlertDTO>>(
            new ResourceCollection<AlertDTO>(null,
                null, null, null,
                null, "application/vnd.sas.finance.alert+json;charset=utf-8", "alerts"),
            HttpStatus.OK);
    }

    private Long getId(String idOrName) {
        // Only a non-empty string of decimal digits counts as an id. "7" gives 7L, while "7a",
        // "-7" and "" give null.
        if (idOrName != null && idOrName.matches("^\\d+$")) {
            return Long.parseLong(idOrName);
        }
        return null;
    }

    @RequestMapping(value = "/held/availableCount", method = RequestMethod.GET, headers = "Accept=application/json", produces = {
            "application/json;charset=utf-8"
    })
    public ResponseEntity<Long> getAlertCount(
            HttpServletRequest req) throws RestException {
        Long ivrCount = null;
        try {
            // The count comes straight from the IVR service and may be null if the service returns
            // null.
            ivrCount = getIVRService().getAlertCount();
        } catch (AuthorizationException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                3,
                getResourceBundleUtil().getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        return new ResponseEntity<Long>(ivrCount, HttpStatus.OK);
    }

    private Long getAlertIdByEntity(
        EntityType alertType, String alertValue, String multiOrgName, HttpServletRequest req)
        throws RestException {
        Long alertId = null;
        // All three parts of the entity key are required. If any is null, the request fails with
        // 400 and code 256 without a service call.
        if (alertType != null && alertValue != null && multiOrgName != null) {
            try {
                alertId = getAlertService().getAlertIdByEntity(alertType, alertValue, multiOrgName);
                // An entity with no matching alert gives 404 with code 512, the same code used for
                // an unknown alert id.
                if (alertId == null) {
                    com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                        HttpStatus.NOT_FOUND.value(),
                        512,
                        getResourceBundleUtil().getString(ERROR_ALERT_DOES_NOT_EXIST_0x200, req.getLocale()));
                    LogAndThrowRestException(err);
                }
            } catch (AuthorizationException e) {
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.FORBIDDEN.value(),
                    1,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    2,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else {
            // Same code as the missing-key case in createAlert and convertToAction, so clients see
            // one error for an incomplete entity key.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.BAD_REQUEST.value(),
                256,
                getResourceBundleUtil().getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
            LogAndThrowRestException(err);
        }
        return alertId;
    }

    @Override
    protected FieldFilter.JacksonFilter<Alert> getFilter(String[] includeFields) {
        // Delegates unchanged to the parent's filter for the given field names.
        return super.getFilter(includeFields);
    }

    private Long getAlertIdByEntity(String alertType, String alertValue, String multiOrgName, HttpServletRequest req) throws RestException {
        // Converts the type text with EntityType.valueOf before the null checks of the main
        // overload run.
        return getAlertIdByEntity(EntityType.valueOf(alertType), alertValue, multiOrgName, req);
    }


    private Long getAlertIdByEntity(Alert content, HttpServletRequest req) throws RestException {
        // Reads the entity key from an Alert's type, entity id and org node name.
        return getAlertIdByEntity(content.getAlertType(), content.getEntityID(), content.getOrgNodeName(), req);
    }

    private Long getAlertIdByEntity(Action content, HttpServletRequest req) throws RestException {
        // The Action's entity fields are set by convertToAction, which has already made sure they
        // are non-null.
        return getAlertIdByEntity(content.getAlertType(), content.getEntityID(), content.getOrgNodeName(), req);
    }

    private Long getAlertIdByEntity(Map<String, Object> content, HttpServletRequest req) throws RestException {
        // Reads type, entityID and multiOrgName from the body; any missing one becomes null and
        // leads to 400 with code 256.
        return getAlertIdByEntity((String) content.get("type"),
            (String) content.get("entityID"),
            (String) content.get("multiOrgName"), req);
    }

    private Action convertToAction( Map<String, Object> content, Long alertId, HttpServletRequest req) throws RestException {
        // Every action built here gets the INB service method before any body field is read.
        Action action = new Action();
        action.setServiceMethod(AlertsController.SERVICE_METHOD_INB);
        try {
            // A failure to read the user group code is only logged as a warning, and the action
            // keeps whatever group code it started with.
            String userGroupCode = getGroupService().getUserGroupCode();
            action.setUserGroupCode(userGroupCode);
        } catch (Exception e) {
            log.warn("Failed to retrieve automation user's " +  "group gode.");
        }
        // A path id wins, and the body's entity fields are then ignored.
        if (alertId != null) {
            action.setAlertID(alertId);
        }  else {
            // -1 marks the id as still unresolved; the by-entity endpoints replace it after the
            // lookup.
            action.setAlertID(-1L);
            if(content.get("entityID") != null){
                action.setEntityID((String) content.get("entityID"));
            }
            if(content.get("type") != null){
                action.setAlertType(EntityType.valueOf((String) content.get("type")));
            }
            if(content.get("multiOrgName") != null){
                action.setOrgNodeName((String) content.get("multiOrgName"));
            }
            // Each of entityID, type and multiOrgName must be present when there is no path id,
            // otherwise the request fails with 400 and code 256.
            if (action.getEntityID() == null || action.getAlertType() == null || action.getOrgNodeName() == null){
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.BAD_REQUEST.value(),
                    256,
                    getResourceBundleUtil().getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
                LogAndThrowRestException(err);
            }
        }
        // resurfaceDateTime, rerouteToQueue and reasonCode are read only when callResult is
        // present; without it they are ignored.
        if(content.get("callResult") != null){
            action.setCallResult((String) content.get("callResult"));
            if (content.get("resurfaceDateTime") != null) {
                action.setResurfaceDateTime(convertRestTimestamp((String) content.get("resurfaceDateTime"), req));
            }

            try {
                if (content.get("rerouteToQueue") != null) {
                    // The value's string form must parse as a long, so 7 and "7" both work.
                    action.setRerouteToQueue(Long.parseLong(content.get("rerouteToQueue").toString()));
                }
            } catch (Throwable t) {
                // A non-numeric rerouteToQueue gives status 403 with code 262, and the message
                // names the field and the expected type, long.
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                HttpStatus.FORBIDDEN.value(),
                    262,
                    getResourceBundleUtil().getString(ERROR_INVALID_DATA_TYPE_0x106,
                            new String[] {
                                    "rerouteToQueue",
                                    "long"
                            },
                            req.getLocale()));
                LogAndThrowRestException(err);
            }

            // reasonCode is stored as the fraud type and may be null.
            action.setFraudType((String) content.get("reasonCode"));
        } else {
            // Without callResult the action is a plain note, which the status endpoints refuse and
            // the note endpoints require.
            action.setCallResult(AlertsController.CALL_RESULT_NO_SELECTION);
        }
        // memoText is read on every path; validateSaveNote is what requires it for notes.
        action.setMemoText((String) content.get("memoText"));

        try {
            if(content.get("invalidContactDetails") !=null ){
                // Each flag must be a JSON boolean. A string such as "true" fails the cast and is
                // reported with code 262, naming all five fields.
                action.setInvalidContactDetails((Boolean) content.get("invalidContactDetails"));
            }
            if(content.get("leftHomeMessage") != null) {
                action.setMsgHomePhoneFlag((Boolean) content.get("leftHomeMessage"));
            }
            if(content.get("leftMobileMessage") != null) {
                action.setMsgMobilePhoneFlag((Boolean) content.get("leftMobileMessage"));
            }
            if(content.get("leftWorkMessage") != null) {
                action.setMsgWorkPhoneFlag((Boolean) content.get("leftWorkMessage"));
            }
            if(content.get("sendSecuredMessage") != null) {
                action.setSendSecureMessage((Boolean) content.get("sendSecuredMessage"));
            }
        } catch (Throwable t) {
            // The cast failure is reported with status 403 and code 262, and the message lists the
            // accepted values true and false.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
            HttpStatus.FORBIDDEN.value(),
                    262,
                    getResourceBundleUtil().getString(ERROR_INVALID_DATA_TYPE_0x106, 
                            new String[] {
                                    "invalidContactDetails, leftHomeMessage, leftMobileMessage, leftWorkMessage, sendSecuredMessage",
                                    "true,false"
                            },
                            req.getLocale()));
            LogAndThrowRestException(err);
        }

        // The presence of sendEmail both turns email sending on and supplies the template host
        // key; sendLetter and sendSMS below work the same way.
        if(content.get("sendEmail") != null){
            action.setSendEmailFlag(true);
            action.setEmailTemplateHostKey((String) content.get("sendEmail"));
        }
        if(content.get("sendLetter") != null){
            action.setSendLetterFlag(true);
            action.setLetterTemplateHostKey((String) content.get("sendLetter"));
        }
        if(content.get("sendSMS") != null){
            action.setSendSmsFlag(true);
            action.setSmsTemplateHostKey((String) content.get("sendSMS"));
        }
        // The block end time is read only together with a block code and is parsed like every
        // other REST timestamp, so a bad value gives 400 with code 261.
        if(content.get("systemBlockCode") != null){
            action.setSystemBlock((String) content.get("systemBlockCode"));
            if (content.get("systemBlockDateTime") != null) {
                action.setSystemBlockUntil(convertRestTimestamp((String) content.get("systemBlockDateTime"), req));
            }
        }
        // Works like the system block: the end time counts only when transactionBlockCode is
        // present.
        if(content.get("transactionBlockCode") != null){
            action.setTransactionBlock((String) content.get("transactionBlockCode"));
            if (content.get("transactionBlockDateTime") != null) {
                action.setTransactionBlockUntil(convertRestTimestamp((String) content.get("transactionBlockDateTime"), req));
            }
        }
        // Without an analyst time zone in the request, GMT is used
        if(content.get("analystTimeZone") != null){
            action.setAnalystTimeZone((String) content.get("analystTimeZone"));
        } else {
            action.setAnalystTimeZone(DateUtil.GMT_TIMEZONE.getID());
        }

        if (log.isDebugEnabled()) {
            log.debug("Alert Action: "+ action.toString());
        }
        // The returned action has an alert id that is either the path id or -1, and it always has
        // a call result and an analyst time zone.
        return action;
    }
}
