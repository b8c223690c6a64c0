/*
 * Handles the analyst's work on fraud alerts as Struts dispatch methods: checking out a chosen
 * alert, pulling the next alert for outbound work, viewing, servicing (wrap-up), pausing and
 * unpausing, creating manual alerts and reloading an alert's entity. Per-analyst state lives in
 * the HTTP session: the focused alert under "currentAlert", its "displayType", the
 * "checkoutAlertIDSet" that counts checkouts, the "strategySession", the "workList" and a cached
 * "userGroupCode". A checkout path ends in editAlert, which stores the alert and redirects to
 * view. View finds the alert in session and renders it through editAlertInSession and viewAlert,
 * which fill the request attributes the page reads. Wrap-up then saves the analyst's action
 * through saveCallAction and releases the alert with removeAlert.
 */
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
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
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
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * 	ALERT ACTIONS
 *  
 *  ATTRIBUTES
 *  AppRegistry		instance for looking up application resources.
 *  AlertService	handles Alert related management.
 *  
 * 
 */

public class AlertActions extends DispatchAction {
	/**
	 * Audit category for analyst activity: debug for attempts, info for views, warn for successful
	 * state changes, error for failures.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Analyst.AlertActions");
	/**
	 * Request attribute keys filled by editAlertInSession for the servicing page.
	 */
	private static final String ROUTING_QUEUES = "routingQueues";
	private static final String FRAUD_TYPES = "fraudTypes";
	private static final String TEXT_PROOFS = "textProofs";
	private static final Log log = LogFactory.getLog(AlertActions.class);
	/**
	 * Read once at class load, so the guarded debug lines follow the level set at startup, not
	 * later level changes.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	/**
	 * Services below are looked up from the registry once, when the action instance is built, and
	 * shared by all requests it handles.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory
			.getAppRegistry();
	private AlertService _alertService = (AlertService) _appRegistry
			.getBean("alertService");
	private GroupService _groupService = (GroupService) _appRegistry
			.getBean("groupService");
	private QueueService _queueService = (QueueService) _appRegistry
			.getBean("queueService");
	private AnalystAuditTrailService _auditService = (AnalystAuditTrailService) _appRegistry
			.getBean("analystAuditTrailService");
	
	private AuthorizationManager _authorizationManager = (AuthorizationManager) _appRegistry
			.getBean("authorizationManager");
	private ConfigurationService _configService = (ConfigurationService) _appRegistry
				.getBean("configurationService");
	
	
	/**
	 * This method allows an Analyst to checkout a selected alert to process/work on.
	 * 
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - if administrator failed alert check out service, then forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	@Audit(action="CHECKOUT")
    @CSRFProtect
	public ActionForward checkout(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Expects an existing session; false means none is created here.
		HttpSession session=req.getSession(false);
		audit.debug("Checking out alert {} ...",req.getParameter("alert"));
		
			// The limit check runs before the id is even parsed, so an analyst at the maximum
			// cannot lock another alert.
			if (!isCheckoutAvailable(session)){
				audit.error("Checking out alert {} failed, reached max checkout alerts.",req.getParameter("alert"));
				log.error("Cannot checkout any more alerts.  Reached max checkout alerts.");
				throw new NavigationException();
			}
			Long alertId = null;
			if (req.getParameter("alert") != null) {
				// A non-numeric id throws NumberFormatException, which is not caught here.
				alertId = new Long(req.getParameter("alert"));
			}
			if (alertId == null) {
				log.error("Alert ID missing or not valid when trying to checkout alert.");
				throw new NavigationException();
			}
			String userVersion=req.getParameter("version");
			// The version shown on the analyst's page is passed on to the service for the
			// optimistic-lock check; a missing or non-numeric value throws NumberFormatException.
			int version = Integer.parseInt(userVersion);

			Alert alert = null;
			try {
				// Only the exact string "true" selects a forced checkout; any other value, or
				// none, passes false.
				if ("true".equals(req.getParameter("force"))) {
					if (DEBUG)
						log.debug("Force Checkout: Alert:" + alertId
								+ " user:"+_authorizationManager.getUsername());
						alert = _alertService.checkoutAlert(alertId,version, true);
				} else {
					if (DEBUG)
						log.debug("Checkout: Alert:" + alertId + " user:"+_authorizationManager.getUsername());
						alert = _alertService.checkoutAlert(alertId,version, false);
				}
			} catch (OptimisticLockException ol) {
				audit.error("Checking out alert {} failed unexpectedly.",alertId);
				if (DEBUG)log.debug("Optimistic Lock:" + ol.getMessage());
				req.setAttribute("confirmationMessage",
						"fcm.alert.action.checkout.notChecked.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", ol
						.getLocalizedMessage(req.getLocale()));
				req.setAttribute("lockingError", Boolean.TRUE);
				return mapping.findForward("analystMainMenu");
			} catch (ServiceException se) {
				audit.error("Checking out alert {} failed unexpectedly.",alertId);
				if (DEBUG)
					log.debug("Failure to get Alert:" + se.getMessage());
				req.setAttribute("confirmationMessage",
						"fcm.alert.action.checkout.notChecked.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", se
						.getLocalizedMessage(req.getLocale()));
				return mapping.findForward("analystMainMenu");
			}
			// A null alert without an exception is treated as an application error rather than a
			// user-facing message.
			if (alert == null){
				log.error("Unexpected Error. Alert:" + alertId
						+ " cannot be checked out.");
				throw new ApplicationException(new ResourceEntry(
						"fcm.appException.alertActions.checkout.msg1.txt"));
			}
			
			if (audit.isWarnEnabled()) {audit.warn("Checked out alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));}
			if (DEBUG)	{log.debug("Successful Alert checked out:  " + alert.getId());}
			// inboundAlert display type also clears any remembered outbound strategy in
			// storeAlert.
			return editAlert(alert, "inboundAlert", mapping, req);
	}
	
	
	
	/**
	 * Fetches the next alert for outbound servicing, either from the selected
	 * strategy (direct service) or by priority servicing, and checks it out.
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	
	@Audit(action="CHECKOUT")
    @CSRFProtect
	public ActionForward outbound(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// Becomes TRUE only in priority servicing when the fetched alert comes from a different
		// strategy than the one remembered in session.
		Boolean isChangedStrategy = Boolean.FALSE;

		HttpSession session=req.getSession(false);
		audit.debug("Requesting alert outbound servicing ...");
		
		// Outbound servicing needs zero checked-out alerts, a stricter rule than the max-checkout
		// limit used by checkout.
		if (getCheckoutAlertCount(session) > 0){
			audit.error("Outbound request failed, alert(s) being checked out.");
			log.error("Cannot execute outbound servicing with 1+ alerts checked out.");
			throw new NavigationException();
		}

		// Service type resolution: a request parameter wins and is saved to the session; otherwise
		// the session value is reused; otherwise directService is chosen and saved. Example: no
		// parameter and nothing in session gives directService for this and later requests.
		String serviceType;
		if (req.getParameter("sasfcmServiceType") != null){
			serviceType = req.getParameter("sasfcmServiceType");
			session.setAttribute("sasfcmServiceType", serviceType);
		}else{
			if (session.getAttribute("sasfcmServiceType") != null){
				serviceType = (String)session.getAttribute("sasfcmServiceType");
			}else{
				serviceType = "directService";
				session.setAttribute("sasfcmServiceType", serviceType);
			}
		}

		if (DEBUG) log.debug("Outbound: Fetching an Alert using service type:"+serviceType);
		
		Alert alert;
		if ("directService".equals(serviceType)) {
			
			// A strategy parameter starts a new StrategySession; without one the strategy
			// remembered in session is reused.
			Long strategyId = null;
			if (req.getParameter("strategy") != null) {
				strategyId = new Long(req.getParameter("strategy"));
				session.setAttribute("strategySession", new StrategySession(
						strategyId));
			} else {
				if (session.getAttribute("strategySession") != null) {
					strategyId = ((StrategySession) session
							.getAttribute("strategySession")).getStrategyId();
				}
			}
			if (strategyId == null) {
				log.error("Strategy ID is missing.");
				throw new NavigationException();
			}
			try {
				if(DEBUG) log.debug ("Using Strategy:"+strategyId);
				alert = _alertService.getNextAlert(strategyId);
			} catch (NoMoreAlertsException ne) {
				// The strategy list in session is used only to find a display name; if no entry
				// matches, the name stays empty. Long.equals matches only when the map's id is
				// itself a Long of the same value.
				@SuppressWarnings("unchecked")
				List<Map<Object,Object>> strategyList = (List<Map<Object,Object>>)session.getAttribute("strategyList");
				String strategyName = "";
				for (Map<Object,Object> strategy: strategyList){
					if (strategyId.equals(strategy.get("id"))){
						strategyName = strategy.get("name").toString();
						break;
					}
				}
				audit.error("Outbound request failed, no more alerts using direct servicing for strategy {}.",strategyName);
				if (log.isInfoEnabled()) {
					log.info("No More Alerts in Strategy: "
							+ " " + strategyName + "("+strategyId+")" + " for user "+_authorizationManager.getUsername());
				}
				req.setAttribute("confirmationMessage",
						"fcm.alert.action.outbound.noAlerts.fmt.txt");
				req.setAttribute("confirmationMsgParams", strategyName);
				return mapping.findForward("analystMainMenu");
			}
		} else {
			try {
				// Priority servicing lets the service choose the strategy, so the session's
				// remembered strategy is synced from the alert afterwards.
				alert = _alertService.getNextAlert();
				Long currentStrategy = null;
				if (session.getAttribute("strategySession") != null) {
					currentStrategy = ((StrategySession) session
							.getAttribute("strategySession")).getStrategyId();
				}
				
				// Example: session remembers strategy 4 and the alert comes from 7, so
				// changedStrategy is set and the session now holds 7; with nothing remembered, 7
				// is stored and no change is reported.
				long nextStrategy = alert.getStrategyId();
				if(currentStrategy == null){
					StrategySession ss = new StrategySession(new Long(nextStrategy));
					session.setAttribute("strategySession", ss);
				}else if(currentStrategy.longValue() != nextStrategy){
					isChangedStrategy = Boolean.TRUE;
					StrategySession ss = new StrategySession(new Long(nextStrategy));
					session.setAttribute("strategySession", ss);
				}
				if (DEBUG) log.debug("Priority Service: got alert from strategy:"+ alert.getStrategyId()+".");
			} catch (NoMoreAlertsException ne) {
				audit.error("Outbound failed, no more alerts using priority servicing.");
				if (log.isInfoEnabled()) {
					log.info("No More Alerts using priority servicing for user "+_authorizationManager.getUsername());
				}
				req.setAttribute("confirmationMessage",
						"fcm.alert.action.outbound.noAlertsInServicing.txt");
				return mapping.findForward("analystMainMenu");
			}
		}

		// Both branches reach here only with an alert or a thrown NoMoreAlertsException, so null
		// means the service returned nothing unexpectedly.
		if (alert == null) {
			audit.error("Outbound failed unexpectedly.");
			log.error("Unexpected Error. Failure to fetch alerts in outbound mode.");
			throw new ApplicationException(new ResourceEntry(
					"fcm.appException.alertActions.outbound.msg1.txt"));
		}
		
		if (audit.isWarnEnabled()) {audit.warn("Checked out alert {} {}.", alert.getId(),AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));}
		req.setAttribute("changedStrategy",isChangedStrategy);
		// outboundAlert display type keeps the strategySession that the branches above just set.
		return editAlert(alert, "outboundAlert", mapping, req);
	}
	

	/**
	 * This method retrieves a checked out (outstanding) alert to work on again.
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - if failed to get the alert, then forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	@Audit(action="CHECKOUT")
    @CSRFProtect
	public ActionForward modify(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		HttpSession session=req.getSession(false);	

		audit.debug("Retrievhing checked-out alert {} ...",req.getParameter("alert"));
	
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
			log.error("Alert ID missing when trying to fetch outstanding alert.");
			throw new NavigationException();
		}
		String userVersion=req.getParameter("version");
		int version = Integer.parseInt(userVersion);

		if (DEBUG)
			log.debug("Modifying already checked-out alert:" + alertId);
		// Reads the focused alert; fetchAlert may drop an invalid one and return null, which sends
		// control to the refetch branch.
		Alert alert = fetchAlert(session, (String) "currentAlert");

		// The alert is already checked out in this session, so only its entity is flagged for
		// reload and the view is redirected to without calling the service.
		if (alert != null && alert.getId() == alertId.longValue()) {
			alert.setReloadEntity();
			if (audit.isInfoEnabled()) {audit.info("Retrieved checked-out alert {} {}.",alert.getId(),AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));}
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
			redirect.addParameter("alert", alert.getId());
			return redirect;
		} else {
			if (DEBUG)																			
				log.debug("Refetching alert from service.");
			
			try {
				// Otherwise the alert is checked out again with force set to true, using the
				// version the page submitted.
				alert = _alertService.checkoutAlert(alertId, version,true);
			} catch (OptimisticLockException ol) {
				audit.error("Checking out alert {} forcefully failed unexpectedly.",alertId);
				if (DEBUG)
					log.debug("Optimistic Lock:" + ol.getMessage());
				req.setAttribute("confirmationMessage",
						"fcm.alert.action.modify.notRetrieved.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", ol
						.getLocalizedMessage(req.getLocale()));
				req.setAttribute("lockingError", Boolean.TRUE);
				return mapping.findForward("analystMainMenu");
			} catch (ServiceException se) {
				audit.error("Checking out alert {} forcefully failed unexpectedly.",alertId);
				if (DEBUG)
					log.debug("Failure to get Alert:" + se.getMessage());
				req.setAttribute("confirmationMessage",
						"fcm.alert.action.modify.notRetrieved.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", se
						.getLocalizedMessage(req.getLocale()));
				return mapping.findForward("analystMainMenu");
			}
			if (alert == null){
				audit.error("Checking out alert {} forcefully failed unexpectedly.",alertId);
				throw new ApplicationException(new ResourceEntry(
						"fcm.appException.alertActions.modify.msg1.txt"));
			}
			if (DEBUG)
				log.debug("Outstanding Alert retrieved :  " + alert.getId());
			if (audit.isWarnEnabled()) {audit.warn("Checked out alert {} {} forcefully.",alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));}
			// Treated as an inbound alert, which clears any remembered outbound strategy.
			return editAlert(alert, "inboundAlert", mapping, req);			
		}
	}
	/**
	 * This method allows an Analyst to view a specified Alert on the screen.
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - if Alert does not exists or system error occured, forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	@Audit(action="VIEW")
	public ActionForward view(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		HttpSession session=req.getSession(false);
		
		audit.debug("Viewing alert {} ...",req.getParameter("alert"));

		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
			log.error("Trying to view alert but Alert ID missing.");
			throw new NavigationException();
		}
		
		// Returns whether sensitive values are masked for this request; here it is used only in
		// the audit message.
		boolean masked = MaskingWebUtil.configureRequest(req);
		Alert alert = fetchAlert(session, (String) "currentAlert");

		//Check if the alert is already in session, so it shows if analyst has bounced around using 
		// next and previous buttons.
		if (DEBUG)
			log.debug("Trying to view alert:" + alertId);
		// The session's own alert gets the full servicing page with its stored display type; any
		// other id falls through to a read-only fetch.
		if (alert != null && alert.getId() == alertId.longValue()) {
			if (DEBUG)
				log.debug("This alert is already in session:" + alertId);
			
			String displayType = getDisplayType(session); 
			
			if (audit.isInfoEnabled()) {audit.info("Viewed alert {} {} {}.",alert.getId(),AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityType(), alert.getParentEntityID(), alert.getContactType(), alert.getContactID()),AuditUtil.formatMasked(masked));}
			return editAlertInSession(alert, displayType, mapping, req);
		} else {
			if (DEBUG)
				log.debug("Fetching the alert from DB:" + alertId);
			try {
				// getAlert reads the alert without checking it out, so it is not added to the
				// checkout set.
				alert = _alertService.getAlert(alertId);
			} catch (ServiceException se) {
				audit.error("Viewing alert {} failed unexpectedly.",alertId);
				if (DEBUG)
					log.debug("Failure to get Alert:" + se.getMessage());
				req.setAttribute("confirmationMessage",
						"fcm.alert.action.view.notRetrieved.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", se
						.getLocalizedMessage(req.getLocale()));
				return mapping.findForward("analystMainMenu");
			}
			if (alert == null){
				audit.error("Viewing alert {} failed unexpectedly.",alertId);
				log.error("Unexpected Error. Unable to get Alert:"
						+ alertId);
				throw new ApplicationException(
						new ResourceEntry(
								"fcm.appException.alertActions.view.msg1.fmt.txt",
								new String[] { alertId.toString() }));
			}
			if (DEBUG)
				log.debug("Successful viewing Alert:  " + alert.getId());
			
			// Lets the read-only page decide whether to offer a checkout, using the same limit as
			// checkout.
			if (isCheckoutAvailable(session))
				req.setAttribute("checkoutAvailable", "true");
			else
				req.setAttribute("checkoutAvailable", "false");
			
			if (audit.isInfoEnabled()) {audit.info("Viewed alert {} {} {}.",alert.getId(),AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityType(), alert.getParentEntityID(), alert.getContactType(), alert.getContactID()),AuditUtil.formatMasked(masked));}
			
			// viewAlert skips the queue, block-date and limit attributes that editAlertInSession
			// adds for servicing.
			return viewAlert(alert, "viewAlert", mapping, req);
		}
	}

	/**
	 * This method allows an Analyst to save the disposition of the currently
	 * focused Alert in session.
	 * 
	 * @param mapping - Action mapping
	 * @param form - ActionForm populated with disposition details
	 * @param req
	 * @param res
	 * @return Action Forward - if Alert does not exists or system error occured, forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	@Audit(action="SERVICE")
    @CSRFProtect
	public ActionForward wrapupInbound(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		audit.debug("Servicing inbound alert ...");
		
		HttpSession session=req.getSession(false);

		// No alert in session, for example after it was dropped as invalid, is reported as a
		// locking error on the main menu.
		Alert alert = fetchAlert(session, (String) "currentAlert");
		if (alert == null) {
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
			req.setAttribute("lockingError", Boolean.TRUE);
			return mapping.findForward("analystMainMenu");
		}
		if (DEBUG)
			log.debug("Saving inbound alert:" + alert.getId());

		try {
			// The form must be an AlertForm; its locale is set before saveCallAction copies it
			// into the Action.
			AlertForm aForm = (AlertForm) form;
			aForm.setLocale(req.getLocale());
			// INB records this as an inbound service; saveCallAction also rejects a form whose
			// alert id or version differs from the session alert.
			saveCallAction(alert, aForm, getGroupCode(session), "INB");
			if (audit.isWarnEnabled()) {audit.warn("Serviced alert {} {}.",alert.getId(),AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));}	
			// Removal happens only after a successful save, which also frees a checkout slot.
			removeAlert(session);
			ActionRedirect redirect = new ActionRedirect(mapping
					.findForward("analystMainMenu"));
			

			return redirect;
		} catch (OptimisticLockException ol) {
			audit.error("Servicing alert {} failed unexpectedly.",alert.getId());
			if (DEBUG)
				log.debug("Optimistic lock:" + ol.getMessage());
			removeAlert(session);
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", ol.getLocalizedMessage(req
					.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			return editAlertInSession(alert, "inboundAlert", mapping, req);
		} catch (ServiceException se) {
			audit.error("Servicing alert {} failed unexpectedly.",alert.getId());
			if (DEBUG)
				log.debug("Save failure:" + se.getMessage());
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", se.getLocalizedMessage(req
					.getLocale()));
			return editAlertInSession(alert, "inboundAlert", mapping, req);
		}
	}
	
	/**
	 * Same as above, except for the outbound alerts.
	 * 
	 * @param mapping - Action mapping
	 * @param form - ActionForm populated with disposition details
	 * @param req
	 * @param res
	 * @return Action Forward - if Alert does not exists or system error occured, forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	@Audit(action="SERVICE")
    @CSRFProtect
	public ActionForward wrapupOutbound(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		audit.debug("Servicing outbound alert ...");
		
		HttpSession session=req.getSession(false);

		Alert alert = fetchAlert(session, (String) "currentAlert");
		if (alert == null) {
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
			req.setAttribute("lockingError", Boolean.TRUE);
			return mapping.findForward("analystMainMenu");
		}
		if (DEBUG)
			log.debug("Saving outbound alert:" + alert.getId());

		AlertForm aForm = (AlertForm) form;
		// Read before the save so the choice of next page does not depend on anything the save
		// changes on the form.
		boolean isLastCall = aForm.isLastCall();
		try {
			aForm.setLocale(req.getLocale());
			saveCallAction(alert, aForm, getGroupCode(session), "OUT");
			if (audit.isWarnEnabled()) {audit.warn("Serviced alert {} {}.",alert.getId(),AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));}	
			removeAlert(session);
			ActionForward response = null;
			// Last call returns to the main menu by redirect; otherwise control goes by plain
			// forward, in this same request, to the mapping named outbound.
			if(isLastCall){
				response = new ActionRedirect(mapping.findForward("analystMainMenu"));
			}else{
				response = mapping.findForward("outbound");
			}
			return response;
		} catch (OptimisticLockException ol) {
			audit.error("Servicing alert {} failed unexpectedly.",alert.getId());
			if (DEBUG)
				log.debug("Optimistic lock:" + ol.getMessage());
			removeAlert(session);
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", ol.getLocalizedMessage(req
					.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			return editAlertInSession(alert, "outboundAlert", mapping, req);
		} catch (ServiceException se) {
			audit.error("Servicing alert {} failed unexpectedly.",alert.getId());
			if (DEBUG)
				log.debug("Save failure:" + se.getMessage());
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", se.getLocalizedMessage(req
					.getLocale()));
			return editAlertInSession(alert, "outboundAlert", mapping, req);
		}
	}
	
	/**
	 * This method allows an Analyst to pause a specified Alert on the screen.
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - if Alert does not exist or system error occurs, forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occurred.
	 */
	@Audit(action="SERVICE")
    @CSRFProtect
	public ActionForward pause(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		
		audit.debug("Pausing alert {} ...",req.getParameter("alert"));
	
		HttpSession session=req.getSession(false);
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			// Unlike the other handlers, a non-numeric id is swallowed here and ends at the null
			// check below as a NavigationException.
			try {
				alertId = new Long(req.getParameter("alert"));
			} catch (NumberFormatException n) {
			}
		}
		if (alertId == null) {
			log.error("Alert ID missing while trying to pause alert.");
			throw new NavigationException();
		}

		if (DEBUG)
			log.debug("Analyst Pause on alert:" + alertId);

		Alert alert = fetchAlert(session, (String) "currentAlert");
		// Pausing is allowed only on the alert currently focused in this session.
		if (alert == null || alert.getId() != alertId.longValue()) {
			audit.error("Pausing alert {} failed, alert not checked out.",alertId);
			log.error("Trying to pause alert when no alert is checked out.");
			throw new NavigationException();
		}
		
		try { 
			// Uses the session alert's version for the optimistic-lock check; only a lock conflict
			// is handled here, other exceptions propagate.
			_auditService.pauseAlert(alertId, alert.getVersion());
			
			audit.warn("Paused alert {}.",alert.getId());
			
			// The pause mapping is reached by redirect with the alert id as its parameter.
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("pause"));
			redirect.addParameter("alert", alertId);
			return redirect;			
		} catch (OptimisticLockException ol) {
			audit.error("Pausing alert {} failed unexpectedly.",alert.getId());
			if (DEBUG)
				log.debug("Optimistic Lock:" + ol.getMessage());
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.pause.notPaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", ol
					.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			return mapping.findForward("analystMainMenu");
		} 
		
	}



	/**
	 * This method allows an Analyst to unpause a specified Alert on the screen.
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - if Alert does not exist or system error occurs, forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occurred.
	 */
	@Audit(action="SERVICE")
    @CSRFProtect
	public ActionForward unpause(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		audit.debug("Unpausing alert {} ...",req.getParameter("alert"));
	
		HttpSession session=req.getSession(false);
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
			log.error("Alert ID missing while trying to unpause alert.");
			throw new NavigationException();
		}
		if (DEBUG)
			log.debug("Analyst Un-Pause on alert:" + alertId);
		
		Alert alert = fetchAlert(session, (String) "currentAlert");
		if (alert == null || alert.getId() != alertId.longValue()) {
			audit.error("Unpausing alert {} failed, alert not checked out.",alertId);
			log.error("Trying to unpause alert when no alert is checked out.");
			throw new NavigationException();
		}
		
		try { 
			
			// The service returns the alert's new version; storing it keeps later version checks,
			// such as the one in saveCallAction, consistent with the database.
			int newVersion = _auditService.unpauseAlert(alertId, alert.getVersion());
			alert.setVersion(newVersion);
			
			audit.warn("Unpaused alert {}.",alert.getId());
			
			// After unpausing the analyst goes back to the normal alert view.
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
			redirect.addParameter("alert", alert.getId());
			return redirect;			
		} catch (OptimisticLockException ol) {
			audit.error("Unpausing alert {} failed unexpectedly.",alert.getId());
			if (DEBUG)
				log.debug("Optimistic Lock:" + ol.getMessage());
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.unpause.notUnpaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", ol
					.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			return mapping.findForward("analystMainMenu");
		} 
		
	}


	/**
	 * This method allows an Analyst to view the call scripts
	 * associated to the strategy of the selected Alert.
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - forward to call script display screen.
	 * @throws ApplicationException  - Thrown when a handleable application exception occurred.
	 */	
	
	public ActionForward viewCallScripts(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		HttpSession session=req.getSession(false);

		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
			log.error("Alert ID missing when trying to view call scripts.");
			throw new NavigationException();
		}
		if (DEBUG)
			log.debug("View call scripts for alert:" + alertId);

		Alert alert = fetchAlert(session, (String) "currentAlert");
		// Call scripts come from the session alert only; any other id is a navigation error.
		if (alert != null && alert.getId() == alertId.longValue()) {
			req.setAttribute("alertCallScripts",
					alert.getCallScripts());
			req.setAttribute("defaultCallScript",
					alert.getStrategyDefaultCallScript());
			return mapping.findForward("viewCallScripts");
		} else {
			log.error("Alert is not in session when trying to view call scripts.");
			throw new NavigationException();
		}

	}

	/**
	 * This method allows an Analyst to view the alert time zone map.  This is used
	 * to determine what hour of day to contact a customer.
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - forward to call time zone map display screen.
	 * @throws ApplicationException  - Thrown when a handleable application exception occurred.
	 */	
	
	public ActionForward viewMaps(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		
		// A configured map URL takes over the response; returning null tells Struts the response
		// is already complete.
		String defaultMap = _configService.getSystemPropertyValue("analyst.defaultTimeZoneMap");
		if(defaultMap != null && defaultMap.length() > 0){
			try {
				res.sendRedirect(defaultMap);
				return null;
			} catch (IOException e) {
				// If the redirect fails the code falls through to the built-in map page.
				e.printStackTrace();
		}
		}
		// serverTime is the server's current time in milliseconds for the map page.
		req.setAttribute("defaultMap","analyst/usZones.jsp");
		req.setAttribute("serverTime",new Long(System.currentTimeMillis()));
		return mapping.findForward("viewMaps");
	}

	
	/**
	 * This method allows an analyst to create a manual alert.
	 * <br>1) Retrieve data from session cache
	 * <br>2) Check checkout count against the max allowed checkouts
	 * <br>3) Execute alert service to create manual alert
	 * <br>4) Remove the work item from session
	 * <br>5) Update the current alert in-session with the manual alert
	 * <br>6) Update the checkout count with an additional alert
	 * <br>7) Forward request back onto the analyst screen 
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - if Manual Alert failed creation, forward to Analyst main page.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	
	@Audit(action="CREATE")
    @CSRFProtect
	public ActionForward createManual(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		audit.debug("Creating a manual alert ...");
		
		try {
			// The entity fields come from a session cache keyed by the dataKey parameter rather
			// than from request parameters.
			Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));  
			// EntityType.valueOf throws on a missing or unknown name; that lands in the generic
			// catch below and becomes a NavigationException.
			EntityType alertType  = EntityType.valueOf((String)entityData.get("entityType"));
			return createManual(alertType, mapping, req, entityData);
		} catch (ServiceException se) {
			audit.error("Create manual alert failed unexpectedly.");
			if (DEBUG)
				log.debug("Failure to create alert:" + se.getMessage());
			req.setAttribute("confirmationMessage",
			"fcm.alert.action.createManualFailed.txt");
			req.setAttribute("errorMessage", se.getLocalizedMessage(req.getLocales()));
			return mapping.findForward("analystMainMenu");
		}catch (Exception e) {
			log.error(e);
			audit.error("Create manual alert failed unexpectedly.");
			throw new NavigationException();
		}
		
	}
	
	
	private ActionForward createManual(EntityType alertType, ActionMapping mapping, HttpServletRequest req, Map<String,String> entityData) throws ApplicationException {

		HttpSession session=req.getSession(false);

		// Creating a manual alert may check it out to the analyst, so the same checkout limit
		// applies.
		if (!isCheckoutAvailable(session)){
			audit.error("Creating manual alert failed, reached maximum checkout alerts.");
			log.error("Creating manual alert failed, reached maximum checkout alerts.");
			throw new NavigationException();
		}

		// parentEntityType and contactType must also be valid names, or valueOf throws before the
		// key-data check.
		String alertValue = entityData.get("entityID");
		String parentEntityID = entityData.get("parentEntityID");
		EntityType parentEntityType  = EntityType.valueOf((String)entityData.get("parentEntityType"));
		String contactID = (String)entityData.get("contactID");
		EntityType contactType  = EntityType.valueOf((String)entityData.get("contactType"));

		String orgName = (String)entityData.get("orgNodeName");
		String queueID = req.getParameter("queueID");

		// Entity ID and org name must contain non-space text and a queue ID must be present; the
		// queue ID is parsed with Long.parseLong below.
		if (StringUtil.isEmptyIgnoreSpace(alertValue) || 
				StringUtil.isEmptyIgnoreSpace(orgName) ||
				queueID == null ){
			audit.error("Creating manual alert failed, missing out key data.");
			log.error("Creating manual alert failed, missing out key data: alert value, multi-org, or queue ID.");
			throw new NavigationException();
		}

		if (DEBUG){
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size before creating manual Alert:"+s);
		}
		Alert newAlert = _alertService.createManualAlert(alertType, alertValue, parentEntityID, parentEntityType,contactID, contactType, orgName, getGroupCode(session), Long.parseLong(queueID));

		if (DEBUG)				
			log.debug("Alert created:  " + newAlert.getId());
		
		// Drops the matching work-list entry; matching is decided by WorkListItem.equals against a
		// probe carrying only entity ID and type.
		@SuppressWarnings("unchecked")
		List<WorkListItem> workList = (List<WorkListItem>) session.getAttribute("workList");
		if (!ListUtil.isEmpty(workList)) {
			WorkListItem temp = new WorkListItem();
			temp.setEntityID(alertValue);
			temp.setEntityType(alertType.toString());
			workList.remove(temp);
		}
		// Only an alert checked out to the current user is stored and counted in session;
		// otherwise the view shows it read-only.
		if(newAlert.getCheckoutUser() != null && 
				newAlert.getCheckoutUser().trim().equals(_authorizationManager.getUsername())){
			storeAlert(session,"inboundAlert",newAlert);
		}
		if (DEBUG){
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size after Manual Alert="+s);
			log.debug("Displaying Alert:  " + newAlert.getId());
		}
		
		if (audit.isWarnEnabled()) {audit.warn("Created manual alert {} on {}.",newAlert.getId(),AuditUtil.formatEntity(newAlert.getAlertType(), newAlert.getEntityID()));}
		
		// Redirect to view, which shows the stored alert or fetches it when it was not stored.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
		redirect.addParameter("alert", newAlert.getId());
		return redirect;
	}

	/**
	 * This method allows an analyst to create a manual alert given a specified txn id and txn type.  
	 * <br>1) Check that the source alert in session matches the requested alert id and version
	 * <br>2) Execute alert service to create the alert from the transaction
	 * <br>3) Forward request onto the alert creation status screen
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - forward to the alert creation status screen.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	
	@Audit(action="CREATE")
    @CSRFProtect
	public ActionForward createAlertFromTransaction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		audit.debug("Creating a manual alert from transaction {} ...",req.getParameter("txnID"));
		
		// Stays null on success; the status page reads it as errMsg.
		String creationFailureReason = null;
		try {
		
			HttpSession session=req.getSession(false);
			// The checks below throw, but any exception inside this try, including these, ends in
			// the generic failure message at the bottom.
			if (session == null){
				throw new NavigationException();
			}
			
			String txnAcronym = req.getParameter("txnAcronym");
			String txnID = req.getParameter("txnID");
			String alertType = req.getParameter("alertType");


			if (txnAcronym == null || txnID == null || alertType == null){
				throw new NavigationException();
			}
	
			
			Long alertID = null;
			Integer alertVersion = null;
			try {
				// Missing or non-numeric source id or version fails here.
				alertID = Long.valueOf(req.getParameter("sourceAlertID"));
				alertVersion = Integer.valueOf(req.getParameter("sourceAlertVersion"));
			} catch (Exception e) {
				e.printStackTrace();
				throw new NavigationException();
			}			
			
			Alert sourceAlert = fetchAlert(session, (String) "currentAlert");
			// The request must name the session's focused alert at its current version, so a stale
			// page cannot create alerts from another alert's transactions.
			if (sourceAlert == null || sourceAlert.getId() != alertID.longValue() || sourceAlert.getVersion() != alertVersion.intValue()) {
				throw new ApplicationException(new ResourceEntry("fcm.alert.createAlertOnTransactionError2.txt"));
			}
			
			// txnID must be numeric and alertType a valid EntityType name; failures fall to the
			// catch below.
			Alert newAlert = _alertService.createAlertFromTransaction(Long.valueOf(txnID), txnAcronym, EntityType.valueOf(alertType), sourceAlert);

			req.setAttribute("newAlert", newAlert);
			if (audit.isWarnEnabled()) {audit.warn("Created manual alert {} on {}.",newAlert.getId(), AuditUtil.formatEntity(newAlert.getAlertType(), newAlert.getEntityID()));}	
			
		} catch (Exception e) {
			audit.error("Creating manual alert from transaction {} failed unexpectedly.",req.getParameter("txnID"));
			e.printStackTrace();
			creationFailureReason = ResourceBundleUtil.getString("fcm.alert.createAlertOnTransactionError.txt", req.getLocales());
		} 		
		
		// Always forwards to the status page; errMsg is null on success and the localized message
		// on any failure.
		req.setAttribute("errMsg", creationFailureReason);
		return mapping.findForward("alertCreationStatus");
		
	}
	
	
	
	/**
	 * This method allows an analyst to refresh the customer card (entity)
	 * <br>1) Entity reload flag set on the alert in session
	 * <br>2) Forward request back onto the analyst screen
	 * 
	 * @param mapping - Action mapping
	 * @param form - null
	 * @param req
	 * @param res
	 * @return Action Forward - redirect to the alert view.
	 * @throws ApplicationException  - Thrown when a handleable application exception occured.
	 */
	@Audit(action="VIEW")
	public ActionForward reloadEntity(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		audit.debug("Retrieving entity of alert {} ...",req.getParameter("alert"));
		
		HttpSession session=req.getSession(false);

		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
			log.error("Alert ID missing when trying to relaod card.");
			throw new NavigationException();
		}
		if (DEBUG)
			log.debug("Reloadng card for alert:" + alertId);

		Alert alert = fetchAlert(session, (String) "currentAlert");
		// Reload only works on the session alert; the flag makes the next entity read fetch fresh
		// data.
		if (alert != null && alert.getId() == alertId.longValue()) {
			alert.setReloadEntity();
			if (audit.isInfoEnabled()) {audit.info("Reloaded alert {} {} {}.",alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityType(), alert.getParentEntityID(), alert.getContactType(), alert.getContactID()),AuditUtil.formatMasked(req.getAttribute("mask")) );}
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
			redirect.addParameter("alert", alert.getId());
			// The mask parameter is passed through so the reloaded view keeps the same masking
			// choice.
			redirect.addParameter("mask", req.getParameter("mask"));
			return redirect;			
		} else {
			audit.error("Reloading alert failed unexpectedly.");
			log.error("Trying to relaod card for alert but no matching found in session.");
			throw new NavigationException();
		}
		
	}
	
	
	/**
	 * Shared tail of the checkout paths: drops the alert from the work list by alert id, makes it
	 * the session's focused alert and redirects, so view then finds it in session.
	 */
	private ActionForward editAlert(Alert alert, String displayType,
			ActionMapping mapping, HttpServletRequest req)
			throws ApplicationException {
		HttpSession session=req.getSession(false);
		
		@SuppressWarnings("unchecked")
		List<WorkListItem> workList = (List<WorkListItem>) session.getAttribute("workList");
		if (!ListUtil.isEmpty(workList)) {
			WorkListItem temp = new WorkListItem();
			temp.setAlertId(new Long(alert.getId()));
			workList.remove(temp);
		}

		if (DEBUG){
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size before fetching the Alert:"+s);
		}
		// Storing also adds the alert id to the checkout set that the limit checks count.
		storeAlert(session, displayType, alert);
		if (DEBUG){
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size after fetching the Alert="+s);
		}
		
		// Redirect rather than forward, so a browser refresh repeats the view and not the
		// checkout.
		ActionRedirect redirect = new ActionRedirect(mapping
				.findForward("view"));
		redirect.addParameter("alert", alert.getId());
		return redirect;
	}

	/**
	 * Servicing page setup: adds routing queues, fraud types, text proofs, block-until dates and
	 * configured limits, then hands off to viewAlert.
	 */
	private ActionForward editAlertInSession(Alert alert, String displayType, 
			ActionMapping mapping, HttpServletRequest req)
			throws ApplicationException {
		if (DEBUG)
			log.debug("Displaying Alert for statusing:  " + alert.getId());
		req
				.setAttribute(ROUTING_QUEUES, _queueService
						.getRoutingQueues());
		req.setAttribute(FRAUD_TYPES, _queueService
				.getFraudTypeList());

		 // Text proofs are always loaded in the application's default locale, not the request's.
		 req.setAttribute(TEXT_PROOFS, _alertService.getTextProofs(AppConstants.DEFAULT_LOCALE));

		// Alert block days into populate attribute
		Integer days = alert.getQueue().getSystemBlockDays();
		// A block-until date is offered only when the queue defines block days. The GMT zone has
		// no offset, so for 7 days the date is now plus 604,800,000 ms.
		if (days != null) {
			Date dateUntil = new Date(
					System.currentTimeMillis() - //Convert the now date to GMT.
					TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) 
					+ days.intValue() * 24 * 60 * 60 * 1000L);
			req.setAttribute("systemBlockDate", dateUntil);
		}

		// Same calculation for the transaction block, from the queue's transaction block days.
		days = alert.getQueue().getTransactionBlockDays();
		if (days != null) {
			Date dateUntil = new Date(
					System.currentTimeMillis() - //Convert the now date to GMT.
					TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) 
					+ days.intValue() * 24 * 60 * 60 * 1000L);
			req.setAttribute("transactionBlockDate", dateUntil);
		}

		// Defaults apply when the properties are unset: 0 reschedule days and 365 for both block
		// limits.
		req.setAttribute("rescheduleCalendarDays", _configService
                .getSystemPropertyValue("analyst.alert.rescheduleCalendarDays", "0"));
		
		req.setAttribute("maxSystemBlockDays", _configService.getSystemPropertyValue(
				"analyst.alert.maxSystemBlockDays", "365"));
		req.setAttribute("maxTransactionBlockDays", _configService.getSystemPropertyValue(
				"analyst.alert.maxTransactionBlockDays", "365"));
		
		return viewAlert(alert, displayType, mapping, req);

	}

	/**
	 * Common rendering step: resolves the entity, prepares manual-alert options for closed alerts,
	 * and sets the attributes the alert page needs.
	 */
	private ActionForward viewAlert(Alert alert, String displayType,
			ActionMapping mapping, HttpServletRequest req)
			throws ApplicationException {
		long st = System.currentTimeMillis();
		Entity entity;
		try {
			// If the analyst may not see the entity, a placeholder built from the alert's ids is
			// shown with an access-denied message and stored on the alert for later reads.
			entity = alert.getEntity();
		} catch (AuthorizationException ex) {
			req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
			req.setAttribute("errorMessage", ex.getLocalizedMessage(req.getLocales()));
			entity = EntityLoaderUtil.getEmptyEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityID(), 
					alert.getParentEntityType(), alert.getContactID(), alert.getContactType(), alert);
			alert.setEntity(entity);
		}
		long ed = System.currentTimeMillis();
		log.debug("*** Entity retrieval time:  "+(ed-st)+"ms");

		// A closed alert gets manual-alert options whose queue list starts with the alert's own
		// queue. Example: inbound queues [A, B] and current queue Q give [Q, A, B].
		if("CLOSED".equals(alert.getAlertStatus().trim())) {
			
			List<Map<String,Object>> inboundQueueList = _queueService.getInboundQueues();
			Map<String,Object> currentQueue = new HashMap<>();
			currentQueue.put("id", alert.getQueue().getId());
			currentQueue.put("name", alert.getQueue().getName());
			if (ListUtil.isEmpty(inboundQueueList))
				inboundQueueList = new ArrayList<>();
			inboundQueueList.add(0, currentQueue);

			ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
		}
		
		// Alert type into populate attribute
		req.setAttribute("displayEntity", entity);
		req.setAttribute("displayType", displayType);
		req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil
				.isEnabled());
		req.setAttribute("enableCreateAlertOnTrans", _configService
				.getSystemPropertyValueAsBoolean("analyst.alert.enableCreateAlertOnTrans", Boolean.valueOf(false)));

		LocalizedCalendarUtil.configureRequest(req);
		
		// Sets showWarning from the entity's block codes and its queue's high-risk codes.
		evalIfHighRisk(req, entity);
		
		addAlertActivityToRequest(alert, req);
		
		req.setAttribute("userAlertTypes", _authorizationManager.getAlertTypes());
		
		// keep track of alert having relevant related info to show
		HttpSession session = req.getSession(false);
		// Related-entity data is copied into a new map for the request, and the cache is then
		// cleared whether or not the key matched, so the data shows on this rendering only.
		Map<String,String>sensitiveData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("relatedDataKey"), session);
		if(sensitiveData != null){
			// copy the cached map into the request
			Map<String, String> relatedEntity = new HashMap<>();
			relatedEntity.putAll(sensitiveData);
			req.setAttribute("relatedEntityObj", relatedEntity);
		}	
		// clear out the cached map
		SensitiveDataRequestCache.clearSensitiveData(session);
		
		// keep track of ID of related alert to _this_ alert
		String relatedToAlertID = req.getParameter("relatedToAlert");
		// NumberUtils.toLong gives 0 for a missing or non-numeric value, so the attribute is set
		// unless the parameter names this same alert; without the parameter it is set to null.
		if(alert.getId() != NumberUtils.toLong(relatedToAlertID)){
			req.setAttribute("relatedToAlertID", relatedToAlertID);
		}
		
		return mapping.findForward("success");

	}

	/**
	 * Groups the alert's activity into runs of consecutive entries in the same queue, starting
	 * from the alert's current queue. Each entry marks whether its queue differs from the previous
	 * one, and the first entry of each such run gets the run length. Example: current queue Q with
	 * activity queues Q, Q, R, R, R gives no head for the leading Q run and a count of 3 on the
	 * first R.
	 */
	@SuppressWarnings("unchecked")
	private void addAlertActivityToRequest(Alert alert, HttpServletRequest req) {
		String reqAttrKey = "alertActivityHolderList";
		String activityKey = "activity";
		String activityCountKey = "queueActivityCount";
		String queueChangedKey = "lastActivityForQueue";
		List<DataTransferMap<String,Object>> activityList = alert.getAlertActivity();
		if (activityList != null) {
			long currentQueueID = alert.getQueue().getId();
			int activityCount = 0;
			long queueID;
			Map<String, Object> lastActivityForQueue = null;
			List<Map<String,Object>> modifiedActivityList = new ArrayList<Map<String,Object>>(activityList.size());
			for (DataTransferMap<String,Object> activity : activityList) {
				Map<String,Object> modifiedActivity = new HashMap<String,Object>();
				queueID = activity.getLongValue("queueID");
				modifiedActivity.put(activityKey, activity);
				// A queue change closes the previous run, storing count + 1 on its head entry
				// because the head itself was not counted.
				if (currentQueueID != queueID) {
					if (lastActivityForQueue != null) {
						lastActivityForQueue.put(activityCountKey, activityCount + 1);
					}
					activityCount = 0;
					lastActivityForQueue = modifiedActivity;
					modifiedActivity.put(queueChangedKey, true);
				}
				else {
					modifiedActivity.put(queueChangedKey, false);
					activityCount++;
				}
				modifiedActivityList.add(modifiedActivity);
				currentQueueID = queueID;
			}
			// Closes the final run after the loop; if every entry is in the current queue, no
			// entry gets a count.
			if (lastActivityForQueue != null) {
				lastActivityForQueue.put(activityCountKey, activityCount + 1);
			}
			req.setAttribute(reqAttrKey, modifiedActivityList);
		}
	}
	
	/**
	 * Falls back to inboundAlert when no display type is stored.
	 */
	private String getDisplayType(HttpSession session) {
		String displayType = (String) session.getAttribute("displayType");
		if (displayType == null) {
			displayType = "inboundAlert";
		}
		return displayType;
	}

	@SuppressWarnings("unchecked")
	private void storeAlert(HttpSession session, String displayType, Alert alert) {
		// Inbound work clears the remembered strategy, so the next outbound request neither reuses
		// it nor reports a strategy change.
		if("inboundAlert".equals(displayType)){
			session.removeAttribute("strategySession");
		}
		session.setAttribute("displayType", displayType);
		session.setAttribute("currentAlert", alert);		
		Set<Long> alertIDSet = (Set<Long>)session.getAttribute("checkoutAlertIDSet");
		alertIDSet.add(alert.getId());
	}

	@SuppressWarnings("unchecked")
	private void removeAlert(HttpSession session) {
		session.removeAttribute("displayType");		
		// The alert is read before its attribute is removed so its id can be dropped from the
		// checkout set; there must be a current alert in session.
		Alert alert = (Alert)session.getAttribute("currentAlert");
		session.removeAttribute("currentAlert");		
		Set<Long> alertIDSet = (Set<Long>)session.getAttribute("checkoutAlertIDSet");
		alertIDSet.remove(alert.getId());
	}

		
	private Alert fetchAlert(HttpSession session, String name) {
		Object alertObj = session.getAttribute(name);
		if (alertObj == null) return null;
		Alert alert = (Alert) alertObj;
		// version -16616 marks an alert left invalid by session marshalling
		if (alert.getVersion() == -16616) {
			log.error("Session alert:" + alert.getId()
					+ " is in invalid state. Most Likely it is optimistic lock during session marshalling.");
			// Dropping it through removeAlert also frees its checkout slot, and callers then see
			// no current alert.
			removeAlert(session);
			return null;
		}
		return alert;
	}

	
	/**
	 * Copies the fields from the form into an Action and applies it to the Alert.
	 * 
	 * @param alert
	 * @param form
	 * @throws ApplicationException
	 */
	private void saveCallAction(Alert alert, AlertForm form, String groupCode,
			String serviceMethod) throws ApplicationException {
		// check the alert and form match!
		if (alert.getId() != form.getAlertID()
				|| alert.getVersion() != form.getAlertVersion()) {
			throw new NavigationException();
		}
		if (DEBUG) {
			log.debug("Saving Alert: User supplied into form:"
					+ form.toString());
		}
		Action action = new Action();
		try {
			BeanUtils.copyProperties(action, form);
		} catch (Exception e) {
			log.error("Error fetching alert action from form:"+e.getMessage());
			e.printStackTrace();
			throw new NavigationException();
		} 
		if (DEBUG) {
			log.debug("Saving Alert: Action before business logic:"
					+ action.toString());
		}
		// Set after the copy so form values cannot override the group code or service method.
		action.setUserGroupCode(groupCode);
		action.setServiceMethod(serviceMethod);
		
		// Version conflicts and service errors raised here propagate to the wrap-up handlers,
		// which choose the page to show.
		alert.doAction(action, form.getConfirmedFraudTransactionsMap(), form.getNonFraudTransactionsMap());
		
		if (DEBUG) {
			log.debug("Saving Alert: Action after Business logic(saved):"
					+ action.toString());
		}
		
		
	}
	
	/**
	 * The user's group code is fetched from the group service once and then cached in session.
	 */
	private String getGroupCode(HttpSession session) throws ServiceException{
		String groupCode = (String)session.getAttribute("userGroupCode");
		if(groupCode == null){
			groupCode = _groupService.getUserGroupCode();
			session.setAttribute("userGroupCode",groupCode);
		}
		return groupCode;
	}
	
	/**
	 * Checks to see if the system settings allow a checkout operation to be performed
	 * from the current checkout count.
	 * Max number of Alerts:  0 - no max / no limit
	 * @param cAlertsNum
	 * @return - TRUE if permitted to checkout, otherwise false
	 * @throws ApplicationException
	 */
	private boolean isCheckoutAvailable(int cAlertsNum)
			throws ApplicationException {
		Integer maxAlerts = _configService.getSystemPropertyValueAsInteger(
				"analyst.maxNumberOfAlerts",Integer.valueOf(3));
		// Zero means no limit; otherwise the count must stay below the maximum, 3 when unset.
		// Example: with 3, two checked-out alerts allow a checkout and three do not.
		return (maxAlerts.intValue() == 0 || (maxAlerts.intValue() > cAlertsNum));
	}

	private boolean isCheckoutAvailable(HttpSession session) throws ApplicationException {
		Set<?> alertIDSet = (Set<?>)session.getAttribute("checkoutAlertIDSet");
		// No checkout set in session means no checkout is allowed.
		return (alertIDSet != null && isCheckoutAvailable(alertIDSet.size()));
	}

	private int getCheckoutAlertCount(HttpSession session) throws ApplicationException {
		Set<?> alertIDSet = (Set<?>)session.getAttribute("checkoutAlertIDSet");
		// A missing set counts as zero, so outbound servicing is allowed.
		return ((alertIDSet == null) ? 0 : alertIDSet.size());
	}
	
	
	
	/***
	 * Determines and flags cards with block codes that are also on the
	 * "high-risk block codes" of the alert's queue for the block group.
	 * @param req
	 * @param entity
	 * @throws ServiceException
	 */
	private void evalIfHighRisk(HttpServletRequest req, Entity entity) throws ServiceException {
		Boolean showWarning = false;
		// The block codes are read up front; when the entity has no block group code the warning
		// stays false.
		String groupCode = entity.getBlockGroupCode();
		String primaryBlock = entity.getSystemBlock1().getCode();
		String secondaryBlock = entity.getSystemBlock2().getCode();
		String transactionBlock = entity.getTransactionBlock().getCode();
		if (groupCode != null){
			// Look up the queue's block codes for the group
			Long queueId=entity.getCurrentAlert().getQueue().getId();
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> blockCodes = _queueService.getQueueBlockCodesForGroup(queueId, groupCode);
			for (int i = 0; i < blockCodes.size(); i++) {
				@SuppressWarnings("unchecked")
				Set<String> blockCode = (Set<String>)blockCodes.get(i).get("blockCode");
				String blockType = (String)blockCodes.get(i).get("blockType");
				// System-block rows match either system block code and stop the scan;
				// transaction-block rows match the transaction block code.
				if ("S".equals(blockType)) { //System block
					if (blockCode.contains(primaryBlock) ||
							blockCode.contains(secondaryBlock)) {
						showWarning = true;
						break;
					}
				}
				else if ("T".equals(blockType)) { // Transaction block
					if (blockCode.contains(transactionBlock)) {
						showWarning = true;
					}
				}
			}
		}
		req.setAttribute("showWarning", showWarning);
	}


}
