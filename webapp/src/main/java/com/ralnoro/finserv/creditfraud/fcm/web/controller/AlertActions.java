/*
 * Spring MVC controller for an analyst's work on fraud alerts: checking alerts out, fetching the
 * next outbound alert, viewing and saving them, pausing, creating manual alerts, marking
 * transactions, updating analyst lists and reading memos. Per-user state lives in an
 * AlertCheckoutManager stored in the HTTP session under "checkoutManager", which
 * getAlertCheckoutManager creates on first use. It tracks checked-out alerts, the current alert
 * and the service mode. Entry handlers (checkout, outbound, modify) get an alert from
 * AlertService, and editAlert stores it and redirects to /viewAlert.action. That handler renders
 * an editable screen through editAlertInSession or a read-only one through displayAlert. Wrapup
 * saves through saveCallAction, then forwards or redirects to the next screen.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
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
import com.ralnoro.finserv.creditfraud.fcm.domain.AnalystList;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.NoMoreAlertsException;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionMarkingParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.AnalystListUpdateStatus;
import com.ralnoro.finserv.creditfraud.fcm.util.DebugUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.RealTimeFetchUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.AlertCheckoutManager;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.StrategySession;
import com.ralnoro.finserv.creditfraud.fcm.web.WorkListItem;
import com.ralnoro.finserv.creditfraud.fcm.web.model.AlertServiceInput;
import com.ralnoro.finserv.creditfraud.fcm.web.util.AlertInfoPanelDisplayEnum;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.ManualAlertUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * This is the Controller for all actions that deal with the servicing
 * of alerts.  These actions may send the analyst to alert servicing
 * screens or return the analyst to the Work List.
 */

@Controller
public class AlertActions {
	
	/**
	 * Audit trail kept in its own logger category, apart from the class logger. Debug records each
	 * attempt, warn records a completed action with the alert and its entity, and error records a
	 * failed one.
	 */
	private final static Logger audit = LogManager.getLogger("Audit.Analyst.AlertActions");
	
	/**
	 * Request attribute names that editAlertInSession fills with the lists the editable alert
	 * screen offers.
	 */
	private static final String ROUTING_QUEUES = "routingQueues";
	private static final String FRAUD_TYPES = "fraudTypes";
	private static final String TEXT_PROOFS = "textProofs";
	
	/**
	 * Diagnostic logger. Most debug messages are built only after an isDebugEnabled check, which
	 * avoids the string concatenation when debug logging is off.
	 */
	private final static Logger log = LogManager.getLogger(AlertActions.class);
	
	/**
	 * Services are looked up by bean name from the AppRegistry in the constructor, not injected.
	 * The controller instance, and so these references, serve every request.
	 */
	private AppRegistry _appRegistry;
	private AlertService _alertService;
	private GroupService _groupService;
	private QueueService _queueService;
	private AnalystAuditTrailService _auditService;
	private AuthorizationManager _authorizationManager;
	private ConfigurationService _configService;
	private TransactionService _transactionService;
	private LookupListService _lookupListService;
	/**
	 * Resolves message keys to localized text for errorMessage attributes. It is set as a field
	 * initializer, so it runs before the constructor body.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	
	/**
	 * Each lookup casts the named bean to its service interface. A bean registered under that name
	 * with another type fails here with a ClassCastException when the controller is built.
	 */
	public AlertActions() {
		_appRegistry = AppRegistryFactory.getAppRegistry(); 
		_alertService = (AlertService)_appRegistry.getBean("alertService");
		_groupService = (GroupService)_appRegistry.getBean("groupService");
		_configService = (ConfigurationService)_appRegistry.getBean("configurationService");
		_queueService = (QueueService)_appRegistry.getBean("queueService");
		_auditService = (AnalystAuditTrailService)_appRegistry.getBean("analystAuditTrailService");
		_authorizationManager = (AuthorizationManager)_appRegistry.getBean("authorizationManager");
		_transactionService = (TransactionService)_appRegistry.getBean("transactionService");
		_lookupListService = (LookupListService)_appRegistry.getBean("lookupListService");
	}
	
	/**
	 * Attempts to check out an alert.  The alert being checkout out is
	 * specified in the id field.
	 * @throws ApplicationException 
	 */
	@Audit(action = "CHECKOUT")
	@RequestMapping(value="/checkoutAlert.action", method = RequestMethod.POST)
	@CSRFProtect
	public ModelAndView checkout(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		// getSession(false) creates no session. This handler, like most here, expects the session
		// to exist already.
		HttpSession session = req.getSession(false);
		
		audit.debug("Checking out alert {} ...", req.getParameter("alert"));
		
		// Long.valueOf throws NumberFormatException for a non-numeric "alert" parameter, and that
		// exception leaves the handler. Only a missing parameter reaches the NavigationException
		// below.
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = Long.valueOf(req.getParameter("alert"));
		}
		
		if (alertId == null) {
			log.error("Alert ID missing or not valid when trying to checkout alert.");
			throw new NavigationException();
		}
		
		// check for remaining # of checkouts
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		// At the checkout limit, a checkout is still allowed when the alert belongs to a contact
		// the analyst is already working. getAlertPreCheckoutInfo loads just the data
		// isOnExistingContact needs to decide.
		if (!checkouts.isCheckoutAvailable()) {
			DataTransferMap alertInfo = _alertService.getAlertPreCheckoutInfo(alertId);
			if (!checkouts.isOnExistingContact(alertInfo)) {
				audit.error("Checking out alert {} failed, reached max checkout alerts.", alertId);
				log.error("Cannot checkout any more alerts.  Reached max checkout alerts.");
				req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.checkout.reachedMaxCheckouts.txt", req.getLocales()));
				// The forward keeps the current request, so viewAlert.action reads the same
				// "alert" parameter and shows that alert read-only with these messages.
				return new ModelAndView("forward:/viewAlert.action");
			}
		}

		Alert alert = null;
		try {
			// The match is case-sensitive: only the exact string "true" forces the checkout. Any
			// other value, including "TRUE" or no parameter, asks for a normal checkout.
			if ("true".equals(req.getParameter("force"))) {		
				if (log.isDebugEnabled()) {
					log.debug("Force Checkout: Alert:" + alertId + " user:" + _authorizationManager.getUsername());
				}
				alert = _alertService.checkoutAlert(alertId, true);
			} else {		
				if (log.isDebugEnabled()) {
					log.debug("Checkout: Alert:" + alertId + " user:" + _authorizationManager.getUsername());
				}
				alert = _alertService.checkoutAlert(alertId, false);
			}
		}
		catch(OptimisticLockException e) {
			audit.error("Checking out alert {} failed unexpectedly.", alertId);
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			return new ModelAndView("fcmAnalystMain");
			
		}
		catch(ServiceException e) {
			audit.error("Checking out alert {} failed unexpectedly.", alertId);
			if (log.isDebugEnabled()) {
				log.debug("Failure to get Alert:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			return new ModelAndView("fcmAnalystMain");
		}
		
		// A null result with no exception is not an expected outcome of checkoutAlert. It is
		// raised as an ApplicationException instead of returning to the main page.
		if (alert == null) {
			log.error("Unexpected Error. Alert:" + alertId + " cannot be checked out.");
			throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.checkout.msg1.txt"));
		}
		if (audit.isWarnEnabled()) {
			audit.warn("Checked out alert {} {}.", alert.getId(),
					AuditUtil.formatEntity(alert.getAlertType(),
							alert.getEntityID()));
		}
		if (log.isDebugEnabled()) {
			log.debug("Successful Alert checked out:  " + alert.getId());
		}
		// Successful checkouts go through editAlert in inbound mode, which stores the alert in the
		// session and redirects to the view screen.
		return editAlert(alert, AlertCheckoutManager.ServiceMode.inboundMode, req);
		
	}
	
	/**
	 * Disposes an alert in the Outbound mode.  This method retrieves the highest
	 * priority alert in the system and brings it into an editable mode (as if
	 * it was checked out). 
	 * @throws ApplicationException 
	 */
	@Audit(action = "CHECKOUT")
	@RequestMapping(value="/outboundAlert.action", method = RequestMethod.POST)
	@CSRFProtect
	public ModelAndView outbound(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

		// Set only in priority servicing when the fetched alert comes from a different strategy
		// than the one in the session. It is exposed to the page as "changedStrategy".
		Boolean isChangedStrategy = Boolean.FALSE;
		HttpSession session = req.getSession(false);
		
		audit.debug("Requesting alert outbound servicing ...");

		// check for alerts currently checked out
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		// Outbound servicing starts only when no alerts are checked out, so an outbound alert
		// never mixes with inbound checkouts in the same manager.
		if (!checkouts.isCheckoutEmpty()) {
			audit.error("Outbound request failed, alert(s) being checked out.");
			log.error("Cannot execute outbound servicing with 1+ alerts checked out.");
			req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.servicingStopped.txt");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.outbound.alertsCheckedOut.txt", req.getLocales()));
			return new ModelAndView("fcmAnalystMain");
		}
		// The service type is taken from the request parameter first, then from the session, and
		// otherwise defaults to "directService". The result is always written back to the session,
		// so later forwards to /outboundAlert.action, such as from wrapup, keep the same mode.
		String serviceType;
		if (req.getParameter("sasfcmServiceType") != null) {
			serviceType = req.getParameter("sasfcmServiceType");
			session.setAttribute("sasfcmServiceType", serviceType);
		}
		else if (session.getAttribute("sasfcmServiceType") != null) {
			serviceType = (String)session.getAttribute("sasfcmServiceType");
		}
		else {
			// assuming default to direct service
			serviceType = "directService";
			session.setAttribute("sasfcmServiceType", serviceType);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Outbound: Fetching an Alert using service type:" + serviceType);
		}
		Alert alert;

		if ("directService".equals(serviceType)) {
			Long strategyId = null;
			// A strategy in the request replaces the session's StrategySession. Without one, the
			// strategy chosen earlier in the session is reused. new Long throws
			// NumberFormatException for non-numeric input.
			if (req.getParameter("strategy") != null) {
				strategyId = new Long(req.getParameter("strategy"));
				session.setAttribute("strategySession", new StrategySession(strategyId));				
			}
			else if (session.getAttribute("strategySession") != null) {
				strategyId = ((StrategySession)session.getAttribute("strategySession")).getStrategyId();
			}
			
			if (strategyId == null) {
				log.error("Strategy ID is missing.");
				throw new NavigationException();
			}
			
			//get the next alert in the strategy
			try {
				if (log.isDebugEnabled()) {
					log.debug("Using Strategy:" + strategyId);
				}
				alert = _alertService.getNextAlert(strategyId);
			}
			catch (NoMoreAlertsException ne) {
				// Finds the strategy's display name in the session's "strategyList" of maps for
				// the messages. If no entry has a matching "id", the name stays an empty string.
				List strategyList = (List)session.getAttribute("strategyList");
				String strategyName = "";
				for (Iterator itor = strategyList.iterator(); itor.hasNext(); ) {
					Map strategy = (Map)itor.next();
					// Uses Long.equals, so an entry matches only if its "id" value is stored as a
					// Long with the same number.
					if (strategyId.equals(strategy.get("id"))) {
						strategyName = strategy.get("name").toString();
						break;
					}				
				}
				
				audit.error("Outbound request failed, no more alerts using direct servicing for strategy {}.", strategyName);

				if (log.isInfoEnabled()) {
					log.info("No More Alerts in Strategy:  " + strategyName + "(" + strategyId + ") for user " + _authorizationManager.getUsername());
				}
				
				req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.noAlerts.fmt.txt");
				req.setAttribute("confirmationMsgParams", strategyName);
				return new ModelAndView("fcmAnalystMain");
			}
		}
		//for priority service, use the next alert in the system priority service.
		else {
			try {
				// In priority servicing, the next alert may come from any strategy, so the
				// session's StrategySession follows the strategy of each fetched alert.
				alert = _alertService.getNextAlert();
				Long currentStrategy = null;
				if (session.getAttribute("strategySession") != null) {
					currentStrategy = ((StrategySession)session.getAttribute("strategySession")).getStrategyId(); 
				}
				// Example: the session holds strategy 5 and the alert comes from 7, so
				// changedStrategy becomes true and the session now holds 7. If both are 5 nothing
				// changes, and with no session strategy, 7 is stored without flagging a change.
				long nextStrategy = alert.getStrategyId();
				if (currentStrategy == null) {
					StrategySession ss = new StrategySession(nextStrategy);
					session.setAttribute("strategySession", ss);
				} else if (currentStrategy != nextStrategy) {
					isChangedStrategy = Boolean.TRUE;
					StrategySession ss = new StrategySession(nextStrategy);
					session.setAttribute("strategySession", ss);
				}
				if (log.isDebugEnabled()) {
					log.debug("Priority Service: got alert from strategy:" + alert.getStrategyId() + ".");
				}
			}
			catch (NoMoreAlertsException ne) {
				audit.error("Outbound failed, no more alerts using priority servicing.");
				if (log.isInfoEnabled()) {
					log.info("No More Alerts using priority servicing for user " + _authorizationManager.getUsername());
				}
				req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.noAlertsInServicing.txt");
				return new ModelAndView("fcmAnalystMain");
			}
		}
		
		if (alert == null) {
			audit.error("Outbound failed unexpectedly.");
			log.error("Unexpected Error. Failure to fetch alerts in outbound mode.");
			throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.outbound.msg1.txt"));
		}
		if (audit.isWarnEnabled()) {
			audit.warn("Checked out alert {} {}.", alert.getId(),
					AuditUtil.formatEntity(alert.getAlertType(),
							alert.getEntityID()));
		}
		req.setAttribute("changedStrategy", isChangedStrategy);
		// Outbound mode is recorded with the checkout, which wrapup later uses to choose "OUT" as
		// the service method and to unsuspend the contact before fetching the next alert.
		return editAlert(alert, AlertCheckoutManager.ServiceMode.outboundMode, req);
	}
	
	/**
	 * Returns to the analyst the alert s/he'd previously checked out.
	 * @param input The input fields from fcmAlertInfo.jsps
	 * @throws ApplicationException 
	 */
	@Audit(action = "CHECKOUT")
	@RequestMapping(value="/modifyAlert.action", method = RequestMethod.POST)
	@CSRFProtect
	public ModelAndView modify(@ModelAttribute AlertServiceInput input, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		HttpSession session = req.getSession(false);
		
		audit.debug("Retrievhing checked-out alert {} ...", req.getParameter("alert"));
		
		// The alert id comes from the request parameter first, then from the form's next-alert id,
		// then from the next id held by the checkout manager. This lets wrapup forward here
		// without naming the alert explicitly.
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = Long.valueOf(req.getParameter("alert"));	
		} else {
			alertId = input.getNextAlertID();
			if (alertId == null) {
				alertId = getAlertCheckoutManager(session).getNextAlertID();
			}
		}
		
		if (alertId == null) {
			log.error("Alert ID missing when trying to fetch outstanding alert.");
			throw new NavigationException();
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Modifying already checked-out alert:" + alertId);
		}
		
		//if user returns to an alert she's checked out in this session, retrieve information
		//from the session
		Alert alert = fetchCurrentAlert(session);
		// When the analyst returns to the alert already current in the session, no service call is
		// made. The alert is flagged to reload its entity and shown through the view forward.
		if (alert != null && alert.getId() == alertId.longValue()) {
			alert.setReloadEntity();
			if (audit.isInfoEnabled()) {
				audit.info("Retrieved checked-out alert {} {}.",
						alert.getId(),
						AuditUtil.formatEntity(alert.getAlertType(),
								alert.getEntityID()));
			}
			ModelAndView mav = new ModelAndView("forward:/viewAlert.action");
			mav.addObject("alert", alert.getId());
			return mav;
		}
		
		//If there is no alert related to the one user was doing before in this session,
		//refetch it and force checkout
		if (log.isDebugEnabled()) {
			log.debug("Refetching alert from service.");
		}
		// The alert is not current in the session, so it is checked out again with force=true. A
		// normal checkout could refuse an alert this analyst already holds.
		try {
			alert = _alertService.checkoutAlert(alertId, true);
		}
		catch(OptimisticLockException e) {
			audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			return new ModelAndView("fcmAnalystMain");
			
		}
		catch(ServiceException e) {
			audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
			if (log.isDebugEnabled()) {
				log.debug("Failure to get Alert:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			return new ModelAndView("fcmAnalystMain");
		}
		
		// The null check mirrors checkout: a null alert with no exception becomes an
		// ApplicationException, and otherwise the alert continues in inbound mode.
		if (alert == null) {
			audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
			throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.modify.msg1.txt"));
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Outstanding Alert retrieved :  " + alert.getId());
			}
			if (audit.isWarnEnabled()) {
				audit.warn("Checked out alert {} {} forcefully.",
						alert.getId(),
						AuditUtil.formatEntity(alert.getAlertType(),
								alert.getEntityID()));
			}
		}
		
		return editAlert(alert, AlertCheckoutManager.ServiceMode.inboundMode, req);
		
	}
	
	/**
	 * Retrieves a checked out or non-checked out alert and returns the
	 * "fcmAlertInfo.jsp" for the alert in the screen flow depending on whether
	 * the alert is checked out to the current user.  The alert to be retrieved
	 * is specified in the "alert" field on the form.
	 * 
	 * If the alert is in session during this servicing session, then the current 
	 * representation of the alert in the session is used.
	 * @throws ApplicationException 
	 */
	@Audit(action = "VIEW")
	@RequestMapping(value="/viewAlert.action", method = { RequestMethod.GET, RequestMethod.POST })
	public ModelAndView view(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		HttpSession session = req.getSession(false);
		
		audit.debug("Viewing alert {} ...", req.getParameter("alert"));
		
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = Long.valueOf(req.getParameter("alert"));	
		}
		
		if (alertId == null) {
			log.error("Trying to view alert but Alert ID missing.");
			throw new NavigationException();
		}
		
		// configureRequest sets up masking for this request and reports whether data is masked.
		// The flag is used only to annotate the audit entries below.
		final boolean masked = MaskingWebUtil.configureRequest(req);
		
		//If the alert being viewed is in session then use it from the session
		Alert alert = fetchCurrentAlert(session);

		if (log.isDebugEnabled()) {
			log.debug("Trying to view alert:" + alertId);
		}
		
		// An alert that is already current in the session is shown from the session copy in its
		// editable form, so unsaved session state is not replaced by a database read.
		if (alert != null && alert.getId() == alertId.longValue()) {
			if (log.isDebugEnabled()) {
				log.debug("This alert is already in session:" + alertId);
			}
			if (audit.isInfoEnabled()) {
				audit.info("Viewed alert {} {} {}.", alert.getId(),
						AuditUtil.formatEntity(alert.getAlertType(),
								alert.getEntityID(),
								alert.getParentEntityType(),
								alert.getParentEntityID(),
								alert.getContactType(),
								alert.getContactID()),
								AuditUtil.formatMasked(masked));
			}
			return editAlertInSession(alert, req);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Fetching the alert from DB:" + alertId);
		}
		
		try {
			// getAlert only reads the alert. Whether the analyst may edit it is decided below from
			// its checkout user.
			alert = _alertService.getAlert(alertId);
		} catch (ServiceException e) {
			audit.error("Viewing alert {} failed unexpectedly.", alertId);
			if (log.isDebugEnabled()) {
				log.debug("Failure to get Alert:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.view.notRetrieved.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			return new ModelAndView("fcmAnalystMain");
		}

		if (alert == null) {
			audit.error("Viewing alert {} failed unexpectedly.", alertId);
			log.error("Unexpected Error. Unable to get Alert:" + alertId);
			throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.view.msg1.fmt.txt", new String[] {alertId.toString()}));
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Successful viewing Alert:  " + alert.getId());
		}
		if (audit.isInfoEnabled()) {
			audit.info("Viewed alert {} {} {}.", alert.getId(),
					AuditUtil.formatEntity(alert.getAlertType(),
							alert.getEntityID(),
							alert.getParentEntityType(),
							alert.getParentEntityID(),
							alert.getContactType(),
							alert.getContactID()),
							AuditUtil.formatMasked(masked));
		}
		
		// The stored checkout user is compared with the logged-in username. A match means the
		// alert is this analyst's checkout: it is stored without a service mode and without
		// flushing other checkouts, and the editable screen is built.
		if (_authorizationManager.getUsername().equals(alert.getCheckoutUser())) {
			// Store and edit the checked-out alert in this user's session session
			storeAlert(session, alert, null, false);
			return editAlertInSession(alert, req);
		} else {
			// Store and edit a alert in non-service mode
			storeAlertInSession(session, alert);
			return displayAlert(alert, req);
		}
	}


	
	/**
	 * Saves the analyst's form on the session's current alert and then picks the next screen from
	 * the after-save option. Lock and service failures re-render the same alert editable with an
	 * error message.
	 */
	@Audit(action = "SERVICE")
	@RequestMapping(value="/wrapupAlert.action", method = RequestMethod.POST)
	@CSRFProtect
	public ModelAndView wrapup(@ModelAttribute AlertServiceInput input, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		audit.debug("Servicing alert ...");
		
		HttpSession session = req.getSession(false);
		
		// retrieve current alert in servicing session
		Alert alert = fetchCurrentAlert(session);
		// There may be no current alert, for example because the session lost it or
		// fetchCurrentAlert discarded one marked invalid. The page then shows a locking-style
		// error.
		if (alert == null) {
			// no alert in the current servicing session
			req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
			req.setAttribute("lockingError", Boolean.TRUE);
			return new ModelAndView("fcmAnalystMain");
		}
		if (log.isDebugEnabled()) {
			log.debug("Saving alert:" + alert.getId());
		}
		
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		ModelAndView modelNView;
		try {
			// The locale is set on the input before isDirty and the later action copy, which may
			// depend on locale-aware parsing of the form.
			input.setLocale(req.getLocale());
			//if any of the form data has been changed
			if (input.isDirty()) {
				
				// Coming from viewAlert.action which did not store it
				if (checkouts.isPreServiceMode()) {
					// In pre-service mode the alert was opened through the view screen without a
					// checkout record. It is added as an inbound checkout so the save and the
					// removal in saveCallAction have an entry to work on.
					checkouts.addCheckout(alert, AlertCheckoutManager.ServiceMode.inboundMode);
				}
				
				// The service method recorded on the action is "OUT" in outbound mode and "INB"
				// otherwise.
				saveCallAction(
						alert, 
						input,
						getGroupCode(session),
						checkouts.isOutboundServiceMode() ? "OUT" : "INB",
						session);
				if (audit.isWarnEnabled()) {
					audit.warn("Serviced alert {} {}.", alert.getId(),
							AuditUtil.formatEntity(alert.getAlertType(),
									alert.getEntityID()));
				}
				
			} else {
				// When the form is unchanged nothing is saved. Only the current-alert pointer is
				// cleared, and the alert stays in the checkout list.
				checkouts.removeCurrentAlert();
				if (log.isDebugEnabled()) {
					log.debug("Skipped saving alert action, no data supplied into form: " + input.toString());
				}
			}  
			
			// STAY redirects back to the same alert. CONTINUE moves on to the analyst's chosen
			// alert, the next checked-out alert or the next outbound alert. Any other option
			// returns to the main screen.
			if(input.getAfterSaveOptionEnum().equals(AlertServiceInput.AfterSaveOption.STAY)) {
				modelNView = new ModelAndView("redirect:/viewAlert.action");
				modelNView.addObject("alert", alert.getId());
			}
			else if(input.getAfterSaveOptionEnum().equals(AlertServiceInput.AfterSaveOption.CONTINUE)) {
				// the user chose another alert to open next
				if(input.getNextAlertID() != null && input.getNextAlertID() != alert.getId()) {
					// A forward keeps the request, so modifyAlert.action binds the same form and
					// can pick up the next-alert id the analyst chose.
					modelNView = new ModelAndView("forward:/modifyAlert.action");
				}
				else {
					if (checkouts.isOutboundServiceMode()) {
						// Before leaving an outbound alert, the contact suspension is released.
						// Failures there are only logged, so navigation continues.
						unsuspendContact(alert);
					}
					// if there are more alerts checked out
					if (checkouts.hasNextAlertID()) {
						// modify falls back to the checkout manager's next alert id when the form
						// names none.
						modelNView = new ModelAndView("forward:/modifyAlert.action");
					}
					//else get the next alert when servicing outbound
					else if (checkouts.isOutboundServiceMode()) {
						// With no checkouts left in outbound mode, outboundAlert.action fetches
						// the next alert in the same service type and strategy kept in the
						// session.
						modelNView = new ModelAndView("forward:/outboundAlert.action");
					}
					else {
						// if there were no more alerts checked out
						modelNView = new ModelAndView("redirect:/viewAnalystMain.action");
					}
				}
			} else {
				modelNView = new ModelAndView("redirect:/viewAnalystMain.action");
			}
		}
		catch(OptimisticLockException e) {
			// After a lock failure the same session alert is re-rendered editable with
			// lockingError set. The analyst's unsaved form values are not kept.
			audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
			if (log.isDebugEnabled()) {
				log.debug("Optimistic lock:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
			req.setAttribute("lockingError", Boolean.TRUE);

			modelNView = editAlertInSession(alert, req);
			
		}
		catch(ServiceException e) {
			audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
			if (log.isDebugEnabled()) {
				log.debug("Save failure:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

			modelNView = editAlertInSession(alert, req);
		}

		return modelNView;
	}

	/**
	 * Pauses the alert current in the session and shows the pause screen. Only a lock failure is
	 * handled here; other exceptions leave the handler.
	 */
	@Audit(action = "SERVICE")
	@RequestMapping(value="/pauseAlert.action", method = RequestMethod.POST)
	@CSRFProtect
	public ModelAndView pause(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		audit.debug("Pausing alert {} ...", req.getParameter("alert"));
		
		HttpSession session = req.getSession(false);
		
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			try {
				// Unlike most handlers here, a non-numeric id is treated like a missing one and
				// becomes a NavigationException rather than a NumberFormatException.
				alertId = Long.valueOf(req.getParameter("alert"));
			} catch (NumberFormatException e) {
				// not a number, treated as missing
			}
		}
		
		if (alertId == null) {
			log.error("Alert ID missing while trying to pause alert.");
			throw new NavigationException();
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Analyst Pause on alert:" + alertId);
		}
		
		Alert alert = fetchCurrentAlert(session);
		
		// Only the alert that is current in this session can be paused. Any other id, or no
		// current alert, is a navigation error.
		if (alert == null || alert.getId() != alertId.longValue()) {
			audit.error("Pausing alert {} failed, alert not checked out.", alertId);
			log.error("Trying to pause alert when no alert is checked out.");
			throw new NavigationException();
		}
		
		ModelAndView mav;
		try {
			// The session alert's version is passed so the service can detect a change made since
			// the alert was loaded.
			_auditService.pauseAlert(alertId, alert.getVersion());			
			audit.warn("Paused alert {}.", alert.getId());

			mav = new ModelAndView("fcmAlertPause");
			mav.addObject("alert", alert.getId());
		}
		catch(OptimisticLockException e) {
			audit.error("Pausing alert {} failed unexpectedly.", alert.getId());
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.pause.notPaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			mav = new ModelAndView("fcmAnalystMain");
		}
		
		return mav;
		
	}
	
	@Audit(action = "SERVICE")
	@RequestMapping(value="/unpauseAlert.action", method = RequestMethod.POST)
	@CSRFProtect
	public ModelAndView unpause(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		audit.debug("Unpausing alert {} ...", req.getParameter("alert"));
		
		HttpSession session = req.getSession(false);
		
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = Long.valueOf(req.getParameter("alert"));
		}
		
		if (alertId == null) {
			log.error("Alert ID missing while trying to unpause alert.");
			throw new NavigationException();
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Analyst Un-Pause on alert:" + alertId);
		}		
		
		Alert alert = fetchCurrentAlert(session);
		
		if (alert == null || alert.getId() != alertId.longValue()) {
			audit.error("Unpausing alert {} failed, alert not checked out.", alertId);
			log.error("Trying to unpause alert when no alert is checked out.");
			throw new NavigationException();
		}
		
		ModelAndView mav;
		try {
			// The version returned by the unpause is written back to the session alert.
			// saveCallAction later requires the form's version to equal this value.
			int newVersion = _auditService.unpauseAlert(alertId, alert.getVersion());
			alert.setVersion(newVersion);
			
			audit.warn("Unpaused alert {}.", alert.getId());

			// The redirect makes the browser load viewAlert.action fresh, which shows the session
			// copy with its updated version.
			mav = new ModelAndView("redirect:/viewAlert.action");
			mav.addObject("alert", alert.getId());
		}
		catch(OptimisticLockException e) {
			audit.error("Unpausing alert {} failed unexpectedly.", alert.getId());
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.unpause.notUnpaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			mav = new ModelAndView("fcmAnalystMain");
		}
		
		return mav;
		
	}

	/**
	 * Returns the call scripts of the alert current in the session plus the strategy's default
	 * script. Any other alert id is a navigation error.
	 */
	@RequestMapping(value="/viewCallScripts.action", method = RequestMethod.GET)
	public String viewCallScripts(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		HttpSession session = req.getSession(false);
		
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = Long.valueOf(req.getParameter("alert"));
		}
		
		if (alertId == null) {
			log.error("Alert ID missing when trying to view call scripts.");
			throw new NavigationException(); 			
		}
		
		if (log.isDebugEnabled()) {
			log.debug("View call scripts for alert:" + alertId);
		}
		
		Alert alert = fetchCurrentAlert(session);
		
		if (alert != null && alert.getId() == alertId.longValue()) {
			req.setAttribute("alertCallScripts", alert.getCallScripts());
			req.setAttribute("defaultCallScript", alert.getStrategyDefaultCallScript());
			return "fcmCallScript";
			
		}
		log.error("Alert is not in session when trying to view call scripts.");
		throw new NavigationException();
	}
	
	@RequestMapping(value="/viewMaps.action", method = RequestMethod.GET)
	public String viewMaps(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		// When a default map location is configured, the browser is redirected there and null is
		// returned, so Spring renders no view. An empty or missing property, or a failed redirect,
		// falls back to the built-in map page.
		String defaultMap = _configService.getSystemPropertyValue("analyst_default_time_zone_map");
		if (defaultMap != null && defaultMap.length() > 0) {
			try {
				res.sendRedirect(defaultMap);
				return null;
			} catch (IOException e) {
				// fall back to the built-in map
				e.printStackTrace();
			}
		}		
		req.setAttribute("defaultMap", "analyst/usZones.jsp");
		// The server's current time in epoch milliseconds is passed so the map page can show zone
		// times from the server clock.
		req.setAttribute("serverTime", System.currentTimeMillis());
		
		return "fcmMap";
		
	}
	
	/**
	 * Create an alert manually 
	 * @throws ApplicationException 
	 */
	@Audit(action = "CREATE")
	@RequestMapping(value="/createManualAlert.action", method = RequestMethod.POST)
	@CSRFProtect
	public ModelAndView createManual(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		HttpSession session = req.getSession(false);
		
		audit.debug("Creating a manual alert ...");
		
		try {
			// check for remaining # of checkouts
			AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
			// Unlike checkout, there is no existing-contact exception here. At the limit no manual
			// alert is created.
			if (!checkouts.isCheckoutAvailable()) {
				audit.error("Creating manual alert failed, reached max checkout alerts.");
				log.error("Creating manual alert failed, reached max checkout alerts");
				req.setAttribute("confirmationMessage", "fcm.alert.action.createManualFailed.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.checkout.reachedMaxCheckouts.txt", req.getLocales()));
				return new ModelAndView("forward:/viewAlert.action");
			}
			
			// retrieve alert fields from sensitive data cache
			Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
			
			// retrieve parameters
			EntityType alertType = EntityType.valueOf((String)entityData.get("entityType"));
			String alertValue = (String)entityData.get("entityID");
			String parentEntityID = (String)entityData.get("parentEntityID");
			EntityType parentEntityType = EntityType.valueOf((String)entityData.get("parentEntityType"));
			String contactID = (String)entityData.get("contactID");
			EntityType contactType = EntityType.valueOf((String)entityData.get("contactType"));
			String orgName = (String)entityData.get("orgNodeName");
			String queueID = req.getParameter("queueID");
			String alertReason = req.getParameter("alertReason");
			
			// The entity value and organisation name must be non-blank and a queue id must be
			// present. The parent and contact values are passed through as found.
			if(StringUtil.isEmptyIgnoreSpace(alertValue) || StringUtil.isEmptyIgnoreSpace(orgName) || queueID == null) {
				audit.error("Creating manual alert failed, missing out key data.");
				log.error("Creating manual alert failed, missing out key data: alert value, multi-org, or queue ID.");
				throw new NavigationException();
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Session size before creating manual Alert = " + DebugUtil.getSessionSize(session));
			}
			Alert newAlert = _alertService.createManualAlert(
				alertType,
				alertValue,
				parentEntityID,
				parentEntityType,
				contactID, 
				contactType, 
				orgName,
				getGroupCode(session),
				Long.valueOf(queueID),
				alertReason		
			);
			
			log.info("Manual alert created:  " + newAlert.getId());
			
			// remove alert from the analyst work list if present
			List workList = (List) session.getAttribute("workList");
			if (!ListUtil.isEmpty(workList)) {
				WorkListItem temp = new WorkListItem();
				temp.setEntityID(alertValue);
				temp.setEntityType(alertType.toString());
				workList.remove(temp);
			}
			
			// Store the alert only if it is checked out to the current user
			if (newAlert.getCheckoutUser() != null && newAlert.getCheckoutUser().trim().equals(_authorizationManager.getUsername())) {
				storeAlert(session, newAlert, AlertCheckoutManager.ServiceMode.inboundMode, false);
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Session size after Manual Alert = " + DebugUtil.getSessionSize(session));
			}
			
			if (audit.isWarnEnabled()) {
				audit.warn("Created manual alert {} on {}.", newAlert.getId(),
						AuditUtil.formatEntity(newAlert.getAlertType(),
								newAlert.getEntityID()));
			}
			
			// Redirecting to the view screen makes it show the new alert, editable if it was
			// stored as a checkout and read-only otherwise.
			ModelAndView mav = new ModelAndView("redirect:/viewAlert.action");
			mav.addObject("alert", newAlert.getId());
			return mav;
		}
		catch(ServiceException e) {
			audit.error("Create manual alert failed unexpectedly.");
			if (log.isDebugEnabled()) {
				log.debug("Failure to create alert:" + e.getMessage());
			}
			req.setAttribute("confirmationMessage", "fcm.alert.action.createManualFailed.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
			return new ModelAndView("fcmAnalystMain");
		}
		
	}


	/**
	 * Create an alert manually from framework card when highlighting on a transaction card 
	 * @throws ApplicationException 
	 */
	@Audit(action = "CREATE")
	@RequestMapping(value="/createAlertFromTransaction.action", method = RequestMethod.POST)
	@CSRFProtect
	public String createAlertFromTransaction(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		// Creates an alert from a transaction shown on the current alert's screen, or gets one
		// back from the service. The status view is always returned, with "newAlert" and
		// "isSameContact" set on success or "errMsg" on failure.
		audit.debug("Creating a manual alert from transaction {} ...", req.getParameter("txnID"));
		
		try {
			
			HttpSession session = req.getSession(false);
			
			// These NavigationExceptions are thrown inside the outer try, so they end in the catch
			// blocks below and the status view is still returned, with a generic errMsg.
			if (session == null) {
				throw new NavigationException();
			}
			
			// retrieve parameters
			String txnAcronym = req.getParameter("txnAcronym");
			String txnID = req.getParameter("txnID");
			String alertType = req.getParameter("alertType");
			String alertReason = req.getParameter("alertReason");
			
			if (txnAcronym == null || txnID == null || alertType == null) {
				throw new NavigationException();
			}
			
			// retrieve context on current alert
			Long alertID = null;
			Integer alertVersion = null;
			
			try {
				// Both source values must parse. Any failure, including a missing parameter, is
				// reported as a navigation error.
				alertID = Long.valueOf(req.getParameter("sourceAlertID"));
				alertVersion = Integer.valueOf(req.getParameter("sourceAlertVersion"));
			} catch (Exception e) {
				log.error("Missing required sourceALertID and/or sourceAlertVersion.", e);
				throw new NavigationException();
			}
			
			Alert sourceAlert = fetchCurrentAlert(session);
			
			// The posted source alert id and version must both equal the session's current alert.
			// A page showing an older version, for example from before an unpause, is rejected
			// with a localized message.
			if (sourceAlert == null || sourceAlert.getId() != alertID.longValue() || sourceAlert.getVersion() != alertVersion.intValue()) {
				throw new ServiceException(new ResourceEntry("fcm.alert.createAlertOnTransactionError2.txt"));
			}

			Alert newAlert = _alertService.createAlertFromTransaction(
					Long.valueOf(txnID),
					txnAcronym,
					EntityType.valueOf(alertType),
					sourceAlert,
					alertReason);
			
			req.setAttribute("newAlert", newAlert);
			log.info("Alert created or retrieved:  " + newAlert.getId());
			
			// determine whether we are still in the same contact
			boolean isSameContact = (newAlert.getContactType() != null && sourceAlert.getContactType() != null &&
									newAlert.getContactID() != null && sourceAlert.getContactID() != null &&
									newAlert.getContactType().getType().equals(sourceAlert.getContactType().getType()) &&
									newAlert.getContactID().equals(sourceAlert.getContactID()));
			
			req.setAttribute("isSameContact", Boolean.valueOf(isSameContact));
			
			if (audit.isWarnEnabled()) {
				audit.warn("Created manual alert {} on {}.", newAlert
						.getId(), AuditUtil.formatEntity(newAlert
						.getAlertType(), newAlert.getEntityID()));
			}
			
		}
		catch(ServiceException e) {
			audit.error("Creating manual alert from transaction {} failed unexpectedly.", req.getParameter("txnID"));
			log.error("Creating alert from transaction failed.", e);
			req.setAttribute("errMsg", e.getLocalizedMessage(req.getLocales()));
		}
		catch (Exception e) {
			audit.error("Creating alert from transaction {} failed unexpectedly.", req.getParameter("txnID"));
			log.error("Creating alert from transaction failed unexpectedly.", e);
			req.setAttribute("errMsg", resourceBundleUtil.getString("fcm.alert.createAlertOnTransactionError.txt", req.getLocales()));
		}
		
		return "fcmAlertCreationStatus";
		
	}
	/**
	 * Redirects to ViewAlert to reload the alert
	 * @throws ApplicationException 
	 */
	@Audit(action = "VIEW")
	@RequestMapping(value="/reloadEntity.action", method = { RequestMethod.GET, RequestMethod.POST })
	public ModelAndView reloadEntity(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		// Forces a fresh load of the alert's entity: the alert is dropped from the session, so the
		// redirected view reads it from the service again. The mask parameter is passed along on
		// the redirect.
		audit.debug("Retrieving entity of alert {} ...", req.getParameter("alert"));
		
		HttpSession session = req.getSession(false);
		
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = Long.valueOf(req.getParameter("alert"));
		}
		
		if (alertId == null) {
			log.error("Alert ID missing when trying to reload card.");
			throw new NavigationException(); 			
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Reloadng card for alert:" + alertId);
		}
		
		Alert alert = fetchCurrentAlert(session);
		
		if (alert != null && alert.getId() == alertId.longValue()) {
			// remove the alert from session and refetch
			removeAlertInSession(session);
			if (audit.isInfoEnabled()) {
				audit.info("Reloaded alert {} {} {}.", alert.getId(),
						AuditUtil.formatEntity(alert.getAlertType(),
								alert.getEntityID(),
								alert.getParentEntityType(),
								alert.getParentEntityID(),
								alert.getContactType(),
								alert.getContactID()),
								AuditUtil.formatMasked(req.getAttribute("mask")));
			}
			ModelAndView mav = new ModelAndView("redirect:/viewAlert.action");
			mav.addObject("alert", alert.getId());
			mav.addObject("mask", req.getParameter("mask"));
			return mav;
		} else {
			audit.error("Reloading alert failed unexpectedly.");
			log.error("Trying to reload card for alert but no matching found in session.");
			throw new NavigationException();
		}
	}
	
	/**
	 * Save the analyst marking on the specified transaction.
	 * @throws ApplicationException 
	 */
	@Audit(action = "SAVE")
	@RequestMapping(value="/saveAnalystMarking.action", method = RequestMethod.POST)
	@CSRFProtect
	public String saveAnalystMarking(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		HttpSession session = req.getSession(false);
		
		audit.debug("Saving analyst marking on transaction {} ...", req.getParameter("tranID"));
		
		try
		{
			String acronym = req.getParameter("acronym");
			// A missing or non-numeric tranID throws here, inside the outer try. Its message
			// becomes errorMessage and the status view still returns.
			Long tranID = Long.valueOf(req.getParameter("tranID"));
			Date tranProcTime = null;
			// The optional transaction time is in epoch milliseconds. If it is missing or
			// unparsable it stays null and the marking is saved without it.
			try { 
				tranProcTime = new Date(Long.valueOf(req.getParameter("tranTime")).longValue());
			} catch (Exception e) {
				// ignore, tran time will be skipped
			}
			// Boolean.valueOf gives true only for "true" in any case. A missing or other value
			// marks the transaction as not fraud.
			Boolean fraudMarking = Boolean.valueOf(req.getParameter("fraudMarking"));
			
			Alert alert = fetchCurrentAlert(session);
			if (alert == null) {
				audit.error("Save analyst marking on transaction ID {} failed since alert is not in session.", tranID);
				log.error("Alert is not in session when trying to save analyst marking.");
				throw new NavigationException(); 			
			}

			// The acronym selects the transaction table. A null result means the acronym is
			// unknown and the marking is rejected.
			String tranTableName = _transactionService.getTransactionTableName(acronym);
			
			if (tranTableName == null) {
				audit.error("Save analyst marking on transaction failed, incorrect data: tran ID={},  acronym={} .", tranID, acronym);
				log.error("Save analyst marking on transaction failed, incorrect data: tran ID=" + tranID + ", acronym=" + acronym);
				throw new NavigationException(); 
			}
			
			try {
				// The marking is tied to the alert's id, type and initial version, not its current
				// version, so a pause or unpause during the session does not affect it.
				_transactionService.saveAnalystMarking(tranID, tranTableName, alert.getAlertType().getType(), fraudMarking.booleanValue(), alert.getId(), alert.getInitVersion(), tranProcTime);
				audit.warn("Saved analyst marking on transaction ID {} in table {}.", tranID, tranTableName);
			}
			catch(ServiceException e) {
				audit.error("Save analyst marking on transaction ID {} in table {} failed unexpectedly.", tranID, tranTableName);
				if (log.isDebugEnabled()) {
					log.debug("Optimistic Lock:" + e.getMessage());
				}
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			}
			
		} catch (Exception e) {
			// Every other failure, including the NavigationExceptions above, is reported through
			// errorMessage, and the status view is still returned.
			req.setAttribute("errorMessage", e.getLocalizedMessage());
		}

		return "fcmAnalystMarkingStatus";
		
	}
	/**
	 * Save the analyst marking on the specified transactions.
	 * @throws ApplicationException 
	 */
	@Audit(action = "SAVE")
	@RequestMapping(value="/saveAnalystMarkings.action", method = RequestMethod.POST)
	@CSRFProtect
	public String saveAnalystMarkings(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		HttpSession session = req.getSession(false);
		
		audit.debug("Saving analyst marking on transaction {} ...", req.getParameter("tranIDs"));
		
		try
		{
			// Entries are comma separated, and each entry is acronym_tranID with an optional _time
			// in epoch milliseconds. Example: "ACR_12,ACR_15_5000" yields two markings, the second
			// with a time of 5000 ms. A missing parameter ends in the outer catch.
			String tranIDs = req.getParameter("tranIDs");
			Boolean fraudMarking = Boolean.valueOf(req.getParameter("fraudMarking"));
			
			Alert alert = fetchCurrentAlert(session);
			if (alert == null) {
				audit.error("Save analyst markings on transactions failed since alert is not in session.");
				log.error("Alert is not in session when trying to save analyst marking.");
				throw new NavigationException(); 			
			}
			
			List lstTrans = new ArrayList();
			
			String [] trans = tranIDs.split(",");
			for (String tran : trans) {
				
				// Empty entries, for example from a trailing comma in "ACR_12,", are skipped.
				if (tran.isEmpty()) {
					continue;
				}
				
				// format: acronym_tranID[_tranTime]
				String [] idType = tran.split("_");
				// One malformed entry or unknown acronym aborts the whole request before anything
				// is saved, because markings are only collected in this loop.
				if (idType.length < 2) {
					audit.error("Save analyst marking on transaction failed, invalid format of tran type / id {}", tran);
					log.debug("Save analyst marking on transaction failed, invalid format of tran type / id " +
							tran);
					throw new NavigationException(); 
				}
				
				String acronym = idType[0];
				String tranID = idType[1];
				
				Date tranProcTime = null;
				if (idType.length >= 3)
				{
					try { 
						tranProcTime = new Date(Long.valueOf(idType[2]).longValue());
					} catch (Exception e) {
						// ignore, tran time will be skipped
					}
				}
				
				String tranTableName = _transactionService.getTransactionTableName(acronym);
				
				if (tranTableName == null) {
					audit.error("Save analyst marking on transaction failed, incorrect data: tran ID={},  acronym={} .", tranID, acronym);
					log.error("Save analyst marking on transaction failed, incorrect data: tran ID=" + tranID + ", acronym=" + acronym);
					throw new NavigationException(); 
				}
				
				// The transaction id stays a string here, and each marking records the current
				// username along with the alert's id and initial version.
				lstTrans.add(new TransactionMarkingParams(tranID, acronym,
						fraudMarking.booleanValue(), alert.getAlertType(),
						alert.getId(), alert.getInitVersion(), tranTableName,
						_authorizationManager.getUsername(), tranProcTime));
			}
			
			try {
				// All collected markings are saved in a single service call, only after every
				// entry has been validated and mapped to its table.
				_transactionService.saveAnalystMarkings(lstTrans);
				audit.warn("Saved analyst marking on transactions {}.", tranIDs);
			}
			catch(ServiceException e) {
				audit.error("Save analyst marking on transactions {} failed unexpectedly.", tranIDs);
				if (log.isDebugEnabled()) {
					log.debug("Optimistic Lock:" + e.getMessage());
				}
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			}
			
		} catch (Exception e) {
			req.setAttribute("errorMessage", e.getLocalizedMessage());
		}

		return "fcmAnalystMarkingStatus";
		
	}
	
	/**
	 * Add/remove transaction(s) to analyst lists specified by the IDs.
	 * @throws ApplicationException 
	 */
	@Audit(action = "UPDATE")
	@RequestMapping(value="/updateAnalystLists.action", method = RequestMethod.POST)
	@CSRFProtect
	public String updateAnalystLists(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		// The result is not used. The handler needs no session state.
		req.getSession(false);
		
		audit.debug("Updating analyst list with data on transaction {} ...", req.getParameter("tranID"));
		
		String listIDStr = req.getParameter("listIDs");
		// This parse is outside the try, so a missing or non-numeric tranID leaves the handler as
		// a NumberFormatException instead of producing the status page.
		Long tranID = Long.valueOf(req.getParameter("tranID"));
		String txnAcronym = req.getParameter("txnAcronym");
		String updateType = req.getParameter("updateType");
		
		try
		{
			String tranTableName = _transactionService.getTransactionTableName(txnAcronym);
			
			// Requires a known transaction acronym, a list-id parameter, and an update type of
			// exactly "ADD" or "REMOVE", compared case-sensitively.
			if (tranID == null || tranTableName == null || listIDStr == null || !("ADD".equals(updateType) || "REMOVE".equals(updateType))) {
				audit.error("Updating analyst list with data on transaction failed due to missing key data.");
				log.error("Updating analyst list with data on transaction failed: tran ID=" + tranID + ", txnAcronym=" + txnAcronym);
				throw new NavigationException(); 
			}
			
			// status codes: 0 = success, 1 = failure, 2 = retryable failure
			ArrayList results = new ArrayList();
			// Each list is updated on its own, and a failure on one list is recorded as its status
			// without stopping the others.
			List listIds = Arrays.asList(listIDStr.split(","));
			
			for (Iterator itor = listIds.iterator(); itor.hasNext(); ) {
				// The list id is parsed before the inner try. A non-numeric id reaches the outer
				// catch and fails the whole request with the system error message.
				Integer listID = new Integer((String)itor.next());
				try
				{
					if ("ADD".equals(updateType)) {
						boolean success = _lookupListService.addLookupListContentFromTrx(listID, tranTableName, tranID.toString());
						if (!success) {
							log.error("Updating analyst list failed, likely missing transaction. tranID=" + tranID + ", tranTable=" + tranTableName);
						}
						// A false return from the service records status 1 for that list. Example:
						// lists "3,4" where only 4 fails give statuses 0 and 1.
						results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), (success ? 0 : 1)));
					}
					else if ("REMOVE".equals(updateType)) {
						boolean success = _lookupListService.deleteLookupListContentFromTrx(listID, tranTableName, tranID.toString());
						if (!success) {
							log.error("Updating analyst list failed, likely missing transaction. tranID=" + tranID + ", tranTable=" + tranTableName);
						}
						results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), (success ? 0 : 1)));
					}
				} catch (LookupListUpdateContentException e) {
					// Retryable failures are logged without a stack trace and get status 2. Other
					// content failures log the exception and get status 1.
					if (e.isRetryable()) {
						log.error("Updating analyst list failed. Action=" + updateType + ", listID=" + listID + ", tranID=" + tranID + ", tranTable=" + tranTableName
								+ "\nCause [" + e.getRawErrorCode() + "]: " + e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE));
					} else {
						log.error("Updating analyst list failed. Action=" + updateType + ", listID=" + listID + ", tranID=" + tranID + ", tranTable=" + tranTableName
								+ "\nCause [" + e.getRawErrorCode() + "]: " + e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE), e);
					}
					results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), (e.isRetryable() ? 2 : 1)));
				} catch (Exception e) {
					log.error("Updating analyst list failed unexpectedly. Action=" + updateType + ", listID=" + listID + ", tranID=" + tranID + ", tranTable=" + tranTableName, e);
					results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), 1));
				}
			}
			
		    // The status list goes to the page as pretty-printed JSON in "results_JSON". Turning
		    // off FAIL_ON_EMPTY_BEANS makes a status object with no serializable properties become
		    // {} instead of raising an error.
		    try {
				ObjectMapper mapper = new ObjectMapper();
			    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			    ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
			    req.setAttribute("results_JSON",
				    writer.writeValueAsString(results));
			} catch (Exception e) {
			    log.error(e);
			    throw new ApplicationException(new ResourceEntry(
				    "fcm.alert.tran.updateAnalystList.systemError.txt"));
			}
		    
		    // The summary string is built only when at least one of the two loggers will write it.
		    if (audit.isWarnEnabled() || log.isDebugEnabled()) {
			    StringBuilder sb = new StringBuilder();
				for (Iterator itor2 = results.iterator(); itor2.hasNext(); ) {
					sb.append(((AnalystListUpdateStatus)itor2.next()).toString());
				}
				if (audit.isWarnEnabled()) {
					audit.warn("Completed analyst list update {} with data in table {}: \n{}", updateType,
							tranTableName,  sb.toString());
				}
				if (log.isDebugEnabled()) {
					log.debug("Completed analyst list update " + updateType + " with data in table " +
							tranTableName + ":\n" + sb.toString());
				}
		    }
			
		} catch (Exception e) {
			audit.error("Updating analyst list failed unexpectedly. Action={}, list IDs={}, tranID={}, acronym={}.", updateType, listIDStr, tranID, txnAcronym);
			log.error("Updating analyst list failed unexpectedly. Action=" + updateType + ", list IDs=" + listIDStr + ", tranID=" + tranID + ", acronym=" + txnAcronym);
			// tranID is set so the status page can tell which transaction failed.
			req.setAttribute("tranID", tranID);
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.tran.updateAnalystList.systemError.txt", req.getLocales()));
		}

		return "fcmAnalystListUpdateStatus";
		
	}

	/**
	 * Retrieve the contents of the memo from the framework with JSON formatted response.
	 * @throws ApplicationException 
	 */
	@Audit(action = "VIEW")
	@RequestMapping(value="/getActionMemoContents.action", method = RequestMethod.POST)
	public String getActionMemoContents(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		// Returns memo contents for a comma-separated list of action ids as JSON in
		// "results_JSON". Missing input and other failures set different error messages, and the
		// same view is returned either way.
		String actionIdsStr = req.getParameter("actionIds");
		
		audit.debug("Retrieving memos of alert action {} ...", actionIdsStr);
		
		try
		{
			if (actionIdsStr == null || actionIdsStr.isEmpty()) {
				// The dedicated NavigationException catch below turns this into the missing-data
				// message rather than the system error.
				throw new NavigationException();
			}
			
			String [] ids = actionIdsStr.split(",");
			List actionIds = new ArrayList();
			// Ids that are not numbers are dropped silently. Example: "4,x,7" queries actions 4
			// and 7, while "x" alone leaves the list empty and yields the missing-data message.
			for (String id : ids) {
				try {
					actionIds.add(Long.valueOf(id));
				} catch (Exception e) {
					// ignore
				}
			}
			if (actionIds.size() == 0) {
				throw new NavigationException();
			}
			
			List memos = _alertService.getActionMemoContents(actionIds);
			
		    try {
				ObjectMapper mapper = new ObjectMapper();
			    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			    ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
			    req.setAttribute("results_JSON",
				    writer.writeValueAsString(memos));
			} catch (Exception e) {
			    log.error(e);
			    throw new ApplicationException(new ResourceEntry(
				    "fcm.alert.actionMemos.systemError.txt"));
			}
			    
		} catch (NavigationException e) {
			audit.error("Retrieving memo content failed, missing action id or ids.");
			log.error("Retrieving memo content failed, missing action id or ids.");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.actionMemos.missingData.txt", req.getLocales()));			
		}
		catch (Exception e) {
			audit.error("Retrieving memo content failed unexpectedly. Action Ids={}", actionIdsStr);
			log.error("Retrieving memo content failed unexpectedly. Action Ids=" + actionIdsStr, e);
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.actionMemos.systemError.txt", req.getLocales()));
		}

		return "fcmMemoContents";
		
	}

	/**
	 * This is responsible for making an alert available for servicing by
	 * adding it to the list of fetched/in-session alerts.
	 */
	private ModelAndView editAlert(Alert alert, AlertCheckoutManager.ServiceMode serviceMode,
			HttpServletRequest req) throws ApplicationException {

		// Takes a newly obtained alert into servicing. It removes the alert from the work list,
		// stores it as checked out with the given mode, and redirects to the view screen so a
		// browser refresh repeats the view and not the checkout.
		HttpSession session = req.getSession(false);
		
		// remove alert from the analyst work list if present
		List<WorkListItem> workList = (List<WorkListItem>)session.getAttribute("workList");
		// Work-list entries are matched through WorkListItem.equals, using a temporary item that
		// carries only the alert id.
		if (!ListUtil.isEmpty(workList)) {
			WorkListItem temp = new WorkListItem();
			temp.setAlertId(alert.getId());
			workList.remove(temp);
		}

		if (log.isDebugEnabled()) {
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size before fetching the Alert:"  + s);
		}
		
		// check out the alert we got
		storeAlert(session, alert, serviceMode, true);

		if (log.isDebugEnabled()) {
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size after fetching the Alert=" + s);
		}
		
		ModelAndView mav = new ModelAndView("redirect:/viewAlert.action");
		mav.addObject("alert", alert.getId());
		return mav;
		
	}
	
	/**
	 * This will edit an alert already in session by setting up the
	 * alert information panel and passing through to the JSP to display
	 * to the user.
	 */
	private ModelAndView editAlertInSession(Alert alert, HttpServletRequest req) throws ApplicationException {
		
		// Adds the data needed to service an alert, such as routing queues, fraud types,
		// block-until dates and limits, and then builds the common display through displayAlert.
		if (log.isDebugEnabled()) {
			log.debug("Displaying Alert for statusing:  " + alert.getId());
		}
		
		req.setAttribute(ROUTING_QUEUES, _queueService.getRoutingQueues());
		req.setAttribute(FRAUD_TYPES, _queueService.getFraudTypeList());
		// Text proofs are always loaded for the application's default locale, not the request
		// locale.
		req.setAttribute(TEXT_PROOFS, _alertService.getTextProofs(AppConstants.DEFAULT_LOCALE));
		
		// The date is now plus the queue's block days. The GMT offset is always 0, so nothing is
		// subtracted. The 1000l literal makes the final multiplication long. Example: 3 days gives
		// now plus 259,200,000 ms. With no value configured on the queue, no date attribute is
		// set.
		Integer days = alert.getQueue().getSystemBlockDays();
		if (days != null) {
			Date dateUntil = new Date(System.currentTimeMillis() - 
					TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) +
					days.intValue() * 24 * 60 * 60 * 1000l);
			req.setAttribute("systemBlockDate", dateUntil);
		}
		days = alert.getQueue().getTransactionBlockDays();
		if (days != null) {
			Date dateUntil = new Date(System.currentTimeMillis() - 
					TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) +
					days.intValue() * 24 * 60 * 60 * 1000l);
			req.setAttribute("transactionBlockDate", dateUntil);
		}
		
		// The second argument is the default when the property is absent: 0 reschedule days, and
		// 365 for both block-day limits.
		req.setAttribute("rescheduleCalendarDays", _configService.getSystemPropertyValue("analyst_alert_reschedule_calendar_days", "0"));
		req.setAttribute("maxSystemBlockDays", _configService.getSystemPropertyValue("analyst_alert_max_system_block_days", "365"));
		req.setAttribute("maxTransactionBlockDays", _configService.getSystemPropertyValue("analyst_alert_max_transaction_block_days", "365"));
		
		return displayAlert(alert, req);
		
	}
	
	/**
	 * Setups the alert information panel and passes through to the JSP.
	 */
	private ModelAndView displayAlert(Alert alert, HttpServletRequest req) throws ApplicationException {
		
		// Builds the alert screen shared by the editable and read-only paths. It loads the entity,
		// prepares the manual-alert queue list for closed alerts, and sets feature flags, the
		// high-risk warning and grouped activity history.
		long st = System.currentTimeMillis();
		
		Entity entity;
		// When the user may not see the entity, an empty entity is built from the alert's
		// identifiers and stored on the alert. The page then still shows the alert and its
		// history, with an access-denied message.
		try {			
			entity = alert.getEntity();
		} catch (AuthorizationException e) {
			// return empty form but still display alert history
			req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
			entity = EntityLoaderUtil.getEmptyEntity(alert.getAlertType(), alert.getEntityID(), 
					alert.getParentEntityID(), alert.getParentEntityType(),
					alert.getContactID(), alert.getContactType(), alert);
			alert.setEntity(entity);
		}
		long ed = System.currentTimeMillis();
		log.debug("*** Entity retrieval time:  " + (ed - st) + "ms");
		
		// Reinitialize alert queue list when alert is in CLOSED status
		if("CLOSED".equals(alert.getAlertStatus().trim()) && _authorizationManager.isAuthorizedForPrivilege("MANALERT")) {
			List<Map<String, Object>> inboundQueueList = _queueService.getInboundQueues();
			Map<String, Object> currentQueue = new HashMap<String, Object>();
			
			currentQueue.put("id", alert.getQueue().getId());
			currentQueue.put("name", alert.getQueue().getName());
			
			if(!ListUtil.isEmpty(inboundQueueList)) {
				for(Iterator itor=inboundQueueList.iterator(); itor.hasNext(); ) {
					Map<String, Object> queue = (Map<String, Object>)itor.next();
					
					// getId returns a long that is boxed to Long here, so an entry matches only if
					// its "id" value is stored as a Long.
					if(queue.containsKey("id") && queue.get("id").equals(alert.getQueue().getId())) {
						// Removing through the list rather than the iterator is followed at once
						// by break. The iterator is never advanced again, so no
						// ConcurrentModificationException follows.
						inboundQueueList.remove(queue);
						break;				
					}
				}
			} else {
				inboundQueueList = new ArrayList<Map<String, Object>>();
			}
			
			// The current queue entry carries only "id" and "name" and is always placed at index
			// 0.
			inboundQueueList.add(0, currentQueue);
			
			// Notify Manual Alert screen of necessary data
			ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
		}
		
		req.setAttribute("displayEntity", entity);
		req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());
		req.setAttribute("enableCreateAlertOnTrans", _configService.getSystemPropertyValueAsBoolean("analyst_alert_enable_createalert_on_trans", false));
		
		LocalizedCalendarUtil.configureRequest(req);
		
		// Sets "showWarning" when the entity's block codes match the queue's configured codes for
		// its block group.
		evalIfHighRisk(req, entity);

		// generate alert activity holder
		addAlertActivityToRequest(alert, req);
		
		req.setAttribute("userAlertTypes", _authorizationManager.getAlertTypes());
		req.setAttribute("enableAlertUpdate", _configService.getSystemPropertyValue("analyst_alert_enable_alert_update", "true"));
		req.setAttribute("enableClientControlGroups", _configService.getSystemPropertyValue("analyst.alert.enableClientControlGroups", "false"));
		
		req.setAttribute("alertInfoPanelDisplay", AlertInfoPanelDisplayEnum.fromString(
				_configService.getSystemPropertyValue(
						"analyst_alert_alert_info_panel_display")).toString());
		req.setAttribute("enableHTML", _configService.getSystemPropertyValueAsBoolean("analyst_memo_enable_html", false));
		req.setAttribute("memoMaxSize", _configService.getSystemPropertyValueAsInteger("analyst_memo_max_size", 1500));
		
		// Live analyst lists are looked up only for users who may add or remove list data.
		// "existEntityAnalystLists" is left unset for everyone else.
		if (_authorizationManager.isAuthorizedForPrivilege("ADDDATLIST")
				|| _authorizationManager.isAuthorizedForPrivilege("RMDATLIST")) {
			List<AnalystList> analystLists = _transactionService.getLiveAnalystLists(entity.getEntityType(), entity.getTenantOrgNodeName());
			req.setAttribute("existEntityAnalystLists", !analystLists.isEmpty());
			if (log.isDebugEnabled()) {
				log.debug(String.format("Found %d live analyst lists on alert type %s",
						(analystLists == null ? 0 : analystLists.size()),
						entity.getEntityType()));
			}
		}
		
		return new ModelAndView("fcmEntity");
		
	}
	
	/**
	 * Wraps each activity in a map and groups consecutive entries by queue. The first entry of
	 * each group gets lastActivityForQueue=true and queueActivityCount equal to the group size.
	 * Example: alert queue 1 with activity queues [2, 2, 3] gives a leader with count 2 and one
	 * with count 1. Entries before the first change, on the alert's own queue, get false and no
	 * count.
	 */
	private void addAlertActivityToRequest(Alert alert, HttpServletRequest req) {
		
		String reqAttrKey = "alertActivityHolderList";
		String activityKey = "activity";
		String activityCountKey = "queueActivityCount";
		String queueChangedKey = "lastActivityForQueue";
		
		List<DataTransferMap<String, Object>> activityList = alert.getAlertActivity();

		if (activityList != null) {
			// The comparison starts from the alert's current queue, so a first activity on another
			// queue opens a group immediately.
			long currentQueueID = alert.getQueue().getId();
			int activityCount = 0;
			Map<String, Object> lastActivityForQueue =  null;
			
			List<Map<String, Object>> modifiedActivityList = new ArrayList<Map<String, Object>>(activityList.size());
			
			for(DataTransferMap<String, Object> activity : activityList) {
				Map<String, Object> modifiedActivity = new HashMap<String, Object>();
				long queueID = activity.getLongValue("queueID");
				
				modifiedActivity.put(activityKey, activity);
				
				// we have a queue change
				if (currentQueueID != queueID) {
					// close the count of the previous queue, if any
					if (lastActivityForQueue != null) {
						// activityCount counts the entries after the leader, so the group size is
						// activityCount + 1.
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
			// last
			if (lastActivityForQueue != null) {
				lastActivityForQueue.put(activityCountKey, activityCount + 1);				
			}
			
			// With no activity list, no attribute is set.
			req.setAttribute(reqAttrKey, modifiedActivityList);
		}
	}
	
	/**
	 * Store the alert as checked out in the session checkout manager
	 * @param session
	 * @param alert
	 * @param serviceMode
	 * @param flushUnchekouts
	 */
	private void storeAlert(HttpSession session, Alert alert, AlertCheckoutManager.ServiceMode serviceMode, boolean flushUnchekouts) {
		
		// Records the alert as checked out in the session's manager. A null mode adds it without a
		// service mode.
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		if (serviceMode == null) {
			checkouts.addCheckout(alert);
		} else {
			checkouts.addCheckout(alert, serviceMode);
		}
		// When flushing, pending uncheckouts are released through the alert service before
		// addUncheckoutIfServiced decides whether this alert should be queued for release.
		if (flushUnchekouts) {
			checkouts.uncheckoutAlerts(_alertService);
		}
		checkouts.addUncheckoutIfServiced(alert);
		
		// Leaving outbound mode drops the session strategy, so a later outbound request with no
		// strategy parameter in direct service fails the strategy check, and priority service
		// starts with a fresh strategy and no change flag.
		if (!checkouts.isOutboundServiceMode())
			session.removeAttribute("strategySession");
		
	}
	
	/**
	 * Store the alert for viewing in the session checkout manager
	 * @param session
	 * @param alert
	 */
	private void storeAlertInSession(HttpSession session, Alert alert) {
		getAlertCheckoutManager(session).setViewAlert(alert);
	}
	
	/**
	 * Remove the current alert from the session checkout manager
	 * @param session
	 * @param serviced
	 * @param checkedIn
	 */
	private void removeAlert(HttpSession session, boolean serviced, boolean checkedIn) {
		// serviced tells the manager whether an action result was produced. checkedIn also drops
		// the alert's pending uncheckout. The current-alert pointer is always cleared last.
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		Alert alert = checkouts.getCurrentAlert();			
		checkouts.removeCheckout(alert, serviced);
		if (checkedIn) {
			checkouts.removeUncheckout(alert);
		}
		checkouts.removeCurrentAlert();			
	}
	
	/**
	 * Remove the current alert from the session checkout manager
	 * @param session
	 */
	private void removeAlertInSession(HttpSession session) {
		getAlertCheckoutManager(session).removeCurrentAlert();
	}

	/**
	 * Return the session checkout manager, creating it if missing
	 * @param session
	 */
	private AlertCheckoutManager getAlertCheckoutManager(HttpSession session) {
		// One manager is created per session, limited by the max-checkouts property and bound to
		// the current username. If creation fails, nothing is stored and null is returned, so the
		// next call tries again.
		AlertCheckoutManager checkouts = (AlertCheckoutManager)session.getAttribute("checkoutManager");
		if (checkouts == null) {
			try {
				checkouts = new AlertCheckoutManager(
						_configService.getSystemPropertyValueAsInteger("analyst_max_number_of_checkouts"),
						_authorizationManager.getUsername());
				session.setAttribute("checkoutManager", checkouts);
			} catch (Exception e) {
				log.error("Unable to instantiate AlertCheckoutManager due to missing analyst.maxNumberOfCheckouts or unauthorized user.", e);
			}
		}
		
		return checkouts;
	}
	
	/**
	 * Get the current alert from the session checkout manager
	 * @param session
	 */
	private Alert fetchCurrentAlert(HttpSession session) {
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		Alert alert = checkouts.getCurrentAlert();
		// An alert whose version equals the -16616 marker is discarded, and null is returned.
		// Callers then take the same path as when no alert is current.
		if (alert != null && alert.getVersion() == -16616) {
			// Alert marked as invalid. Throw away alert.
			log.error("Session alert:" + alert.getId() + " is in invalid state. " +
					  "Most Likely it is optimistic lock during session marshalling.");
			checkouts.removeCurrentAlert();
			alert = null;
		}
		
		return alert;
	}
	
	/**
	 * Perform the persistence of the user supplied action and also what actions to do afterwards.
	 * @param alert
	 * @param input
	 * @param groupCode
	 * @param serviceMethod
	 * @throws ApplicationException
	 */
	private void saveCallAction(
			Alert alert, 
			AlertServiceInput input, 
			String groupCode, 
			String serviceMethod,
			HttpSession session) throws ApplicationException {
		
		// The form's alert id and version must equal the session alert. Example: the session holds
		// alert 9 at version 4 and the form posts version 3 from an older page, so the save is
		// rejected before any copy.
		if (alert.getId() != input.getAlertID() || alert.getVersion() != input.getAlertVersion()) {
			throw new NavigationException();
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Saving Alert: User supplied into form:" + input.toString());
		}
		Action action = new Action();
		try {
			// A copy failure is logged and ends the save before anything is applied.
			BeanUtils.copyProperties(action, input);
		} catch (Exception e) {
			log.error("Error fetching alert action from form:" + e.getMessage());
			e.printStackTrace();
			throw new NavigationException();
		}
		if (log.isDebugEnabled()) {
			log.debug("Saving Alert: Action before business logic:" + action.toString());
		}
		// Group code and service method are set after the property copy, so they replace any
		// values the copy wrote.
		action.setUserGroupCode(groupCode);
		action.setServiceMethod(serviceMethod);
		
		// The action is applied with the form's confirmed-fraud and non-fraud transaction maps.
		// The last argument is true only for STAY.
		alert.doAction(action, input.getConfirmedFraudTransactionsMap(),
				input.getNonFraudTransactionsMap(), input.getAfterSaveOptionEnum().equals(AlertServiceInput.AfterSaveOption.STAY));

		// Runs only after doAction returns. The alert counts as serviced when the action got a
		// result id, and it is checked in unless the analyst chose STAY.
		removeAlert(session, action.getResultId() != null, !input.getAfterSaveOptionEnum().equals(AlertServiceInput.AfterSaveOption.STAY));
		
		if (log.isDebugEnabled()) {
			log.debug("Saving Alert: Action after Business logic(saved):" + action.toString());
		}
		
	}
	
	/**
	 * Return the group code for the current user
	 * @param session
	 * @throws ServiceException
	 */
	private String getGroupCode(HttpSession session) throws ServiceException {
		
		// The group code is fetched from the service once per session and cached under
		// "userGroupCode".
		String groupCode = (String)session.getAttribute("userGroupCode");
		if (groupCode == null) {
			groupCode = _groupService.getUserGroupCode();
			session.setAttribute("userGroupCode", groupCode);
		}
		
		return groupCode;
		
	}
	
	/**
	 * Set attribute list to highlight block codes if this entity has any.
	 * @param req
	 * @param entity
	 */
	private void evalIfHighRisk(HttpServletRequest req, Entity entity) throws ServiceException {
		
		// The warning is shown when a block rule of type "S" contains either system block code, or
		// one of type "T" contains the transaction block code. Example: system block "B1" and an S
		// rule holding {B1, B7} set showWarning true. Without a block group code no rules are read
		// and the value stays false.
		Boolean showWarning = false;
		String groupCode = entity.getBlockGroupCode();
		String primaryBlock = entity.getSystemBlock1().getCode();
		String secondaryBlock = entity.getSystemBlock2().getCode();
		String transactionBlock = entity.getTransactionBlock().getCode();
		
		if (groupCode != null) {
			// Rules are read for the queue of the entity's current alert, combined with the
			// entity's block group.
			Long queueId = entity.getCurrentAlert().getQueue().getId();
			List<Map<String, Object>> blockCodes = _queueService.getQueueBlockCodesForGroup(queueId, groupCode);
			for (int i = 0; i < blockCodes.size(); i++) {
				Set<String> blockCode = (Set<String>)blockCodes.get(i).get("blockCode");
				String blockType = (String)blockCodes.get(i).get("blockType");
				if ("S".equals(blockType) && (blockCode.contains(primaryBlock) || blockCode.contains(secondaryBlock))) {
					showWarning = true;
					break;
				} else if ("T".equals(blockType) && blockCode.contains(transactionBlock)) {
					showWarning = true;
				}
			}
		}
		
		req.setAttribute("showWarning", showWarning);
		
	}

	/**
	 * Release a contact suspension requested by the user on an alert
	 * @param alert
	 */
	private void unsuspendContact(Alert alert) {
		
		// The release is attempted only when the alert has a contact id and a tenant org node id.
		// A service failure is logged and swallowed, so wrapup's navigation continues.
		try {
			if (alert != null &&
					alert.getContactID() != null &&
					alert.getTenantOrgNodeId() != null) {
				_alertService.unsuspendContact(alert.getContactType(), alert.getContactID(), alert.getTenantOrgNodeId());
			}
		} catch (ServiceException e) {
			log.error("Failed to release contact suspension by user from alert id=" + alert.getId(), e);
		}
		
	}
	
}
