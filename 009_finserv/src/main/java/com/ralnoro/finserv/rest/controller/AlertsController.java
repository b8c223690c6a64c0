/*
 * Exposes alert operations over HTTP under /alerts: creating an alert from a transaction or from
 * an entity key, reading an alert by id or by entity key, saving an assessment status or a note,
 * and closing an alert. Each handler turns request data into arguments and takes the alert id
 * either from the path or from the three business keys type, entityID and multiOrgName. It then
 * calls the services returned by getAlertService, getEntityService and getGroupService. Status and
 * note saves share convertToAction, which builds an Action from the JSON body and uses -1 as the
 * id when no path id is given, so the by-entity handlers can fill it in afterwards. Every failure
 * becomes an Error with an HTTP status and a numeric code and is raised through
 * LogAndThrowRestException, so every successful response is 200 with either an AlertDTO or a
 * Boolean.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.dto.AlertDTO;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.Date;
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
@RequestMapping("/alerts")
public class AlertsController extends RestController {
    /**
     * Every debug message in this class is built only after isDebugEnabled is checked, so
     * String.format and concatenation cost nothing when debug logging is off.
     */
    private static final Log log = LogFactory.getLog(AlertsController.class);

    //REST API call result used when no assessment is given
    final static String CALL_RESULT_NO_SELECTION                = "NOSELECTION";

    //REST API service method set on alert actions
    final static String SERVICE_METHOD_INB                = "INB";

    //REST API message resources
    final static String CLOSE_ALERT_DEFAULT_MEMO       = "fcm.rest.alertsController.closeAlertDefaultMemo.txt";
    //REST API error messages
    //
    //HTTP 500
    final static String ERROR_UNEXPECTED_FAILURE                = "fcm.rest.alertsController.unexpectedFailure.txt";
    //HTTP 400 (invalid data type: HTTP 403)
    final static String ERROR_MISSING_KEY_DATA_0x100            = "fcm.rest.alertsController.missingKeyData.txt";
    /**
     * Each key is resolved with ResourceBundleUtil in the request locale; the hex suffix matches
     * the numeric code sent with it, for example 0x101 goes out as 257 when createAlert rejects
     * the queue id.
     */
    final static String ERROR_MISSING_QUEUE_ID_0x101            = "fcm.rest.alertsController.missingQueueId.txt";
    final static String ERROR_MISSING_ASSESSMENT_0x102          = "fcm.rest.alertsController.missingAssessment.txt";
    final static String ERROR_ASSESSMENT_NOT_ALLOWED_0x103      = "fcm.rest.alertsController.assessmentNotAllowed.txt";
    final static String ERROR_MISSING_MEMO_0x104                = "fcm.rest.alertsController.missingMemo.txt";
    final static String ERROR_INVALID_REST_DATE_FMT_0x105       = "fcm.rest.alertsController.invalidRestDateTimeFormat.txt";
    final static String ERROR_INVALID_DATA_TYPE_0x106           = "fcm.rest.alertsController.invalidDataType.fmt.txt";
    //HTTP 404
    final static String ERROR_ALERT_DOES_NOT_EXIST_0x200        = "fcm.rest.alertsController.alertDoesNotExist.txt";
    /**
     * Used with 404 and code 513 when the create call returns no alert, kept apart from 512, which
     * means an existing alert was not found.
     */
    final static String ERROR_ALERT_IS_NOT_CREATED_0x201        = "fcm.rest.alertsController.alertIsNotCreated.txt";

    /**
     * Always ends by throwing, so no statement after a call to it runs; the Error is logged only
     * at debug level, so with debug off these errors leave no log line here.
     */
    private void LogAndThrowRestException(Error err) throws RestException
    {
        if (log.isDebugEnabled()) {
            log.debug("REST Call Error: " + err);
        }
        throw new RestException(err);
    }

    /**
     * Create an alert.
     *
     * @return A created alert
     *
     */
    @RequestMapping(value = "", method = RequestMethod.POST, headers="Accept=application/json", produces = {"application/vnd.sas.finance.alert+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<AlertDTO> createAlert (@RequestBody(required=true) Map<String, ?> content, HttpServletRequest req)
        throws RestException
    {
        // Stays null unless one of the two creation branches below gets an alert back; the null
        // check after the branches turns that into a 404.
        Alert alert = null;
        Long queueId = null;
        // The value is read through toString, so both a JSON number 12 and the string "12" give
        // 12, while 12.5 or "abc" fails Long.valueOf and leaves queueId null.
        if (content.get("queueId") != null)
            try {
                // Any failure will lead to the error, so don't log anything
                queueId = Long.valueOf(content.get("queueId").toString());
            }
            catch (Exception e) {}
        // A missing or unparseable queue id is rejected with 400 and code 257 before any other
        // field is read.
        if (queueId == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 257,
                    ResourceBundleUtil.getString(ERROR_MISSING_QUEUE_ID_0x101, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // transactionType, entityID, multiOrgName, type and alertReason are each cast to String,
        // so they are expected as JSON strings.
        String transactionType = (String)content.get("transactionType");
        Long transactionId = null;
        // A missing transactionId key causes a NullPointerException that is caught too, so a null
        // transactionId simply steers the request away from the transaction branch.
        try {
            // A missing or invalid id is simply left null
            transactionId = Long.valueOf(content.get("transactionId").toString());
        }
        catch (Exception e) {}
        String alertValue = (String)content.get("entityID");
        String multiOrgName = (String)content.get("multiOrgName");
        // type must be the exact name of an EntityType constant, because EntityType.valueOf
        // matches names exactly, including letter case.
        EntityType alertType = content.get("type") != null ? EntityType.valueOf((String)content.get("type")) : null;
        String alertReason = (String)content.get("alertReason");

        // The transaction branch wins whenever type, transactionId and transactionType are all
        // present, even if entityID and multiOrgName are sent too; otherwise the manual branch
        // needs type, entityID and multiOrgName, and anything less gives 400 with code 256.
        if (alertType != null && transactionId != null && transactionType != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Creating alert of type %s from transaction id %s and type %s in queue %s.", alertType, transactionId, transactionType, queueId));
                }
                alert = getAlertService().createAlertFromTransaction(transactionId, transactionType, alertType, queueId, alertReason);
            } catch (AuthorizationException e) {
                // Service failures use the pair found across this controller: an authorization
                // failure becomes 403 with code 1 and a service failure 500 with code 2, each
                // carrying the exception's text in the request locale.
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                        e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                        e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else if (alertType != null && alertValue != null && multiOrgName != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Creating alert of type %s, value %s, and multi-org %s in queue %s.", alertType, alertValue, multiOrgName, queueId));
                }
                // The current user's group code is handed to createManualAlert together with the
                // entity key and queue.
                String userGroupCode = getGroupService().getUserGroupCode();

                // The entity is looked up by type, value and org node name so its parent and
                // contact ids can be copied onto the new alert.
                EntityRequestParameters params = new EntityRequestParameters(alertType, alertValue);
                params.setOrgNodeName(multiOrgName);
                Entity entity = getEntityService().getEntity(params);
                if (entity != null) {
                    alert = getAlertService().createManualAlert(alertType, alertValue,
                        entity.getParentEntityID(), entity.getParentEntityType(),
                        entity.getContactID(), entity.getContactType(),
                        multiOrgName, userGroupCode,
                        queueId, alertReason);
                } else {
                    // When no entity matches, the alert is still created, only without parent and
                    // contact data.
                    alert = getAlertService().createManualAlert(alertType, alertValue,
                        null, null,
                        null, null,
                        multiOrgName, userGroupCode,
                        queueId, alertReason);
                }
            } catch (AuthorizationException e) {
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                        e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                        e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 256,
                    ResourceBundleUtil.getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // Either branch can leave alert null if the service returns null; that is reported as 404
        // with code 513 rather than as a server error.
        if (alert == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 513,
                ResourceBundleUtil.getString(ERROR_ALERT_IS_NOT_CREATED_0x201, req.getLocale()));
            LogAndThrowRestException(err);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Created alert %s in queue %s.", alert.getId(), queueId));
        }
        // A created alert is returned with status 200, not 201, wrapped in a full AlertDTO.
        return new ResponseEntity<>(new AlertDTO(alert), HttpStatus.OK);
    }

    /**
     * REST API to retrieve the details information for an alert.
     *
     * @return A detailed alert
     */
    @RequestMapping(value = "/{alertId}", method = RequestMethod.GET, headers="Accept=application/json", produces = {"application/vnd.sas.finance.alert+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<AlertDTO> getAlertById(
        @PathVariable Long alertId
      , @RequestParam(value = "exclusions", required=false) String exclusions
      , @RequestParam(value = "transactionTemplate", required=false) String transactionTemplate
      , @RequestParam(value = "transactionSortings", required=false) String transactionSortings
      , @RequestParam(value = "transactionRows", required=false) Integer transactionRows
      , HttpServletRequest req)
        throws RestException
    {
        // getAlert raises 403, 500 or 404 itself, so alert is non-null here; the four optional
        // query parameters go unchanged to AlertDTO to shape the response.
        Alert alert = getAlert(alertId, req);
        return new ResponseEntity<>(new AlertDTO(alert, exclusions, transactionTemplate, transactionSortings, transactionRows), HttpStatus.OK);
    }

    /**
     * Retrieve an alert associated with a given entity.
     *
     * @return A detailed alert
     *
     */
    @RequestMapping(value = {"/specifiedEntity", "/@alertId"}, method = RequestMethod.GET, headers="Accept=application/json", produces = {"application/vnd.sas.finance.alert+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<AlertDTO> getAlertByEntity(
        @RequestParam(value = "type", required=true) String alertType
      , @RequestParam(value = "entityID", required=true) String alertValue
      , @RequestParam(value = "multiOrgName", required=true) String multiOrgName
      , @RequestParam(value = "exclusions", required=false) String exclusions
      , @RequestParam(value = "transactionTemplate", required=false) String transactionTemplate
      , @RequestParam(value = "transactionSortings", required=false) String transactionSortings
      , @RequestParam(value = "transactionRows", required=false) Integer transactionRows
      , HttpServletRequest req)
        throws RestException
    {
        // Two lookups run in turn, key to id and id to alert, so each of them can end in 404 with
        // code 512.
        Long alertId = getAlertIdByEntity(alertType, alertValue, multiOrgName, req);
        Alert alert = getAlert(alertId, req);
        return new ResponseEntity<>(new AlertDTO(alert, exclusions, transactionTemplate, transactionSortings, transactionRows), HttpStatus.OK);
    }

    /**
     *  Retrieve an alert associated with a given entity
     *
     * @return A detailed alert
     *
     */
    @RequestMapping(value = {"/specifiedEntity", "/@alertId"}, method = RequestMethod.POST, headers="Accept=application/json", produces = {"application/vnd.sas.finance.alert+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<AlertDTO> getAlertByEntity(
        @RequestBody(required=true) Map<String,Object> content
      , @RequestParam(value = "exclusions", required=false) String exclusions
      , @RequestParam(value = "transactionTemplate", required=false) String transactionTemplate
      , @RequestParam(value = "transactionSortings", required=false) String transactionSortings
      , @RequestParam(value = "transactionRows", required=false) Integer transactionRows
      , HttpServletRequest req)
        throws RestException
    {
        // The key fields come from the body under type, entityID and multiOrgName, while the
        // response options still come from the query string.
        Long alertId = getAlertIdByEntity(content, req);

        Alert alert = getAlert(alertId, req);

        return new ResponseEntity<>(new AlertDTO(alert, exclusions, transactionTemplate, transactionSortings, transactionRows), HttpStatus.OK);
    }

    /**
     * Shared by the read and close handlers: fetches by id and either returns a non-null alert or
     * throws 403 code 1, 500 code 2, or 404 code 512 when the service finds nothing.
     */
    private Alert getAlert(Long alertId, HttpServletRequest req)
        throws RestException
    {
        Alert alert = null;
        try {
            alert = getAlertService().getAlert(alertId);
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        }

        if (alert == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 512,
                ResourceBundleUtil.getString(ERROR_ALERT_DOES_NOT_EXIST_0x200, req.getLocale()));
            LogAndThrowRestException(err);
        }
        if (log.isDebugEnabled()) {
            log.debug("Retrieved alert " + alertId);
        }
        return alert;
    }

    /**
     * Save an alert's assessment status by alert id
     *
     * @return Boolean
     *
     */
    @RequestMapping(value = "/{alertId}/actions/status", method = RequestMethod.POST, headers="Accept=application/json", produces = "application/json;charset=utf-8")
    public ResponseEntity<Boolean> saveActionById(@RequestBody(required=true) Map<String,Object> content, @PathVariable Long alertId, HttpServletRequest req)
        throws RestException
    {
        // Steps run in order: build the Action from the body with the path id, reject it if no
        // callResult was sent, then check out the alert and apply the action.
        Action action = convertToAction(content, alertId, req);
        validateSaveActionStatus(action, req);
        return saveAction(action, req);
    }

    /**
     * Save an alert's assessment status by business key
     *
     * @return Boolean
     *
     */
    @RequestMapping(value = {"/specifiedEntity/actions/status", "/@alertId/actions/status"}, method = RequestMethod.POST, headers="Accept=application/json", produces = "application/json;charset=utf-8")
    public ResponseEntity<Boolean> saveActionByEntity(@RequestBody(required=true) Map<String,Object> content, HttpServletRequest req)
        throws RestException
    {
        Action action = convertToAction(content, null, req);
        // convertToAction always sets -1 when no path id is given, so this branch runs on every
        // call here and fills in the id from the body's business keys before validation.
        if (action.getAlertID() == -1L) {
            Long alertId = getAlertIdByEntity(action, req);
            action.setAlertID(alertId);
        }
        validateSaveActionStatus(action, req);
        return saveAction(action, req);
    }

    /**
     * A status save needs a callResult; convertToAction stores NOSELECTION when the body has none,
     * and this check turns that into 400 with code 258. A client that sends the literal
     * NOSELECTION gets the same error.
     */
    private void validateSaveActionStatus(Action action, HttpServletRequest req) throws RestException
    {
        if (AlertsController.CALL_RESULT_NO_SELECTION.equals(action.getCallResult())) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 258,
                ResourceBundleUtil.getString(ERROR_MISSING_ASSESSMENT_0x102, req.getLocale()));
            LogAndThrowRestException(err);
        }
    }

    private ResponseEntity<Boolean> saveAction(Action action, HttpServletRequest req)
        throws RestException
    {
        Alert alert = null;

        try {
            // The action is applied to the Alert object returned by this checkout, so the checkout
            // has to succeed before doAction can run.
            alert = getAlertService().checkoutAlert(action.getAlertID(), true);
            if (log.isDebugEnabled()) {
                log.debug("Checked out alert " + action.getAlertID());
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                e.getMessage());
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
                ResourceBundleUtil.getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }
        // A null checkout result is reported as 500 with code 2 and no message text.
        if (alert == null)
        {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, null);
            LogAndThrowRestException(err);
        }
        try {
            // doAction gets the Action with its two other arguments as null; its failures are
            // mapped the same way as the checkout's.
            alert.doAction(action, null, null);
            if (log.isDebugEnabled()) {
                log.debug("Saved action for alert " + action.getAlertID());
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                e.getMessage());
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
                ResourceBundleUtil.getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }

        // The body here is always true, since every failure path above throws instead of returning
        // false.
        return new ResponseEntity<>(true, HttpStatus.OK);
    }

    /**
     * Save an alert's memo by alert id
     *
     * @return Boolean
     *
     */
    @RequestMapping(value = "/{alertId}/actions/note", method = RequestMethod.POST, headers="Accept=application/json", produces = "application/json;charset=utf-8")
    public ResponseEntity<Boolean> saveNoteById(@RequestBody(required=true) Map<String,Object> content, @PathVariable Long alertId, HttpServletRequest req)
        throws RestException
    {
        // Note saves reuse the Action shape of status saves, but the body must carry memoText and
        // no callResult.
        Action action = convertToAction(content, alertId, req);
        validateSaveNote(action, req);
        return saveNote(action, req);
    }

    /**
     * Save an alert's memo by business key
     *
     * @return Boolean
     *
     */
    @RequestMapping(value = {"/specifiedEntity/actions/note", "/@alertId/actions/note"}, method = RequestMethod.POST, headers="Accept=application/json", produces = "application/json;charset=utf-8")
    public ResponseEntity<Boolean> saveNoteByEntity(@RequestBody(required=true) Map<String,Object> content, HttpServletRequest req)
        throws RestException
    {
        Action action = convertToAction(content, null, req);
        // Validation runs before the business key lookup here, so a bad note request fails with
        // 400 without querying for the alert, while saveActionByEntity looks up the id first.
        validateSaveNote(action, req);

        if (action.getAlertID() == -1L) {
            Long alertId = getAlertIdByEntity(action, req);
            action.setAlertID(alertId);
        }
        return saveNote(action, req);
    }

    /**
     * Rejects a note that carries a callResult with 400 code 259, and one without memoText with
     * 400 code 260; an empty memo string passes.
     */
    private void validateSaveNote(Action action, HttpServletRequest req) throws RestException
    {
        if (!AlertsController.CALL_RESULT_NO_SELECTION.equals(action.getCallResult())) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 259,
                ResourceBundleUtil.getString(ERROR_ASSESSMENT_NOT_ALLOWED_0x103, req.getLocale()));
            LogAndThrowRestException(err);
        }

        if (action.getMemoText() == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 260,
                ResourceBundleUtil.getString(ERROR_MISSING_MEMO_0x104, req.getLocale()));
            LogAndThrowRestException(err);
        }
    }

    private ResponseEntity<Boolean> saveNote(Action action, HttpServletRequest req)
        throws RestException
    {
        // The false start value is always replaced, since every failure below throws instead of
        // returning.
        Boolean ret = false;

        try {
            // insertAlertNote's own Boolean is sent back as the body, so a false from the service
            // still goes out with status 200.
            ret = getAlertService().insertAlertNote(action);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Saved note for alert %s: %s. ", action.getAlertID(), ret));
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
                ResourceBundleUtil.getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }

        return new ResponseEntity<>(ret, HttpStatus.OK);
    }

    /**
     * General close with optional memo, alert ID will be overwritten by the alert ID from path variable.
     *
     * @return Boolean
     *
     */
    @RequestMapping(value = "/{alertId}/state/close", method = RequestMethod.PUT, headers="Accept=application/json", produces = "application/json;charset=utf-8")
    public ResponseEntity<Boolean> closeAlertById(@RequestBody(required=false) Map<String,Object> content, @PathVariable Long alertId,
        @RequestParam(value = "initialTransactionId", required=false) Long initTranId,
        @RequestParam(value = "lastTransactionTimestamp", required=false) String lastTranTimestampStr, HttpServletRequest req)
        throws RestException
    {
        // The body is optional for this endpoint; with no body there is no memo, and closeAlert
        // uses the default closing memo.
        String memo = content != null ? (String)content.get("memoText") : null;
        // The timestamp is parsed before the alert is looked up, so a malformed value fails with
        // 400 code 261 even when the alert does not exist.
        Date lastTranTimestamp = convertRestTimestamp(lastTranTimestampStr, req);
        return closeAlert(alertId, memo, initTranId, lastTranTimestamp, req);
    }

    /**
     * General close with optional memo, alert ID will be retrieved through business key (which are part of the request body).
     *
     * @return Boolean
     *
     */
    @RequestMapping(value = {"/specifiedEntity/state/close", "/@alertId/state/close"}, method = RequestMethod.PUT, headers="Accept=application/json", produces = "application/json;charset=utf-8")
    public ResponseEntity<Boolean> closeAlertByEntity(@RequestBody(required=true) Map<String,Object> content,
        @RequestParam(value = "initialTransactionId", required=false) Long initTranId,
        @RequestParam(value = "lastTransactionTimestamp", required=false) String lastTranTimestampStr, HttpServletRequest req)
        throws RestException
    {
        // Here the body is required because it holds the business key, and the id is resolved
        // before the timestamp is parsed, so key errors are reported first.
        Long alertId = getAlertIdByEntity(content, req);
        String memo = (String)content.get("memoText");
        Date lastTranTimestamp = convertRestTimestamp(lastTranTimestampStr, req);
        return closeAlert(alertId, memo, initTranId, lastTranTimestamp, req);
    }

    /**
     * Returns null for null input and otherwise a Date read in GMT; a value that cannot be parsed
     * throws 400 with code 261 instead of returning null.
     */
    private Date convertRestTimestamp(String timestampStr, HttpServletRequest req) throws RestException
    {
        if (log.isDebugEnabled()) {
            log.debug("Timestamp input: " + timestampStr);
        }
        Date timestamp = null;
        if (timestampStr != null) {
            // The pattern depends on whether a dot appears anywhere in the value: a value ending
            // in T10:15:30Z takes the seconds pattern, one ending in T10:15:30.250Z the
            // milliseconds pattern.
            String format = timestampStr.indexOf(".") == -1 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            // Only a trailing literal Z is rewritten to +0000, so every accepted value ends in a
            // numeric offset for the pattern's Z field; a value that already ends in an offset
            // such as -0500 is passed on unchanged.
            timestamp = DateUtil.convertToDate(timestampStr.replaceAll("Z$", "+0000"), format, DateUtil.GMT_TIMEZONE);
            // A null result from DateUtil.convertToDate is taken to mean the text did not match
            // the chosen pattern.
            if (timestamp == null) {
                Error err = new Error(HttpStatus.BAD_REQUEST.value(), 261,
                    ResourceBundleUtil.getString(ERROR_INVALID_REST_DATE_FMT_0x105, req.getLocale()));
                LogAndThrowRestException(err);
            }
            if (log.isDebugEnabled()) {
                log.debug("Timestamp converted: " + timestamp);
            }
        }
        return timestamp;
    }

    /**
     * Closes an alert and records a closing note; the body is true if the alert was already closed
     * or the service closed it, and false otherwise.
     */
    private ResponseEntity<Boolean> closeAlert(Long alertId, String memo, Long initTranId, Date lastTranTimestamp, HttpServletRequest req) throws RestException
    {
        Boolean ret = null;

        Alert alert = getAlert(alertId, req);
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Alert %s current status: %s", alertId, alert.getAlertStatus()));
            }
            // An alert whose status is CLOSED in any letter case counts as success and gets no new
            // note, so repeated close calls keep returning true.
            if (alert.getAlertStatus().equalsIgnoreCase("CLOSED")) {
                ret = true;
            } else {
                // Memo prepare if need
                if (memo == null || memo.isEmpty()) {
                    // Both a null and an empty memo fall back to the localized default closing
                    // memo.
                    memo = ResourceBundleUtil.getString(CLOSE_ALERT_DEFAULT_MEMO, req.getLocale());
                }
                // Create closure action
                Action action = new Action();
                // The note action carries the INB service method and NOSELECTION as call result,
                // like a note from convertToAction, but no user group code is set on it.
                action.setServiceMethod(AlertsController.SERVICE_METHOD_INB);
                action.setAlertID(alertId);
                action.setCallResult(AlertsController.CALL_RESULT_NO_SELECTION);
                action.setMemoText(memo);
                // Close the alert
                if (alert.getAlertStatus().equalsIgnoreCase("ACTIVE")) {
                    // initTranId and lastTranTimestamp are passed through for the service to use;
                    // when both are null the debug log calls it a plain close, otherwise a
                    // conditional close.
                    ret = getAlertService().closeAlert(alert, initTranId, lastTranTimestamp);
                    if (log.isDebugEnabled()) {
                        if (initTranId == null && lastTranTimestamp == null)
                            log.debug(String.format("Closing alert %s: %s", alertId, ret));
                        else
                            log.debug(String.format("Conditionally closing alert %s (on initTranId=%s, lastTranTimestamp=%s): %s", alertId, initTranId, lastTranTimestamp, ret));
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Alert %s is not in ACTIVE status, cannot be closed.", alertId));
                    }
                    // Any status other than CLOSED or ACTIVE gives false, and like the ACTIVE case
                    // it still falls through to insert the closing note.
                    ret = false;
                }
                // Insert closure note
                getAlertService().insertAlertNote(action);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                e.getLocalizedMessage(req.getLocale()));
            LogAndThrowRestException(err);
        } catch (Exception e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
                ResourceBundleUtil.getString(ERROR_UNEXPECTED_FAILURE, req.getLocale()));
            LogAndThrowRestException(err);
        }

        // Every catch above throws, so the body reaching here is the true or false set in the try
        // block.
        return new ResponseEntity<Boolean>(ret, HttpStatus.OK);
    }

    /**
     * Every other getAlertIdByEntity overload ends in this one: all three keys must be non-null or
     * the call fails with 400 code 256, and a key the service cannot match gives 404 code 512.
     */
    private Long getAlertIdByEntity(EntityType alertType, String alertValue, String multiOrgName, HttpServletRequest req)
        throws RestException
    {
        Long alertId = null;

        if (alertType != null && alertValue != null && multiOrgName != null) {

            try {
                alertId = getAlertService().getAlertIdByEntity(alertType, alertValue, multiOrgName);
                if (alertId == null) {
                    Error err = new Error(HttpStatus.NOT_FOUND.value(), 512,
                        ResourceBundleUtil.getString(ERROR_ALERT_DOES_NOT_EXIST_0x200, req.getLocale()));
                    LogAndThrowRestException(err);
                }
            } catch (AuthorizationException e) {
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            } catch (ServiceException e) {
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
                    e.getLocalizedMessage(req.getLocale()));
                LogAndThrowRestException(err);
            }
        } else {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 256,
                ResourceBundleUtil.getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
            LogAndThrowRestException(err);
        }

        return alertId;
    }

    /**
     * Only forwards to the superclass, typed for Alert.
     */
    @Override
    protected FieldFilter.JacksonFilter<Alert> getFilter(String[] includeFields)
    {
        return super.getFilter(includeFields);
    }

    private Long getAlertIdByEntity(String alertType, String alertValue, String multiOrgName, HttpServletRequest req)
        throws RestException
    {
        // A null type stays null instead of reaching EntityType.valueOf, so the missing key check
        // reports it as 400 code 256; a non-null name that matches no constant makes valueOf throw
        // IllegalArgumentException instead.
        return getAlertIdByEntity(alertType != null ? EntityType.valueOf(alertType) : null, alertValue, multiOrgName, req);
    }

    private Long getAlertIdByEntity(Alert content, HttpServletRequest req)
            throws RestException
    {
        return getAlertIdByEntity(content.getAlertType(), content.getEntityID(), content.getOrgNodeName(), req);
    }

    private Long getAlertIdByEntity(Action content, HttpServletRequest req)
            throws RestException
        {
            // Used by the by-entity save handlers after convertToAction has copied the keys from
            // the body into the Action.
            return getAlertIdByEntity(content.getAlertType(), content.getEntityID(), content.getOrgNodeName(), req);
        }

    private Long getAlertIdByEntity(Map<String,Object> content, HttpServletRequest req)
        throws RestException
    {
        // The body keys are the same as createAlert's, type, entityID and multiOrgName, each cast
        // to String.
        return getAlertIdByEntity((String)content.get("type"), (String)content.get("entityID"), (String)content.get("multiOrgName"), req);
    }

    /**
     * With a path id the business keys in the body are ignored; without one the id is set to -1
     * and type, entityID and multiOrgName become mandatory. Malformed fields are rejected while
     * the body is read, so any Action returned holds every field that was sent.
     */
    private Action convertToAction(Map<String,Object> content, Long alertId, HttpServletRequest req) throws RestException
    {
        Action action = new Action();
        // Every action built here is marked with the INB service method, as is the closing note
        // built in closeAlert.
        action.setServiceMethod(AlertsController.SERVICE_METHOD_INB);
        try {
            // A missing user group code is only logged, the call goes on without it
            String userGroupCode = getGroupService().getUserGroupCode();
            action.setUserGroupCode(userGroupCode);
        } catch (Exception e) {
            log.warn("Failed to retrieve automation user's group gode.", e);
        }

        // -1 is the marker the by-entity handlers test for before resolving the real id.
        if (alertId != null)
            action.setAlertID(alertId);
        else {
            // Construct the action by business keys
            action.setAlertID(-1L);
            if (content.get("entityID") != null)
                action.setEntityID((String)content.get("entityID"));
            if (content.get("type") != null)
                action.setAlertType(EntityType.valueOf((String)content.get("type")));
            if (content.get("multiOrgName") != null)
                action.setOrgNodeName((String)content.get("multiOrgName"));
            // All three keys are needed because getAlertIdByEntity rejects any missing one later;
            // checking here fails sooner with the same 400 code 256.
            if (action.getEntityID() == null || action.getAlertType() == null || action.getOrgNodeName() == null)
            {
                // Need to throw error
                Error err = new Error(HttpStatus.BAD_REQUEST.value(), 256,
                    ResourceBundleUtil.getString(ERROR_MISSING_KEY_DATA_0x100, req.getLocale()));
                LogAndThrowRestException(err);
            }
        }

        // Resurface time, reroute queue and reason code are read only when callResult is present;
        // without it they are ignored and the action becomes a note-only NOSELECTION action.
        if (content.get("callResult") != null) {
            action.setCallResult((String)content.get("callResult"));
            if (content.get("resurfaceDateTime") != null)
                action.setResurfaceDateTime(convertRestTimestamp((String)content.get("resurfaceDateTime"), req));
            try {
                // The value is parsed through toString, so 7 and "7" both give 7, while 7.5 or "x"
                // fails and is reported as 403 code 1 with the field name and long filled into the
                // message.
                if (content.get("rerouteToQueue") != null)
                    action.setRerouteToQueue(Long.parseLong(content.get("rerouteToQueue").toString()));
            } catch (Throwable t) {
                Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    ResourceBundleUtil.getString(ERROR_INVALID_DATA_TYPE_0x106, new String[]{"rerouteToQueue", "long"}, req.getLocale()));
                LogAndThrowRestException(err);
            }
            action.setFraudType((String)content.get("reasonCode"));
        } else
            action.setCallResult(AlertsController.CALL_RESULT_NO_SELECTION);

        // memoText is kept for status and note actions alike; a null here is allowed and only
        // validateSaveNote rejects it.
        action.setMemoText((String)content.get("memoText"));
        try {
            // Each flag must be a JSON boolean; a string such as "true" fails the Boolean cast,
            // and the same message naming all five fields comes back as 403 code 1 whichever one
            // failed.
            if (content.get("invalidContactDetails") != null)
                action.setInvalidContactDetails((Boolean)content.get("invalidContactDetails"));
            if (content.get("leftHomeMessage") != null)
                action.setMsgHomePhoneFlag((Boolean)content.get("leftHomeMessage"));
            if (content.get("leftMobileMessage") != null)
                action.setMsgMobilePhoneFlag((Boolean)content.get("leftMobileMessage"));
            if (content.get("leftWorkMessage") != null)
                action.setMsgWorkPhoneFlag((Boolean)content.get("leftWorkMessage"));
            if (content.get("sendSecuredMessage") != null)
                action.setSendSecureMessage((Boolean)content.get("sendSecuredMessage"));
        } catch (Throwable t) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                ResourceBundleUtil.getString(ERROR_INVALID_DATA_TYPE_0x106, new String[]{"invalidContactDetails, leftHomeMessage, leftMobileMessage, leftWorkMessage, sendSecuredMessage", "true,false"}, req.getLocale()));
            LogAndThrowRestException(err);
        }

        // For email, letter and SMS the mere presence of the key turns sending on and its value
        // becomes the template host key, so even an empty string enables sending.
        if (content.get("sendEmail") != null)
        {
            action.setSendEmailFlag(true);
            action.setEmailTemplateHostKey((String)content.get("sendEmail"));
        }

        if (content.get("sendLetter") != null)
        {
            action.setSendLetterFlag(true);
            action.setLetterTemplateHostKey((String)content.get("sendLetter"));
        }

        if (content.get("sendSMS") != null)
        {
            action.setSendSmsFlag(true);
            action.setSmsTemplateHostKey((String)content.get("sendSMS"));
        }

        // A block date is read only together with its block code, so a date sent without the code
        // is ignored; both dates go through convertRestTimestamp and can fail with 400 code 261.
        if (content.get("systemBlockCode") != null)
        {
            action.setSystemBlock((String)content.get("systemBlockCode"));
            if (content.get("systemBlockDateTime") != null)
                action.setSystemBlockUntil(convertRestTimestamp((String)content.get("systemBlockDateTime"), req));
        }

        if (content.get("transactionBlockCode") != null)
        {
            action.setTransactionBlock((String)content.get("transactionBlockCode"));
            if (content.get("transactionBlockDateTime") != null)
                action.setTransactionBlockUntil(convertRestTimestamp((String)content.get("transactionBlockDateTime"), req));
        }
        // Without analystTimeZone the action gets the id of DateUtil's GMT zone, the same zone
        // used to parse the timestamps above.
        if (content.get("analystTimeZone") != null)
        {
            action.setAnalystTimeZone((String)content.get("analystTimeZone"));
        }
        else
        {
            action.setAnalystTimeZone(DateUtil.GMT_TIMEZONE.getID());
        }
        if (log.isDebugEnabled()) {
            log.debug("Alert Action: " + action.toString());
        }

        return action;
    }
}
