package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.NoMoreAlertsException;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.util.DebugUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.RealTimeFetchUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.StrategySession;
import com.ralnoro.finserv.creditfraud.fcm.web.WorkListItem;
import com.ralnoro.finserv.creditfraud.fcm.web.form.AlertForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.ManualAlertUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Analyst workflow actions struts Action.
 */
public class AlertActions extends DispatchAction {
    private static final String ROUTING_QUEUES = "routingQueues";
    private static final String FRAUD_TYPES = "fraudTypes";
    // TODO - get proof list from db table in business service layer as with queue, dictionary and strategy
    private static final String TEXT_PROOFS = "textProofs";
    private static final Log log = LogFactory.getLog(AlertActions.class);
    /**
     * DEBUG is read once, when the class loads. Changing the log level later does not switch the
     * guarded debug messages on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    // this is order critical!
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    /**
     * Field initializers run in declaration order, so _appRegistry must stay declared above these
     * getBean calls; moved below them, it would still be null here.
     */
    private AlertService _alertService = (AlertService) _appRegistry.getBean("alertService");
    private GroupService _groupService = (GroupService)_appRegistry.getBean("groupService");
    private QueueService _queueService;
    private AnalystAuditTrailService _auditService;
    private AuthorizationManager _authorizationManager;
    private ConfigurationService _configService = (ConfigurationService)_appRegistry.getBean("configurationService");

    /**
     * The constructor body runs after every field initializer, so _appRegistry is already set when
     * these beans are looked up.
     */
    public AlertActions () {
        _queueService = (QueueService) _appRegistry.getBean("queueService");
        _auditService = (AnalystAuditTrailService) _appRegistry.getBean("analystAuditTrailService");
        _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
    }

    /**
     * Check out the specified alert.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward checkout(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        // getSession(false) does not create a session; a session must already exist here.
        HttpSession session = req.getSession(false);
        // Make sure we can checkout more alerts.
        if(!isCheckoutAvailable(session)) {
            log.error("Cannot checkout any more alerts.  Reached max checkout alerts.");
            throw new NavigationException();
        }

        Long alertId = null;
        if(req.getParameter("alert") != null)
            alertId = new Long(req.getParameter("alert"));
        if(alertId == null) {
            log.error("Alert ID missing or not valid when trying to checkout alert.");
            throw new NavigationException();
        }
        else {
            // Get the version from the form
            String userVersion = req.getParameter("version");
            // A missing or non-numeric version makes parseInt throw NumberFormatException, which
            // is not caught here. A non-numeric alert ID fails the same way in the Long
            // constructor.
            int version = Integer.parseInt(userVersion);

            Alert alert = null;
            // Only the exact string "true" forces checkout; any other value or absence checks out
            // normally.
            try {
                // get the force flag
                if ("true".equals(req.getParameter("force"))) {
                    if (DEBUG) log.debug ("Force Checkout: Alert:" + alertId + " user:" + _authorizationManager.getUsername());
                    alert = _alertService.checkoutAlert(alertId, version, true);
                } else {
                    if (DEBUG) log.debug ("Checkout: Alert:" + alertId + " user:" + _authorizationManager.getUsername());
                    alert = _alertService.checkoutAlert(alertId, version, false);
                }
            } catch (OptimisticLockException e) {
                if (DEBUG) log.debug ("Optimistic Lock:" + e.getMessage());
                req.setAttribute( "confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
                req.setAttribute( "confirmationMsgParams", alertId);
                req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                // lockingError is set only for the optimistic lock case, so the page can tell a
                // lost version race from a general service failure.
                req.setAttribute("lockingError", Boolean.TRUE);
                ActionForward forward = mapping.findForward("analystMainMenu");
                return forward;
            } catch (ServiceException e) {
                if (DEBUG) log.debug ("Failure to get Alert:" + e.getMessage());
                req.setAttribute( "confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
                req.setAttribute( "confirmationMsgParams", alertId);
                req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                ActionForward forward = mapping.findForward("analystMainMenu");
                return forward;
            }

            if(alert == null) {
                log.error("Unexpected Error. Alert:" + alertId + " cannot be checked out.");
                throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.checkout.msg1.txt"));
            }
            else if(DEBUG) log.debug("Successful Alert checked out:  " + alert.getId());
            // "inboundAlert" makes storeAlert drop the outbound strategy pinning.
            return editAlert(alert, "inboundAlert", mapping, req);
        }
    }


    /**
     * Outbound servicing fetches the next alert, either from the selected strategy or by priority.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward outbound(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        Boolean isChangedStrategy = Boolean.FALSE;
        HttpSession session = req.getSession(false);

        // Make sure we can handle outbound calls.  If we have no alerts in the checkedout alerts list, we are good.
        if(getCheckoutAlertCount(session) > 0) {
            log.error("Cannot execute outbound servicing with 1+ alerts checked out.");
            throw new NavigationException();
        }

        String serviceType;
        // The service type comes from the request first, then from the session, then defaults to
        // "directService". Request and default values are written back, so later calls without the
        // parameter keep the same mode.
        if(req.getParameter("sasfcmServiceType") != null) {
            serviceType = req.getParameter("sasfcmServiceType");
            session.setAttribute("sasfcmServiceType", serviceType);
        } else if (session.getAttribute("sasfcmServiceType") != null) {
            serviceType = (String) session.getAttribute("sasfcmServiceType");
        } else {
            serviceType = "directService";
            session.setAttribute("sasfcmServiceType", serviceType);
        }

        if(DEBUG) log.debug("Outbound: Fetching an Alert using service type:" + serviceType);

        Alert alert;
        // Any service type other than "directService" uses priority servicing.
        if("directService".equals(serviceType)) {
            // Direct Servicing Alert Fetching
            Long strategyId = null;
            // An explicit strategy parameter replaces the strategy pinned in the session.
            if(req.getParameter("strategy") != null) {
                strategyId = new Long(req.getParameter("strategy"));
                //update session with strategy session
                session.setAttribute("strategySession", new StrategySession(strategyId));
            } else if (session.getAttribute("strategySession") != null) {
                //fetch stragy session info
                strategyId = ((StrategySession) session.getAttribute("strategySession")).getStrategyId();
            }

            if(strategyId == null) {
                log.error("Strategy ID is missing.");
                throw new NavigationException();
            }
            else {      // strategy specified, proceed to fetch an alert
                try {
                    if(DEBUG) log.debug("Using Strategy:" + strategyId);
                    alert = _alertService.getNextAlert(strategyId);
                } catch (NoMoreAlertsException ne) {
                    //find strategy name
                    List strategyList = (List) session.getAttribute("strategyList");
                    String strategyName = "";
                    // strategyList must be in the session. The match uses Long.equals, so a map
                    // "id" of another numeric type never matches and no name is found.
                    for(Iterator iter = strategyList.iterator(); iter.hasNext(); ){
                        Map temp = (Map) iter.next();
                        if(strategyId.equals(temp.get("id"))){
                            strategyName = temp.get("name").toString();
                            break;
                        }
                    }
                    log.error("No More Alerts in Strategy:  " + strategyName + "(" + strategyId + ")");
                    req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.noAlerts.fmt.txt");
                    req.setAttribute("confirmationMsgParams", strategyName);
                    ActionForward forward = mapping.findForward("analystMainMenu");
                    return forward;
                }
            }
        } else {
            // Priority Servicing Model.
            try {
                alert = _alertService.getNextAlert();
                //If the getNextAlert finds an alert in a different strategy, update session with strategy session
                Long currentStrategy = null;
                if (session.getAttribute("strategySession") != null)
                    currentStrategy = ((StrategySession) session.getAttribute("strategySession")).getStrategyId();

                long nextStrategy = alert.getStrategyId();

                // The first fetched alert pins its strategy silently. Only a switch away from an
                // already pinned strategy sets changedStrategy.
                if(currentStrategy == null){
                    StrategySession ss = new StrategySession(new Long (nextStrategy));
                    session.setAttribute("strategySession", ss);
                }
                else if(currentStrategy.longValue() != nextStrategy){
                    isChangedStrategy = Boolean.TRUE;
                    StrategySession ss = new StrategySession(new Long (nextStrategy));
                    session.setAttribute("strategySession", ss);
                }

                if(DEBUG) log.debug("Priority Service: got alert from strategy:" + alert.getStrategyId() + ".");
            } catch (NoMoreAlertsException ne) {
                log.error("No More Alerts using priority servicing");
                req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.noAlertsInServicing.txt");
                ActionForward forward = mapping.findForward("analystMainMenu");
                return forward;
            }
        }

        if(alert == null) {
            log.error("Unexpected Error. Failure to fetch alerts in outbound mode.");
            throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.outbound.msg1.txt"));
        }
        else {
            // changedStrategy is always set here; with direct servicing it stays FALSE.
            req.setAttribute("changedStrategy", isChangedStrategy);
            // "outboundAlert" leaves the strategy pinning in the session, since storeAlert clears
            // it only for inbound alerts.
            return editAlert(alert, "outboundAlert", mapping, req);
        }
    }

    @CSRFProtect
    public ActionForward modify(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession(false);

        Long alertId = null;
        if(req.getParameter("alert") != null)
            alertId = new Long(req.getParameter("alert"));
        if(alertId == null) {
            log.error("Alert ID missing when trying to fetch outstanding alert.");
            throw new NavigationException();
        }
        else {
            // Get the version from the form
            String userVersion = req.getParameter("version");
            int version = Integer.parseInt(userVersion);

            if(DEBUG) log.debug("Modifying already checked-out alert:" +  alertId);
            Alert alert = fetchAlert(session, "currentAlert");
            // If the requested alert is already current in the session, it is only marked for
            // entity reload; the version parameter must still parse but is not used on this path.
            if(alert != null && alert.getId() == alertId.longValue()) {
                // reset reload and set view flags
                alert.setReloadEntity();
                ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
                redirect.addParameter("alert", alert.getId());
                return redirect;
            }
            else {
                if(DEBUG) log.debug("Refetching alert from service.");

                try {
                    // Modify always forces the checkout.
                    alert =  _alertService.checkoutAlert(alertId, version, true);
                } catch (OptimisticLockException e) {
                    if (DEBUG) log.debug ("Optimistic Lock:" + e.getMessage());
                    req.setAttribute( "confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
                    req.setAttribute( "confirmationMsgParams", alertId);
                    req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                    req.setAttribute("lockingError", Boolean.TRUE);
                    ActionForward forward = mapping.findForward("analystMainMenu");
                    return forward;
                } catch (ServiceException e) {
                    if (DEBUG) log.debug ("Failure to get Alert:" + e.getMessage());
                    req.setAttribute( "confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
                    req.setAttribute( "confirmationMsgParams", alertId);
                    req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                    ActionForward forward = mapping.findForward("analystMainMenu");
                    return forward;
                }
                if(alert == null) {
                    throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.modify.msg1.txt"));
                }

                if(DEBUG) log.debug("Outstanding Alert retrieved :  " + alert.getId());
                return editAlert(alert, "inboundAlert", mapping, req);
            }
        }
    }

    /**
     * View alert.  Retrieve existing session alert or fetch alert from service.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        HttpSession session = req.getSession(false);

        Long alertId = null;
        if(req.getParameter("alert") != null)
            alertId = new Long(req.getParameter("alert"));
        if(alertId == null) {
            log.error("Trying to view alert but Alert ID missing.");
            throw new NavigationException();
        }
        else {
            // set to display masked or unmasked data if entitled
            MaskingWebUtil.configureRequest(req);

            Alert alert = fetchAlert(session, "currentAlert");
            if(DEBUG) log.debug("Trying to view alert:" +  alertId);

            // Only the current session alert is shown in its editing mode. Any other alert is
            // shown read-only, is not stored in the session and is not counted as checked out.
            if( alert != null && alert.getId() == alertId.longValue() ) {
                if (DEBUG) log.debug("This alert is already in session:" + alertId);
                String displayType = getDisplayType(session);
                return editAlertInSession(alert, displayType, mapping, req);
            } else {
                if(DEBUG) log.debug("Fetching the alert from DB:" +  alertId);
                try {
                    alert =  _alertService.getAlert(alertId);
                } catch (ServiceException e) {
                    if (DEBUG) log.debug ("Failure to get Alert:" + e.getMessage());
                    req.setAttribute( "confirmationMessage", "fcm.alert.action.view.notRetrieved.fmt.txt");
                    req.setAttribute( "confirmationMsgParams", alertId);
                    req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                    ActionForward forward = mapping.findForward("analystMainMenu");
                    return forward;
                }
                if(alert == null) {
                    log.error("Unexpected Error. Unable to get Alert:" + alertId);
                    throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.view.msg1.fmt.txt", new String[]{alertId.toString()}));
                }
                else {
                    if(DEBUG) log.debug("Successful viewing Alert:  " + alert.getId());
                    // Tells the read-only page whether a checkout button can work for this user.
                    if(isCheckoutAvailable(session))
                        req.setAttribute("checkoutAvailable", "true");
                    else
                        req.setAttribute("checkoutAvailable", "false");
                    return viewAlert(alert, "viewAlert", mapping, req);
                }
            }
        }
    }

    /**
     * Status the alert that the analyst is currently working on.  Certain actions cause an alert to be closed and certain
     * action causes the alert to be put in an opened state in a different queue. Closed alerts are moved to history and
     * are no longer active in the system.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward wrapupInbound(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession(false);
        Alert alert = fetchAlert(session, "currentAlert");
        // A missing session alert is reported as a locking error, since a dropped invalid alert
        // (see fetchAlert) also ends up here.
        if(alert == null) {
            req.setAttribute( "confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
            req.setAttribute( "errorMessage",
                              ResourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt",
                                      Collections.list(req.getLocales())));
            req.setAttribute("lockingError", Boolean.TRUE);
            ActionForward forward = mapping.findForward("analystMainMenu");
            return forward;
        }
        else {
            if(DEBUG) log.debug("Saving inbound alert:" +  alert.getId());

            try {
                AlertForm aForm = (AlertForm) form;
                // The alert is released from the session only after the save succeeds.
                saveCallAction(alert, aForm, getGroupCode(session), "INB");
                removeAlert(session);
                ActionRedirect redirect = new ActionRedirect(mapping.findForward("analystMainMenu"));
                return redirect;
            } catch (OptimisticLockException e) {
                // On an optimistic lock failure the alert is released from the session, yet the
                // page is still rendered from the local reference.
                if (DEBUG) log.debug ("Optimistic lock:" + e.getMessage());
                // TODO - since modification is forwarded to view, we can't be sure the locking was inbound
                removeAlert(session);

                req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
                req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                req.setAttribute("lockingError", Boolean.TRUE);
                return editAlertInSession(alert, "inboundAlert", mapping, req);
            } catch (ServiceException e) {
                // On a general save failure the alert stays checked out, so the analyst can
                // correct the form and submit again.
                if (DEBUG) log.debug ("Save failure:" + e.getMessage());
                req.setAttribute( "confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
                req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                return editAlertInSession(alert, "inboundAlert", mapping, req);
            }
        }
    }

    /**
     * Status the alert that the analyst is currently working on.  Certain actions cause an alert to be closed and certain
     * action causes the alert to be put in an opened state in a different queue. Closed alerts are moved to history and
     * are no longer active in the system.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward wrapupOutbound(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession(false);

        Alert alert = fetchAlert(session, "currentAlert");
        if(alert == null) {
            req.setAttribute( "confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
            req.setAttribute( "errorMessage",
                    ResourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt",
                            Collections.list(req.getLocales())));
            req.setAttribute("lockingError", Boolean.TRUE);
            ActionForward forward = mapping.findForward("analystMainMenu");
            return forward;
        }
        else {
            if(DEBUG) log.debug("Saving outbound alert:" + alert.getId());
            AlertForm aForm = (AlertForm) form;
            // The last-call choice is read before saving, while the form is in hand.
            boolean isLastCall = aForm.isLastCall();
            try {
                saveCallAction(alert, aForm, getGroupCode(session), "OUT");
                removeAlert(session);    // outbound is call specific, so alert in session is no longer needed

                ActionForward forward = null;
                if(isLastCall){
                    // triggered in jsp by radio button value
                    forward = new ActionRedirect(mapping.findForward("analystMainMenu"));
                } else {
                    // A plain forward goes straight back into outbound. removeAlert above has
                    // already emptied the checkout set, which outbound requires.
                    forward = mapping.findForward("outbound");
                }
                return forward;
            } catch (OptimisticLockException e) {
                if (DEBUG) log.debug ("Optimistic lock:" + e.getMessage());
                // TODO - since modification is forwarded to view, we can't be sure the locking was outbound
                removeAlert(session);
                req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
                req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
                req.setAttribute("lockingError", Boolean.TRUE);
                return editAlertInSession(alert, "outboundAlert", mapping, req);
            } catch (ServiceException e) {
                if (DEBUG) log.debug ("Save failure:" + e.getMessage());
                req.setAttribute( "confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
                req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                return editAlertInSession(alert, "outboundAlert", mapping, req);
            }
        }
    }

    /**
     * Analyst paused their work on the checked out case.  This will change the case metadata to paused mode.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward pause(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession(false);
        Long alertId = null;

        // Only pause treats a non-numeric alert ID as missing; the other actions let
        // NumberFormatException propagate.
        if(req.getParameter("alert") != null)
            try {
                alertId = new Long(req.getParameter("alert"));
            } catch (NumberFormatException n) {}
        if(alertId == null) {
            log.error("Alert ID missing while trying to pause alert.");
            throw new NavigationException();
        }

        if(DEBUG) log.debug("Analyst Pause on alert:" + alertId);
        Alert alert = fetchAlert(session, "currentAlert");
        if(alert != null && alert.getId() == alertId.longValue()) {
            try {
                _auditService.pauseAlert (alertId, alert.getVersion());
                ActionRedirect redirect = new ActionRedirect(mapping.findForward("pause"));
                redirect.addParameter("alert", alertId);
                return redirect;
            } catch (OptimisticLockException e) {
                if (DEBUG) log.debug ("Optimistic Lock:" + e.getMessage());
                req.setAttribute( "confirmationMessage", "fcm.alert.action.pause.notPaused.fmt.txt");
                req.setAttribute( "confirmationMsgParams", alertId);
                req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                req.setAttribute("lockingError", Boolean.TRUE);
                ActionForward forward = mapping.findForward("analystMainMenu");
                return forward;
            }
        }
        else {
            log.error("Trying to pause alert when no alert is checked out.");
            throw new NavigationException();
        }
    }

    /**
     * Analyst unpaused their paused alert and returns to its view.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward unpause(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession(false);
        Long alertId = null;

        if(req.getParameter("alert") != null)
            alertId = new Long(req.getParameter("alert"));
        if(alertId == null) {
            log.error("Alert ID missing while trying to unpause alert.");
            throw new NavigationException();
        }

        if(DEBUG) log.debug("Analyst Un-Pause on alert:" + alertId);
        Alert alert = fetchAlert(session, "currentAlert");
        if(alert != null && alert.getId() == alertId.longValue()) {
            try {
                int newVersion = _auditService.unpauseAlert (alertId, alert.getVersion());
                // Keeping the session copy's version in step with the stored one keeps the version
                // check in saveCallAction passing for the next wrapup.
                alert.setVersion(newVersion);
                ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
                redirect.addParameter("alert", alert.getId());
                return redirect;
            } catch (OptimisticLockException e) {
                if (DEBUG) log.debug ("Optimistic Lock:" + e.getMessage());
                req.setAttribute( "confirmationMessage", "fcm.alert.action.unpause.notUnpaused.fmt.txt");
                req.setAttribute( "confirmationMsgParams", alertId);
                req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocale()));
                req.setAttribute("lockingError", Boolean.TRUE);
                ActionForward forward = mapping.findForward("analystMainMenu");
                return forward;
            }
        }
        else {
            log.error("Trying to unpause alert when no alert is checked out.");
            throw new NavigationException();
        }
    }

    /**
     * The view call scripts workflow action is part of the alert editing process and does not change the state of the
     * alert so the data is fetched from the exsiting cached copy of the current alert.
     *
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    public ActionForward viewCallScripts(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        HttpSession session = req.getSession(false);
        Long alertId = null;
        if(req.getParameter("alert") != null)
            alertId = new Long(req.getParameter("alert"));
        if(alertId == null) {
            log.error("Alert ID missing when trying to view call scripts.");
            throw new NavigationException();
        }
        if(DEBUG) log.debug("View call scripts for alert:" + alertId);
        Alert alert = fetchAlert(session, "currentAlert");
        if(alert != null && alert.getId() == alertId.longValue()) {
            req.setAttribute("alertCallScripts", alert.getCallScripts());
            req.setAttribute("defaultCallScript", alert.getStrategyDefaultCallScript());
        }
        else {
            log.error("Alert is not in session when trying to view call scripts.");
            throw new NavigationException();
        }
        return mapping.findForward("viewCallScripts");
    }

    public ActionForward viewMaps(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // check config service for custom time zone maps (e.g. Europe)
        String defaultMap = _configService.getSystemPropertyValue("analyst.defaultTimeZoneMap");
        if(defaultMap != null && defaultMap.length() > 0){
            try {
                // A configured map URL replaces the default page. Returning null tells Struts the
                // response has already been sent. On an IOException the default map is used
                // instead.
                res.sendRedirect(defaultMap);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // no custom maps, use default (us)
        req.setAttribute("defaultMap", "analyst/usZones.jsp");    // us map by default
        // Server time in epoch milliseconds, supplied for the map page.
        req.setAttribute("serverTime", new Long(System.currentTimeMillis()));
        return mapping.findForward("viewMaps");
    }

    @CSRFProtect
    public ActionForward createManual(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        try {
            // The entity data comes from the sensitive data cache under dataKey. A missing entry,
            // a missing or unknown entityType, or any other non-service error ends in the
            // NavigationException below.
            Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
            EntityType alertType = EntityType.valueOf((String)entityData.get("entityType") );
            return createManual(alertType, mapping, req, entityData);
        } catch (ServiceException e) {
            if (DEBUG) log.debug ("Failure to create alert:" + e.getMessage());
            req.setAttribute( "confirmationMessage", "fcm.alert.action.createManualFailed.fmt.txt");
            req.setAttribute( "confirmationMsgParams", req.getParameter("alertValue"));
            req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocales()));
            return mapping.findForward("analystMainMenu");
        } catch (Exception e) {
            // This catch must stay after the ServiceException catch; placed first, it would take
            // every service failure as well.
            log.error(e);
            throw new NavigationException();
        }
    }

    /**
     * Create manual alerts
     *
     * @param alertType
     * @param mapping
     * @param req
     * @return
     * @throws ApplicationException
     */
     @SuppressWarnings("unchecked")
     private ActionForward createManual(EntityType alertType, ActionMapping mapping, HttpServletRequest req,
                    Map<String, String> entityData)
             throws ApplicationException {
         HttpSession session = req.getSession(false);
         if(!isCheckoutAvailable(session)) {
             log.error("Cannot checkout any more alerts.  Reached max checkout alerts.");
             throw new NavigationException();
         }

         // Grab all required parms
         String alertValue =  (String) ((Map)entityData).get("entityID");
         String parentEntityID = (String) ((Map)entityData).get("parentEntityID");
         // EntityType.valueOf throws on a null or unknown name, so parentEntityType and
         // contactType are required even though the check below does not test them.
         EntityType parentEntityType = EntityType.valueOf((String) ((Map)entityData).get("parentEntityType"));
         String contactID = (String) ((Map)entityData).get("contactID");
         EntityType contactType = EntityType.valueOf((String) ((Map)entityData).get("contactType"));
         String orgName =  (String) ((Map)entityData).get("orgNodeName");
         // queueID must be present and numeric; Long.parseLong in the create call throws
         // otherwise.
         String queueID =  req.getParameter("queueID");

         // validate parms - only the fields above are required to create the entity here in a manual alert
         if(StringUtil.isEmptyIgnoreSpace(alertValue) || StringUtil.isEmptyIgnoreSpace(contactID) || queueID == null) {
             throw new NavigationException();
         }

         if(DEBUG) {
             int s = DebugUtil.getSessionSize(session);
             log.debug("Session size before creating manual Alert:" + s);
         }

         // The group code is resolved before the alert is created, so a group service failure
         // leaves no alert behind.
         Alert newAlert = _alertService.createManualAlert(
                 alertType, alertValue, parentEntityID, parentEntityType, contactID, contactType, orgName,
                 getGroupCode(session), Long.parseLong(queueID));

         if(DEBUG) log.debug("Alert created:  " + newAlert.getId());

         // REMOVE ALERT FROM THE WORKLIST, IF IT EXISTS
         List workList = (List) session.getAttribute("workList");
         // The worklist entry is removed by equality with a probe item that carries only the
         // entity ID and type.
         if(!ListUtil.isEmpty(workList)) {
             WorkListItem temp = new WorkListItem();
             temp.setEntityID(alertValue);
             temp.setEntityType(alertType.toString());
             workList.remove(temp);
         }

         // SAVES AS CURRENT ALERT IN SESSION
         storeAlert(session, "inboundAlert", newAlert);
         if(DEBUG) {
             int s = DebugUtil.getSessionSize(session);
             log.debug("Session size after Manual Alert=" + s);
             log.debug("Displaying Alert:  " + newAlert.getId());
         }

         ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
         redirect.addParameter("alert", newAlert.getId());
         return redirect;

     }

    @CSRFProtect
    public ActionForward createAlertFromTransaction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        // Flag to track if any exception occurred during processing.
        String creationFailureReason = null;
        // Every failure in this block, including navigation errors and a bad source alert, is
        // reported as the same generic message on the status page. On success errMsg stays null.
        try {
            HttpSession session = req.getSession(false);
            if(session == null) {   // illegal user state
                throw new NavigationException();
            }

            // used to create Entity instance
            String txnAcronym = req.getParameter("txnAcronym");
            String txnID = req.getParameter("txnID");
            String alertType = req.getParameter("alertType");
            if(txnAcronym == null || txnID == null || alertType == null)
                throw new NavigationException();

            // check that source alert is checked out, though view alert tag already checks, we check here for add'l assurance
            Long alertID = null;
            Integer alertVersion = null;
            try {
                alertID = Long.valueOf( req.getParameter("sourceAlertID") );
                alertVersion = Integer.valueOf( req.getParameter("sourceAlertVersion") );
            } catch (Exception e) {
                e.printStackTrace();
                throw new NavigationException();
            }

            Alert sourceAlert = fetchAlert(session, "currentAlert");
            // The source alert must be the session's current alert at the same version, so a page
            // showing an older version cannot spawn alerts.
            if( sourceAlert == null || sourceAlert.getId() != alertID.longValue() || sourceAlert.getVersion() != alertVersion.intValue() )
                throw new ApplicationException(new ResourceEntry("fcm.alert.createAlertOnTransactionError2.txt"));

            Alert newAlert = _alertService.createAlertFromTransaction(Long.valueOf(txnID), txnAcronym, EntityType.valueOf(alertType), sourceAlert);
            req.setAttribute("newAlert", newAlert);

        } catch (Exception e) {
            // This is also reached for the NavigationException and ApplicationException thrown
            // above, so none of them leave this method.
            e.printStackTrace();
            // default failure reason
            creationFailureReason = ResourceBundleUtil.getString(
                    "fcm.alert.createAlertOnTransactionError.txt", req.getLocales());
        }

        // In success, the new alert is in the request and only the confirmation message is needed.
        // The success message is part of the page template.
        // For failure, the message is embedded in the page.
        req.setAttribute("errMsg", creationFailureReason);

        return mapping.findForward("alertCreationStatus");
    }

    public ActionForward reloadEntity(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        HttpSession session = req.getSession(false);
        Long alertId = null;
        if(req.getParameter("alert") != null)
            alertId = new Long(req.getParameter("alert"));
        if(alertId == null) {
            log.error("Alert ID missing when trying to relaod card.");
            throw new NavigationException();
        }
        if(DEBUG) log.debug("Reloadng card for alert:" + alertId);
        Alert alert = fetchAlert(session, "currentAlert");
        if(alert != null && alert.getId() == alertId.longValue()) {
            // reset reload flag and set view flags
            alert.setReloadEntity();
            ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
            redirect.addParameter("alert", alert.getId());
            // The mask parameter is passed on so the reloaded view keeps its masked or unmasked
            // display.
            redirect.addParameter("mask", req.getParameter("mask"));  // maintaine mask flag for reload
            return redirect;
        }
        else {
            log.error("Trying to relaod card for alert but no matching found in session.");
            throw new NavigationException();
        }
    }

    /**
     * Stores the alert in session as the current alert and redirects to its view.
     *
     * @param alert
     * @param mapping
     * @param req
     * @return
     */
    private ActionForward editAlert(Alert alert, String displayType, ActionMapping mapping, HttpServletRequest req)
            throws ApplicationException {
        // clean up worklist - remove current alert from worklist. this is neccessary only if re-used newly checked out ID
        // if the alert is from service, this id is not in the worklist anyway
        HttpSession session = req.getSession(false);
        // The worklist entry is matched on alert ID alone. Entries for other alerts are left in
        // place.
        List<WorkListItem> workList = (List<WorkListItem>) session.getAttribute("workList");
		if(!ListUtil.isEmpty(workList)) {
			WorkListItem temp = new WorkListItem();
			temp.setAlertId(new Long(alert.getId()));
			workList.remove(temp);
		}

        if(DEBUG) {
            int s = DebugUtil.getSessionSize(session);
            log.debug("Session size before fetching the Alert:" + s);
        }

        // SAVES AS CURRENT ALERT IN SESSION
        storeAlert(session, displayType, alert);
         if(DEBUG) {
             int s = DebugUtil.getSessionSize(session);
             log.debug("Session size after fetching the Alert=" + s);
         }
         ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
         redirect.addParameter("alert", alert.getId());
         return redirect;
    }

    /**
     * Display alert for analyst to comment on and close.
     *
     * @param alert
     * @param mapping
     * @param req
     * @return
     */
    private ActionForward editAlertInSession(Alert alert, String displayType, ActionMapping mapping, HttpServletRequest req)
            throws ApplicationException {
        if(DEBUG) log.debug("Displaying Alert for statusing:  " + alert.getId());

        // loading supporting data for alert display
        req.setAttribute(ROUTING_QUEUES, _queueService.getRoutingQueues(Long.valueOf(alert.getQueue().getId())));
        req.setAttribute(FRAUD_TYPES, _queueService.getFraudTypeList(Long.valueOf(alert.getQueue().getId()), AppConstants.DEFAULT_LOCALE));
        req.setAttribute(TEXT_PROOFS, _alertService.getTextProofs(AppConstants.DEFAULT_LOCALE)); // TODO : I18N - how do we i18n this??

        // display system block dates if they exist
        Integer days = alert.getQueue().getSystemBlockDays();
        if(days != null) {
            // The GMT offset is always zero, so this is now plus the given number of days.
            // Example: days=3 gives now + 3*24*60*60*1000 = 259,200,000 ms. The 1000L makes the
            // last multiply long, but days*24*60*60 is still int arithmetic.
            Date dateUntil = new Date(System.currentTimeMillis() - TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) + days.intValue() * 24 * 60 * 60 * 1000L);
            req.setAttribute("systemBlockDate", dateUntil);
        }
        days = alert.getQueue().getTransactionBlockDays();
        if(days != null) {
            Date dateUntil = new Date(System.currentTimeMillis() - TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) + days.intValue() * 24 * 60 * 60 * 1000L);
            req.setAttribute("transactionBlockDate", dateUntil);
        }

        return viewAlert(alert, displayType, mapping, req);
    }

    /**
     * Adds the necessary object to the request for alert display.
     *
     * @param alert
     * @param mapping
     * @param req
     * @return
     */
    private ActionForward viewAlert(Alert alert, String displayType, ActionMapping mapping, HttpServletRequest req)
            throws ApplicationException {
        // PULL ENTITY FROM SERVICE LAYER
         long st = System.currentTimeMillis();
         Entity entity;
         try {
             // If the user may not see the entity, an empty entity is built from the alert's own
             // identifying fields and stored on the alert, so the page still renders.
             entity = alert.getEntity();
         } catch (AuthorizationException e) {
             req.setAttribute( "confirmationMessage", "fcm.entity.accessDenied.txt");
             req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocales()));
             entity = EntityLoaderUtil.getEmptyEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityID(),
                            alert.getParentEntityType(), alert.getContactID(),alert.getContactType(), alert);
             alert.setEntity(entity);
         }
         long ed = System.currentTimeMillis();
         // This debug call is not guarded by DEBUG, so the message string is built on every view.
         log.debug("*** Entity retrieval time:  " + (ed-st) + "ms");

        // prepare queue data if case is closed - for manually creating alerts that already exist
        if("CLOSED".equals(alert.getAlertStatus().trim())) {
            // The alert status must be non-null because of the trim. For a closed alert, the queue
            // it was closed from is put first in the inbound queue choices for manual creation.
            List<Map<String, Object>> inboundQueueList = _queueService.getInboundQueues();
            // the first option should be the queue the case was closed from
            Map<String, Object> currentQueue = new HashMap<>();
            currentQueue.put("id", Long.valueOf(alert.getQueue().getId()) );
            currentQueue.put("name", alert.getQueue().getName());
            // A null or empty queue list is replaced so that the current queue can still be
            // inserted.
            if(ListUtil.isEmpty(inboundQueueList)) inboundQueueList = new ArrayList<>();
            inboundQueueList.add(0, currentQueue);
            ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
        }

        req.setAttribute("displayEntity", entity);
         req.setAttribute("displayType", displayType);
         // Flags read by the page to enable real-time demographics and alert creation from a
         // transaction. The latter defaults to false when the property is unset.
         req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());
         req.setAttribute("enableCreateAlertOnTrans", _configService.getSystemPropertyValueAsBoolean("analyst.alert.enableAlertReclassification", false));

        // localized calendar settings
        LocalizedCalendarUtil.configureRequest(req);

        // check if the entity's block codes flag it as high risk for its queue
        evalIfHighRisk(req, entity);

         // COPY ALL ACTIVITY TO THE REQUEST SO THAT JSP CAN DISPLAY THEM IN A TABLE
         addAlertActivityToRequest(alert, req);

        // attach user entitled alert types to the request to populate entity fetch form
        req.setAttribute("userAlertTypes", _authorizationManager.getAlertTypes());

        HttpSession session = req.getSession(false);

        // check cache for a related entity
        Map<String, String> sensitiveData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("relatedDataKey"), session);
        // The entry is copied so the page keeps its data after the cache is cleared just below.
        if (sensitiveData != null) {
            // copy contents to prevent clearing sensitive data when clearing the cache
            Map <String, String> relatedEntity = new HashMap<>();
            relatedEntity.putAll(sensitiveData);
            req.setAttribute("relatedEntityObj", relatedEntity);
        }
        // The cache is cleared whether or not a related entry was found, so cached sensitive data
        // survives at most one alert view.
        SensitiveDataRequestCache.clearSensitiveData(session);


        // check if this alert is the root or was created off another alert
        String relatedToAlertID = req.getParameter("relatedToAlert");
        // NumberUtils.toLong returns 0 for a missing or non-numeric parameter. Example:
        // relatedToAlert=42 while viewing alert 57 sets "42"; viewing alert 42 itself sets
        // nothing.
        if(alert.getId() != NumberUtils.toLong(relatedToAlertID)){
            req.setAttribute("relatedToAlertID", relatedToAlertID);
        }

        return mapping.findForward("success");
    }

    /**
     * Adds alert activity to the request for alert display.
     *
     * @param alert
     * @param req
     */
    private void addAlertActivityToRequest(Alert alert, HttpServletRequest req) {
        String reqAttrKey = "alertActivityHolderList";
        String activityKey = "activity";
        String activityCountKey = "queueActivityCount";
        String queueChangedKey = "lastActivityForQueue";

        // wraps each dtm in a simple map with a queue changed flag and per-queue activity count
        // for viewing in UI, which cannot handle nested dtm objects
        List<DataTransferMap<String, Object>> activityList = alert.getAlertActivity();
        if (activityList != null) {
            // Counting starts from the alert's current queue. Activities are grouped into
            // consecutive runs by queueID. The first entry of each run that differs from the
            // previous queue gets lastActivityForQueue=true and queueActivityCount equal to the
            // run length. Example: current queue 5 and activity queues [7,7,5,5,5] give counts 2
            // on the first and 3 on the third entry. A leading run that matches the current queue,
            // as in [5,5,7], gets neither a changed flag nor a count.
            long currentQueueID = alert.getQueue().getId();
            int activityCount = 0;
            Map<String, Object> lastActivityForQueue = null;

            List<Map<String, Object>> modifiedActivityList = new ArrayList<Map<String, Object>>(activityList.size());
            for (DataTransferMap<String, Object> activity : activityList) {
                Map<String, Object> modifiedActivity = new HashMap<>();
                long queueID = activity.getLongValue("queueID");

                modifiedActivity.put(activityKey, activity);
                if (currentQueueID != queueID) {
                    if (lastActivityForQueue != null) {
                        lastActivityForQueue.put(activityCountKey, activityCount + 1);
                    }
                    activityCount = 0;
                    lastActivityForQueue = modifiedActivity;
                    modifiedActivity.put(queueChangedKey, true);
                } else {
                    modifiedActivity.put(queueChangedKey, false);
                    activityCount++;
                }

                modifiedActivityList.add(modifiedActivity);

                currentQueueID = queueID;
            }

            // For the last queue ID that the activity was logged for
            if (lastActivityForQueue != null) {
                // This closes the final run, whose count was never written inside the loop because
                // no later queue change followed it.
                lastActivityForQueue.put(activityCountKey, activityCount + 1);
            }

            req.setAttribute(reqAttrKey, modifiedActivityList);
        }
    }

    /**
     * Get current dispaly type - inbound, outbound or viewing other alert(for create alert on trans)
     *
     * @param session
     * @return
     */
    private String getDisplayType(HttpSession session){
        String displayType = (String) session.getAttribute("displayType");
        // Without a stored display type, the alert is shown as inbound.
        if (displayType == null) displayType = "inboundAlert"; // default to inbound
        return displayType;
    }

    /**
     * Stores alert in session and records it as checked out.
     *
     * @param session
     * @param alert
     */
    private void storeAlert(HttpSession session, String displayType, Alert alert){
        // if this is main services sweep, remove strategy pinning session
        if ("inboundAlert".equals(displayType))  session.removeAttribute("strategySession");

        // displayType is kept in the session so a later view of the same alert re-renders it in
        // the same mode.
        session.setAttribute("displayType", displayType);
        session.setAttribute("currentAlert", alert);
        // checkoutAlertIDSet must already be in the session. Being a Set, the same ID stored twice
        // counts once against the limit. The session holds only one currentAlert even when several
        // IDs are checked out.
        Set<Long> alertIDSet = (Set<Long>)session.getAttribute("checkoutAlertIDSet");
        alertIDSet.add( alert.getId() );
    }

    /**
     * Removes alert in session.
     *
     * @param session
     */
    private void removeAlert(HttpSession session){
        session.removeAttribute("displayType");
        // A currentAlert must be present, because its ID is used below to release the checkout
        // slot.
        Alert alert = (Alert) session.getAttribute("currentAlert");
        session.removeAttribute("currentAlert");
        Set<Long> alertIDSet = (Set<Long>)session.getAttribute("checkoutAlertIDSet");
        alertIDSet.remove( alert.getId() );
    }

    /**
     * Gets alert from session, discarding it if its version marks it as invalid.
     *
     * @param session
     * @param name
     * @return
     */
    private Alert fetchAlert(HttpSession session, String name) {
        Object alertObj = session.getAttribute(name);
        if(alertObj == null) {
            return null;
        }
        // A session alert carrying the version value checked below is dropped from the session.
        // removeAlert also takes its ID out of checkoutAlertIDSet, which frees a checkout slot,
        // and callers then see null as if no alert were checked out.
        Alert alert = (Alert) alertObj;
        // an alert left in an invalid state during session serialization is removed from session so its
        // invalid state is not saved to db.  Effectively, the user checks out a new alert.
        if(alert.getVersion() == -16616){
            log.error("Session alert:" + alert.getId() + " is in invalid state. Most Likely it is optimistic lock during session marshalling.");
            removeAlert(session);
            return null;
         }
        return alert;
    }



    /**
     * Save the call action.
     *
     * @param alert
     * @param form
     * @throws ApplicationException
     */
    private void saveCallAction(Alert alert, AlertForm form, String groupCode, String serviceMethod) throws ApplicationException {
        // Security validation: the form must match the alert in session
        if (alert.getId() != form.getAlertID() ||
                alert.getVersion() != form.getAlertVersion() ) {
            throw new NavigationException();
        }

        if (DEBUG) log.debug("Saving Alert: User supplied into form:" + form.toString());
        Action action = new Action();
        try {
            // If the copy fails, the error is logged and the action is not processed.
            BeanUtils.copyProperties(action, form);
        } catch (Exception e) {
            log.error("Error fetching alert action from form:" + e.getMessage() );
            e.printStackTrace();
            throw new NavigationException();
        }
        if (DEBUG) log.debug("Saving Alert: Action before business logic:" + action.toString());

        // set alert action before delegating to alert for processing
        action.setUserGroupCode(groupCode);
        // Group code and service method are set after the bean copy, so no form property can
        // override them.
        action.setServiceMethod(serviceMethod);

        alert.doAction(action, form.getConfirmedFraudTransactionsMap(), form.getNonFraudTransactionsMap());
        if(DEBUG) log.debug("Saving Alert: Action after Business logic(saved):" + action.toString());
    }

    /**
     * Gets the user group code from session or fetches it from Services.
     *
     * @param session
     * @return
     * @throws ServiceException
     */
    private String getGroupCode(HttpSession session) throws ServiceException {
        String groupCode = (String) session.getAttribute("userGroupCode");
        // A code fetched from the group service is cached for the rest of the session. A null
        // result is not cached and is fetched again on the next call.
        if(groupCode == null) {
            groupCode = _groupService.getUserGroupCode();
            session.setAttribute("userGroupCode", groupCode);
        }

        return groupCode;
    }

    /**
     * Returns true if analysts is able to checkout another alert.
     *
     * @param cAlertsNum
     * @return
     * @throws ApplicationException
     */
    private boolean isCheckoutAvailable(int cAlertsNum) throws ApplicationException {
        // A maximum of 0 means no limit. The default is 3: with 2 alerts checked out this returns
        // true, with 3 it returns false.
        Integer maxAlerts = _configService.getSystemPropertyValueAsInteger("analyst.maxNumberOfAlerts", Integer.valueOf(3));
        return (maxAlerts.intValue() == 0 || maxAlerts.intValue() > cAlertsNum);
    }

    /**
     * Returns true if analysts is able to checkout another alert.
     *
     * @param session
     * @return
     * @throws ApplicationException
     */
    private boolean isCheckoutAvailable(HttpSession session) throws ApplicationException {
        Set<?> alertIDSet = (Set<?>) session.getAttribute("checkoutAlertIDSet");
        // A session without checkoutAlertIDSet may never check out, while getCheckoutAlertCount
        // treats the same missing set as zero.
        return alertIDSet != null && isCheckoutAvailable(alertIDSet.size());
    }

    /**
     * Calculates numbers of alerts that are currently checked out. If there is no entry in the session, then no alerts
     * are checked out and zero is returned.
     *
     * @param session
     * @return
     * @throws ApplicationException
     */
    private int getCheckoutAlertCount(HttpSession session) throws ApplicationException {
        Set<?> alertIDSet = (Set<?>) session.getAttribute("checkoutAlertIDSet");
        // A missing set means no alerts are checked out.
        return (alertIDSet == null) ? 0 : alertIDSet.size();
    }

    /**
    * Sets a warning flag if the entity's system or transaction block codes match the block codes
    * configured for its queue and block group.
    * @param req
    * @param entity
    */
    private void evalIfHighRisk(HttpServletRequest req, Entity entity) throws ServiceException {
        Boolean showWarning = Boolean.valueOf(false);
        // The three block objects must be non-null. With no block group code the warning is always
        // false.
        String groupCode = entity.getBlockGroupCode();
        String primaryBlock = entity.getSystemBlock1().getCode();
        String secondaryBlock = entity.getSystemBlock2().getCode();
        String transactionBlock = entity.getTransactionBlock().getCode();

        if (groupCode != null) {
            Long queueId = entity.getCurrentAlert().getQueue().getId();
            List<Map<String, Object>> blockCodes = _queueService.getQueueBlockCodesForGroup(queueId,groupCode );

            // The block codes list must be non-null. Any one matching row sets the warning; a "T"
            // match does not stop the loop, but later rows cannot clear it.
            for(int i = 0; i < blockCodes.size(); i++){
                Set<String> blockCode = (Set<String>) blockCodes.get(i).get("blockCode");
                String blockType = (String) blockCodes.get(i).get("blockType");
                // A row's blockCode is a set of codes; "S" rows are matched against both system
                // blocks and "T" rows against the transaction block.
                if("S".equals(blockType) && (blockCode.contains(primaryBlock) || blockCode.contains(secondaryBlock)) ){
                    showWarning = true;
                    break;
                }
                else if("T".equals(blockType) && blockCode.contains(transactionBlock)){
                    showWarning = true;
                }
            }
        }

        req.setAttribute("showWarning", showWarning);
    }

}
