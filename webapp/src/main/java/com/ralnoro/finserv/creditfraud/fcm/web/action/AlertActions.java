/*
 * Handles the analyst's alert screens as one Struts dispatch action, where a request parameter
 * picks the public method and each method returns a forward or a redirect to a named mapping. The
 * checkout, outbound, modify and view handlers load an alert through the alert service. They then
 * hand it to a per-session AlertCheckoutManager, which holds the current alert, the checkout list
 * and the service mode. Later requests such as wrapup, pause, unpause, marking and reload read the
 * alert back from that manager, and most of them stop when it is absent or has a different id.
 * Display runs through editAlert (store, then redirect to view), then editAlertInSession (adds
 * routing and blocking data), then viewAlert (loads the entity and sets page attributes). Most
 * failures become confirmationMessage and errorMessage request attributes with a forward to the
 * main menu or a status page.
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
import com.ralnoro.finserv.creditfraud.fcm.web.AlertCheckoutManager.ServiceMode;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.StrategySession;
import com.ralnoro.finserv.creditfraud.fcm.web.WorkListItem;
import com.ralnoro.finserv.creditfraud.fcm.web.form.AlertForm;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * <p>Action Class representing a group of methods.</p>
 *
 * <p>This class is extended from the Struts Dispatch Action, in order
 * to support related actions (in this case, the alert actions such as
 * 'checkout', 'wrapup', etc.) within a common form {@link AlertForm}.
 * In order to use this action, the request is routed by the <em>parameter</em>
 * URL parameter as opposed to the <em>path</em> parameter.</p>
 */
public class AlertActions extends DispatchAction {

	/**
	 * Audit trail logger, kept separate from the diagnostic log below. Successes are written at
	 * warn or info level and failures at error level, with entity details formatted through
	 * AuditUtil.
	 */
	private static final Logger	audit			= LogManager.getLogger("Audit.Analyst.AlertActions");
	/**
	 * Request attribute names under which editAlertInSession publishes the routing queues, fraud
	 * types and text proofs for the edit view.
	 */
	private static final String	ROUTING_QUEUES			= "routingQueues";

	private static final String	FRAUD_TYPES				= "fraudTypes";

	private static final String	TEXT_PROOFS				= "textProofs";

	private static final Log	log						= LogFactory.getLog(AlertActions.class);
	/**
	 * Struts 1 creates one instance of an action class and shares it among all requests. These
	 * fields therefore hold only service references fetched once in the constructor, and anything
	 * per user lives in the HTTP session.
	 */
	private AppRegistry			_appRegistry;
	private AlertService		_alertService;
	private GroupService		_groupService;
	private QueueService		_queueService;
	private AnalystAuditTrailService _auditService;
	private AuthorizationManager _authorizationManager;
	private ConfigurationService _configService;
	private TransactionService _transactionService;
	private LookupListService _lookupListService;
	/**
	 * Resolved when the instance is built, from the same registry the constructor uses. It
	 * localizes the error text placed in errorMessage attributes for the request's locales.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * No argument constructor gets and saves references to frequently used
	 * services and managers to avoid going back to app registry each time
	 */
	public AlertActions() {
		// Beans are looked up by registry name and cast to their service types once, so the
		// handlers below never go back to the registry.
		_appRegistry 			= AppRegistryFactory.getAppRegistry();
		_alertService 			= (AlertService) 					_appRegistry.getBean("alertService");
		_groupService 			= (GroupService) 					_appRegistry.getBean("groupService");
		_configService 			= (ConfigurationService) 			_appRegistry.getBean("configurationService");
		_queueService 			= (QueueService) 					_appRegistry.getBean("queueService");
		_auditService 			= (AnalystAuditTrailService) 		_appRegistry.getBean("analystAuditTrailService");
		_authorizationManager 	= (AuthorizationManager) 			_appRegistry.getBean("authorizationManager");
		_transactionService	 	= (TransactionService) 				_appRegistry.getBean("transactionService");
		_lookupListService	 	= (LookupListService) 				_appRegistry.getBean("lookupListService");
	}

	@CSRFProtect
	@Audit(action = "CHECKOUT")
	public ActionForward checkout(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		// getSession(false) never creates a session, so this handler and the helpers it calls
		// assume the analyst already has one.
		HttpSession session = req.getSession(false);
		audit.debug("Checking out alert {} ...", req.getParameter("alert"));
		Long alertId = null;
		// A non-numeric alert parameter makes the Long constructor throw NumberFormatException out
		// of the method. Only a missing parameter reaches the NavigationException below.
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}

		if (alertId == null) {
			log.error("Alert ID missing or not valid when trying to checkout alert.");
			throw new NavigationException();
		}

		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		// When no checkout slot is free, the alert can still be checked out if isOnExistingContact
		// accepts the pre-checkout info the service returns for it. Otherwise the analyst stays on
		// the view page with the limit message.
		if (!checkouts.isCheckoutAvailable()) {
			DataTransferMap<String, Object> alertInfo = _alertService.getAlertPreCheckoutInfo(alertId);
			if (!checkouts.isOnExistingContact(alertInfo)) {
				audit.error("Checking out alert {} failed, reached max checkout alerts.", alertId);
				log.error("Cannot checkout any more alerts.  Reached max checkout alerts.");
				// confirmationMessage holds a resource key and confirmationMsgParams holds its
				// format argument, while errorMessage holds text already localized here. The class
				// sets these attributes together on each failure path.
				req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.checkout.reachedMaxCheckouts.txt", req.getLocales()));
				return mapping.findForward("view");
			}
		}

		Alert alert = null;
		try{

			// Only the exact string "true" in the force parameter selects the forced checkout. Any
			// other value, including "TRUE" or no value at all, takes the normal path.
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
		}catch (OptimisticLockException e){
			audit.error("Checking out alert {} failed unexpectedly.", alertId);
			if(log.isDebugEnabled())
				log.debug("Optimistic Lock:" + e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			return mapping.findForward("analystMainMenu");

		}catch (ServiceException e){
			audit.error("Checking out alert {} failed unexpectedly.", alertId);
			if(log.isDebugEnabled())
				log.debug("Failure to get Alert:" + e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

			return mapping.findForward("analystMainMenu");
		}

		// checkoutAlert returning null without throwing is treated as an application error rather
		// than sent back to the menu.
		if (alert == null) {
			log.error("Unexpected Error. Alert:" + alertId	+ " cannot be checked out.");
			throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.checkout.msg1.txt"));
		}

		if (audit.isWarnEnabled()) {
			audit.warn("Checked out alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));
		}
		if(log.isDebugEnabled()){
			log.debug("Successful Alert checked out:  " + alert.getId());
		}

		// editAlert records the checkout in inbound mode, flushes pending uncheckouts and
		// redirects the browser to the view handler.
		return editAlert(alert, ServiceMode.inboundMode, mapping, req);
	}

	/**
	 * Get the next alert to process either based from the selected strategy,
	 * or based on the alert priority.
	 */
	@CSRFProtect
	@Audit(action = "CHECKOUT")
	public ActionForward outbound(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		// Tracks whether the strategy changed
		Boolean isChangedStrategy = Boolean.FALSE;

		HttpSession session = req.getSession(false);
		audit.debug("Requesting alert outbound servicing ...");

		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		// Outbound servicing is refused while the session's checkout manager holds any checkout,
		// and the analyst is sent to the main menu with the stopped message.
		if (!checkouts.isCheckoutEmpty()) {
			audit.error("Outbound request failed, alert(s) being checked out.");
			log.error("Cannot execute outbound servicing with 1+ alerts checked out.");
			req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.servicingStopped.txt");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.outbound.alertsCheckedOut.txt", req.getLocales()));
			return mapping.findForward("analystMainMenu");
		}

		String serviceType;
		// The service type is chosen in this order: the request parameter, then the value already
		// in the session, then "directService". The chosen value is written back to the session,
		// so later outbound calls without the parameter reuse it.
		if(req.getParameter("sasfcmServiceType") != null){
			serviceType = req.getParameter("sasfcmServiceType");
			session.setAttribute("sasfcmServiceType", serviceType);
		}
		else if(session.getAttribute("sasfcmServiceType") != null){
			serviceType = (String)session.getAttribute("sasfcmServiceType");
		}
		else{
			//direct service should be default service type
			serviceType = "directService";
			session.setAttribute("sasfcmServiceType", serviceType);
		}

		if(log.isDebugEnabled()){
			log.debug("Outbound: Fetching an Alert using service type:" + serviceType);
		}

		Alert alert;
		// Any service type other than "directService" falls to the priority branch below.
		if("directService".equals(serviceType)){
			//get strategy:  first check if the strategy was passed on the request
			Long strategyId = null;
			// A strategy in the request replaces the session's StrategySession, so later outbound
			// requests without the parameter keep using it. A non-numeric value throws
			// NumberFormatException.
			if (req.getParameter("strategy") != null) {
				strategyId = new Long(req.getParameter("strategy"));
				session.setAttribute("strategySession", new StrategySession(strategyId));
			} else if (session.getAttribute("strategySession") != null) {
				strategyId = ((StrategySession) session.getAttribute("strategySession")).getStrategyId();
			}

			if (strategyId == null) {
				log.error("Strategy ID is missing.");
				throw new NavigationException();
			}
			try {
				if(log.isDebugEnabled()){
					log.debug("Using Strategy:" + strategyId);
				}
				alert = _alertService.getNextAlert(strategyId);
			} catch (NoMoreAlertsException ne) {
				// The strategy name is needed only for the message. It is found by matching the
				// "id" entry of each map in the session's strategyList, and it stays empty when
				// nothing matches.
				List<Map<String, Object>> strategyList = (List<Map<String, Object>>) session.getAttribute("strategyList");
				String strategyName = "";

				for (Map<String, Object> strategy : strategyList) {
					if (strategyId.equals(strategy.get("id"))) {
						strategyName = strategy.get("name").toString();
						break;
					}
				}
				audit.error("Outbound request failed, no more alerts using direct servicing for strategy {}.", strategyName);
				if (log.isInfoEnabled()){
					log.info("No More Alerts in Strategy:  " + strategyName + "(" + strategyId + ") for user " + _authorizationManager.getUsername());
				}
				req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.noAlerts.fmt.txt");
				req.setAttribute("confirmationMsgParams", strategyName);
				return mapping.findForward("analystMainMenu");
			}
		}
		else{
			//priority service
			try {
				// The no-argument getNextAlert takes no strategy; the returned alert reports the
				// strategy it came from, and that is compared with the session's. Example: session
				// strategy 4 and an alert from strategy 7 set changedStrategy to true and replace
				// the StrategySession with 7. With no session strategy, 7 is stored and the flag
				// stays false.
				alert = _alertService.getNextAlert();

				Long currentStrategy = null;
				if (session.getAttribute("strategySession") != null) {
					currentStrategy = ((StrategySession) session.getAttribute("strategySession")).getStrategyId();
				}

				long nextStrategy = alert.getStrategyId();

				if(currentStrategy == null){
					StrategySession ss = new StrategySession(new Long(nextStrategy));
					session.setAttribute("strategySession", ss);
				}else if(currentStrategy.longValue() != nextStrategy){
					isChangedStrategy = Boolean.TRUE;
					StrategySession ss = new StrategySession(new Long(nextStrategy));
					session.setAttribute("strategySession", ss);
				}

				if(log.isDebugEnabled()){
					log.debug("Priority Service: got alert from strategy:" + alert.getStrategyId() + ".");
				}
			} catch (NoMoreAlertsException ne) {
				audit.error("Outbound failed, no more alerts using priority servicing.");
				if (log.isInfoEnabled()){
					log.info("No More Alerts using priority servicing for user " + _authorizationManager.getUsername());
				}
				req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.noAlertsInServicing.txt");
				return mapping.findForward("analystMainMenu");
			}
		}

		// Reached only when the service returns null instead of throwing NoMoreAlertsException.
		if (alert == null) {
			audit.error("Outbound failed unexpectedly.");
			log.error("Unexpected Error. Failure to fetch alerts in outbound mode.");
			throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.outbound.msg1.txt"));
		}

		if (audit.isWarnEnabled()) {
			audit.warn("Checked out alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));
		}
		// The flag stays FALSE on the direct branch and when the priority branch finds no earlier
		// strategy in the session.
		req.setAttribute("changedStrategy", isChangedStrategy);
		// storeAlert removes the StrategySession whenever the manager does not report outbound
		// mode after this checkout is added.
		return editAlert(alert, ServiceMode.outboundMode, mapping, req);
	}

	/**
	 * An alert to modify is an alert that was already checked-out.
	 */
	@CSRFProtect
	@Audit(action = "CHECKOUT")
	public ActionForward modify(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		HttpSession session = req.getSession(false);
		audit.debug("Retrievhing checked-out alert {} ...", req.getParameter("alert"));
		Long alertId = null;
		// The alert id comes from the request, else from the form's nextAlertID, else from the
		// checkout manager's next alert id. Only when all three are absent does the
		// NavigationException below fire.
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		} else {
			AlertForm aForm = (AlertForm) form;
			alertId = aForm.getNextAlertID();

			if (alertId == null) {
				alertId = getAlertCheckoutManager(session).getNextAlertID();
			}
		}

		if (alertId == null) {
			log.error("Alert ID missing when trying to fetch outstanding alert.");
			throw new NavigationException();
		}

		if(log.isDebugEnabled()){
			log.debug("Modifying already checked-out alert:" + alertId);
		}

		Alert alert = fetchCurrentAlert(session);
		// When the session already holds this alert, no service call is made. The entity is
		// flagged for reloading and the browser is redirected to view, which finds the alert in
		// session.
		if ((alert != null) && (alert.getId() == alertId.longValue())) {
			//The pojo for this alert is still in session
			//Reset the reload flag in order for entity to be reloaded when alert is redisplayed
			alert.setReloadEntity();
			if (audit.isInfoEnabled()) {
				audit.info("Retrieved checked-out alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));
			}
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
			redirect.addParameter("alert", alert.getId());
			return redirect;
		}else{
			//fetch alert from DB
			if(log.isDebugEnabled()){
				log.debug("Refetching alert from service.");
			}
			try{
				// Otherwise the alert is reloaded by a forced checkout. A lock conflict or service
				// failure returns to the menu, as in checkout, but with the modify message keys.
				alert = _alertService.checkoutAlert(alertId, true);
			} catch (OptimisticLockException e){
				audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
				if(log.isDebugEnabled())
					log.debug("Optimistic Lock:" + e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				req.setAttribute("lockingError", Boolean.TRUE);
				return mapping.findForward("analystMainMenu");

			}catch (ServiceException e){
				audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
				if(log.isDebugEnabled())
					log.debug("Failure to get Alert:" + e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

				return mapping.findForward("analystMainMenu");
			}

			if(alert == null){
				audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
				throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.modify.msg1.txt"));
			}

			if(log.isDebugEnabled()){
				log.debug("Outstanding Alert retrieved :  " + alert.getId());
			}
			if (audit.isWarnEnabled()) {
				audit.warn("Checked out alert {} {} forcefully.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));
			}

			return editAlert(alert, ServiceMode.inboundMode, mapping, req);
		}

	}

	@Audit(action = "VIEW")
	public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		HttpSession session = req.getSession(false);
		audit.debug("Viewing alert {} ...", req.getParameter("alert"));
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}

		if (alertId == null) {
			log.error("Trying to view alert but Alert ID missing.");
			throw new NavigationException();
		}
		
		// MaskingWebUtil prepares masking for this request and reports whether it applies. Here
		// the result is used only in the audit lines below.
		boolean masked = MaskingWebUtil.configureRequest(req);

		Alert alert = fetchCurrentAlert(session);
		if(log.isDebugEnabled()){
			log.debug("Trying to view alert:" + alertId);
		}
		// An alert that is already current in the session is shown in edit form without any
		// service call.
		if ((alert != null) && (alert.getId() == alertId.longValue())) {
			//The pojo for this alert is still in session
			if(log.isDebugEnabled()){
				log.debug("This alert is already in session:" + alertId);
			}
			if (audit.isInfoEnabled()) {
				audit.info("Viewed alert {} {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityType(), alert.getParentEntityID(), alert.getContactType(), alert.getContactID()), AuditUtil.formatMasked(masked));
			}
			return editAlertInSession(alert, mapping, req);
		}else{
			//retrieve alert from DB
			if(log.isDebugEnabled()){
				log.debug("Fetching the alert from DB:" + alertId);
			}

			try{
				alert = _alertService.getAlert(alertId);
			} catch (ServiceException e){
				audit.error("Viewing alert {} failed unexpectedly.", alertId);
				if(log.isDebugEnabled())
					log.debug("Failure to get Alert:" + e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.alert.action.view.notRetrieved.fmt.txt");
				req.setAttribute("confirmationMsgParams", alertId);
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

				return mapping.findForward("analystMainMenu");
			}

			if(alert == null){
				audit.error("Viewing alert {} failed unexpectedly.", alertId);
				log.error("Unexpected Error. Unable to get Alert:" + alertId);
				throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.view.msg1.fmt.txt", new String[] {alertId.toString()}));
			}

			if(log.isDebugEnabled()){
				log.debug("Successful viewing Alert:  " + alert.getId());
			}
			if (audit.isInfoEnabled()) {
				audit.info("Viewed alert {} {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityType(), alert.getParentEntityID(), alert.getContactType(), alert.getContactID()), AuditUtil.formatMasked(masked));
			}
			// If the current user is the alert's checkout user, the alert is registered as a
			// checkout with no service mode and without flushing uncheckouts, then shown for
			// editing. Anyone else gets the read-only display below.
			if(_authorizationManager.getUsername().equals(alert.getCheckoutUser())){
				//store the alert in session because user is in possession of the checked out alert
				storeAlert(session, alert, null, false);
				return editAlertInSession(alert, mapping, req);
			}
		}

		// For a viewer who does not own the checkout, the alert is kept only as the manager's view
		// alert. It is shown through viewAlert, which skips the routing queue, fraud type and
		// block date attributes that editing adds.
		storeAlertInSession(session, alert);
		return viewAlert(alert, mapping, req);

	}

	@CSRFProtect
	@Audit(action = "SERVICE")
	public ActionForward wrapup(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		ActionForward forward;
		audit.debug("Servicing alert ...");
		HttpSession session = req.getSession(false);
		// fetchCurrentAlert returns null when the session has no current alert or holds one in the
		// marked invalid state. Both cases are reported like a lock failure, with lockingError
		// set.
		Alert alert = fetchCurrentAlert(session);

		if (alert == null) {
			req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
			req.setAttribute("lockingError", Boolean.TRUE);
			forward = mapping.findForward("analystMainMenu");
		} else {
			if(log.isDebugEnabled()){
				log.debug("Saving alert:" + alert.getId());
			}

			AlertForm aForm 			= (AlertForm) form;
			AlertCheckoutManager checkouts 	= getAlertCheckoutManager(session);

			try {
				aForm.setLocale(req.getLocale());

				// A form with no entered data skips the save, records no action and only drops the
				// alert as current in the manager. The after-save option below still decides where
				// the analyst goes next.
				if (aForm.isDirty()) {
					//TODO: what happens if we update alertType/entityID on wrapup?  we may hit an OptimisticLockException
					if (checkouts.isPreServiceMode()) {
						checkouts.addCheckout(alert, ServiceMode.inboundMode);
					}

					// The service method given to the action is "OUT" when the manager is in
					// outbound mode and "INB" otherwise. getGroupCode caches the group code in the
					// session.
					saveCallAction(alert, aForm, getGroupCode(session), checkouts.isOutboundServiceMode() ? "OUT" : "INB", session);

					if (audit.isWarnEnabled()) {
						audit.warn("Serviced alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()));
					}
				} else {
					checkouts.removeCurrentAlert();
					if(log.isDebugEnabled()){
						log.debug("Skipped saving alert action, no data supplied into form: " + aForm.toString());
					}
				}

				// STAY redirects back to the view of the same alert, CONTINUE moves on to further
				// work, and any other option redirects to the main menu. A redirect makes the
				// browser issue a new GET, so reloading the resulting page does not post the save
				// again.
				if (aForm.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.STAY)) {
					ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
					redirect.addParameter("alert", alert.getId());
					forward = redirect;
				} else if (aForm.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.CONTINUE)) {
					// A form nextAlertID that differs from the saved alert goes straight to
					// nextAlert. Only when it is null or the same alert does the code release the
					// contact in outbound mode and ask the manager what comes next. Example:
					// saving alert 10 with nextAlertID 12 forwards to nextAlert, while nextAlertID
					// 10 or null falls through.
					if ((aForm.getNextAlertID() != null) && aForm.getNextAlertID().longValue() != alert.getId()) {
						forward = mapping.findForward("nextAlert");
					}else{

						if (checkouts.isOutboundServiceMode()) {
							unsuspendContact(alert);
						}
						if (checkouts.hasNextAlertID()) {
							// The order of choice is a pending next alert in the manager, then, in
							// outbound mode, the outbound handler for a fresh alert, and otherwise
							// the menu.
							forward = mapping.findForward("nextAlert");
						}else if (checkouts.isOutboundServiceMode()) {
							forward = mapping.findForward("outbound");
						}else{
							forward = new ActionRedirect(mapping.findForward("analystMainMenu"));
						}
					}

				} else {
					forward = new ActionRedirect(mapping.findForward("analystMainMenu"));
				}

			} catch (OptimisticLockException e) {
				audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
				if(log.isDebugEnabled())
					log.debug("Optimistic lock:" + e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
				req.setAttribute("lockingError", Boolean.TRUE);
				forward = editAlertInSession(alert, mapping, req);

			}catch (ServiceException e){
				audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
				if(log.isDebugEnabled())
					log.debug("Save failure:" + e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				forward = editAlertInSession(alert, mapping, req);
			}
		}

		return forward;
	}

	@CSRFProtect
	@Audit(action = "SERVICE")
	public ActionForward pause(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		ActionForward forward;
		audit.debug("Pausing alert {} ...", req.getParameter("alert"));
		HttpSession session = req.getSession(false);
		Long alertId = null;
		// Unlike the other handlers, this one swallows a non-numeric alert parameter, leaving
		// alertId null so that it ends in the NavigationException below.
		if (req.getParameter("alert") != null) {
			try{
				alertId = new Long(req.getParameter("alert"));
			}catch(NumberFormatException n){
			}
		}

		if (alertId == null) {
			log.error("Alert ID missing while trying to pause alert.");
			throw new NavigationException();
		}

		if(log.isDebugEnabled()){
			log.debug("Analyst Pause on alert:" + alertId);
		}
		Alert alert = fetchCurrentAlert(session);
		// Pausing requires the same alert to be current in the session. A missing or different
		// alert is a navigation error, not an on-page message.
		if ((alert == null) || (alert.getId() != alertId.longValue())) {
			audit.error("Pausing alert {} failed, alert not checked out.", alertId);
			log.error("Trying to pause alert when no alert is checked out.");
			throw new NavigationException();
		}

		try{
			// The session alert's version goes with the call, and a conflict comes back as the
			// OptimisticLockException handled below.
			_auditService.pauseAlert(alertId, alert.getVersion());

			audit.warn("Paused alert {}.", alert.getId());
			
			// On success the browser is redirected to the pause mapping, carrying the alert id.
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("pause"));
			redirect.addParameter("alert", alertId);
			forward = redirect;
		} catch (OptimisticLockException e) {
			audit.error("Pausing alert {} failed unexpectedly.", alert.getId());
			if(log.isDebugEnabled())
				log.debug("Optimistic Lock:" + e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.alert.action.pause.notPaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			forward = mapping.findForward("analystMainMenu");
		}
		return forward;
	}

	@CSRFProtect
	@Audit(action = "SERVICE")
	public ActionForward unpause(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		ActionForward forward;
		audit.debug("Unpausing alert {} ...", req.getParameter("alert"));
		HttpSession session = req.getSession(false);
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}

		if (alertId == null) {
			log.error("Alert ID missing while trying to unpause alert.");
			throw new NavigationException();
		}

		if(log.isDebugEnabled()){
			log.debug("Analyst Un-Pause on alert:" + alertId);
		}
		Alert alert = fetchCurrentAlert(session);
		if ((alert == null) || (alert.getId() != alertId.longValue())) {
			audit.error("Unpausing alert {} failed, alert not checked out.", alertId);
			log.error("Trying to unpause alert when no alert is checked out.");
			throw new NavigationException();
		}

		try{
			// unpauseAlert returns a new version, which is stored on the session alert. Later
			// versioned checks, such as the form version comparison in saveCallAction, then
			// compare against the current value.
			int newVersion = _auditService.unpauseAlert(alertId, alert.getVersion());

			alert.setVersion(newVersion);

			audit.warn("Unpaused alert {}.", alert.getId());
			
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
			redirect.addParameter("alert", alert.getId());
			forward = redirect;
		} catch (OptimisticLockException e) {
			audit.error("Unpausing alert {} failed unexpectedly.", alert.getId());
			if(log.isDebugEnabled())
				log.debug("Optimistic Lock:" + e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.alert.action.unpause.notUnpaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			forward = mapping.findForward("analystMainMenu");
		}
		return forward;
	}

	public ActionForward viewCallScripts(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

		HttpSession session = req.getSession(false);
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}

		if (alertId == null) {
			log.error("Alert ID missing when trying to view call scripts.");
			throw new NavigationException();
		}

		if(log.isDebugEnabled()){
			log.debug("View call scripts for alert:" + alertId);
		}

		// Call scripts come only from the alert current in the session, together with its
		// strategy's default script. No service call is made, and any other alert id is a
		// navigation error.
		Alert alert = fetchCurrentAlert(session);
		if (alert != null && alert.getId() == alertId.longValue()) {
			req.setAttribute("alertCallScripts", alert.getCallScripts());
			req.setAttribute("defaultCallScript", alert.getStrategyDefaultCallScript());
			return mapping.findForward("viewCallScripts");
		} else {
			log.error("Alert is not in session when trying to view call scripts.");
			throw new NavigationException();
		}
	}

	public ActionForward viewMaps(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

		// When analyst.defaultTimeZoneMap holds a non-empty value, the browser is redirected there
		// and null is returned, which tells Struts the response is already complete. An
		// IOException from the redirect is printed and the method falls through to the built-in
		// map page.
		String defaultMap = _configService.getSystemPropertyValue("analyst.defaultTimeZoneMap");
		if (defaultMap != null && defaultMap.length() > 0) {
			try {
				res.sendRedirect(defaultMap);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		req.setAttribute("defaultMap", "analyst/usZones.jsp");
		// serverTime carries the server clock in epoch milliseconds.
		req.setAttribute("serverTime", new Long(System.currentTimeMillis()));
		return mapping.findForward("viewMaps");
	}

	/**
	 * Create manual Alert
	 */
	@CSRFProtect
	@Audit(action = "CREATE")
	public ActionForward createManual(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		ActionForward forward;
		audit.debug("Creating a manual alert ...");
		HttpSession session = req.getSession(false);

		try {
			AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
			// Creating a manual alert counts against the same checkout limit as checkout, but
			// without checkout's allowance based on isOnExistingContact.
			if (!checkouts.isCheckoutAvailable()) {
				audit.error("Creating manual alert failed, reached max checkout alerts.");
				log.error("Creating manual alert failed, reached max checkout alerts");
				req.setAttribute("confirmationMessage", "fcm.alert.action.createManualFailed.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.action.checkout.reachedMaxCheckouts.txt", req.getLocales()));
				forward = mapping.findForward("view");
			}else{
				// Entity fields are not read from request parameters. The dataKey parameter
				// selects a map held in the session's sensitive data cache, and EntityType.valueOf
				// converts its type names.
				Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
				EntityType alertType 		= EntityType.valueOf(entityData.get("entityType"));
				String alertValue 			= entityData.get("entityID");
				String parentEntityID 		= entityData.get("parentEntityID");
				EntityType parentEntityType = EntityType.valueOf(entityData.get("parentEntityType"));
				String contactID 			= entityData.get("contactID");
				EntityType contactType 		= EntityType.valueOf(entityData.get("contactType"));
				String orgName 				= entityData.get("orgNodeName");

				String queueID 				= req.getParameter("queueID");
				String alertReason			= req.getParameter("alertReason");

				// The entity id and org name must be non-blank and a queue id must be present.
				// Long.parseLong below throws NumberFormatException for a non-numeric queue id.
				if(StringUtil.isEmptyIgnoreSpace(alertValue) || StringUtil.isEmptyIgnoreSpace(orgName) || queueID == null){
					audit.error("Creating manual alert failed, missing out key data.");
					log.error("Creating manual alert failed, missing out key data: alert value, multi-org, or queue ID.");
					throw new NavigationException();
				}

				if(log.isDebugEnabled()){
					log.debug("Session size before creating manual Alert = " + DebugUtil.getSessionSize(session));
				}

				Alert newAlert = _alertService.createManualAlert(alertType, alertValue,
						parentEntityID, parentEntityType,
						contactID, contactType,
						orgName, getGroupCode(session), Long.parseLong(queueID), alertReason);

				log.info("Manual alert created:  " + newAlert.getId());

				// A work list entry built from the entity id and type is removed through
				// WorkListItem's equality, so the list no longer offers the entity that was just
				// alerted.
				List workList = (List) session.getAttribute("workList");
				if (!ListUtil.isEmpty(workList)) {
					WorkListItem temp = new WorkListItem();
					temp.setEntityID(alertValue);
					temp.setEntityType(alertType.toString());

					workList.remove(temp);
				}

				// The new alert is registered in the session only when the service checked it out
				// to the current user; the stored user name is trimmed before comparing. It is
				// stored as an inbound checkout without flushing uncheckouts.
				if (newAlert.getCheckoutUser() != null && newAlert.getCheckoutUser().trim().equals(_authorizationManager.getUsername())) {
					storeAlert(session, newAlert, ServiceMode.inboundMode, false);
				}

				if(log.isDebugEnabled()){
					log.debug("Session size after Manual Alert = " + DebugUtil.getSessionSize(session));
				}

				if (audit.isWarnEnabled()) {
					audit.warn("Created manual alert {} on {}.", newAlert.getId(), AuditUtil.formatEntity(newAlert.getAlertType(), newAlert.getEntityID()));
				}
				// Either way the browser goes to view for the new alert. If the alert was not
				// stored here, view loads it from the service.
				ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
				redirect.addParameter("alert", newAlert.getId());
				forward = redirect;

			}
		} catch (ServiceException e) {
			audit.error("Create manual alert failed unexpectedly.");
			if(log.isDebugEnabled())
				log.debug("Failure to create alert:" + e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.alert.action.createManualFailed.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
			forward = mapping.findForward("analystMainMenu");
		}
		return forward;
	}

	@CSRFProtect
	@Audit(action = "CREATE")
	public ActionForward createAlertFromTransaction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		audit.debug("Creating a manual alert from transaction {} ...", req.getParameter("txnID"));
		try {
			HttpSession session = req.getSession(false);
			// This handler checks for a missing session itself. Every path, including failures,
			// ends at the alertCreationStatus forward, with any error text in errMsg.
			if(session == null) {
				throw new NavigationException();
			}

			String txnAcronym = req.getParameter("txnAcronym");
			String txnID = req.getParameter("txnID");
			String alertType = req.getParameter("alertType");
			String alertReason = req.getParameter("alertReason");

			if(txnAcronym == null || txnID == null || alertType == null){
				throw new NavigationException();
			}

			Long alertID = null;
			Integer alertVersion = null;
			try {
				// Both source values must parse. A missing or non-numeric value fails in valueOf
				// and becomes a navigation error.
				alertID = Long.valueOf(req.getParameter("sourceAlertID"));
				alertVersion = Integer.valueOf(req.getParameter("sourceAlertVersion"));
			} catch (Exception e) {
				log.error("Missing required sourceALertID and/or sourceAlertVersion.", e);
				throw new NavigationException();
			}

			Alert sourceAlert = this.fetchCurrentAlert(session);
			// The source alert must be the session's current alert with the same id and version,
			// so a page showing an older version of the alert is rejected with its own message.
			if(sourceAlert == null || sourceAlert.getId() != alertID.longValue() || sourceAlert.getVersion() != alertVersion.intValue()){
				throw new ServiceException(new ResourceEntry("fcm.alert.createAlertOnTransactionError2.txt"));
			}

			Alert newAlert = _alertService.createAlertFromTransaction(Long.valueOf(txnID), txnAcronym,
					EntityType.valueOf(alertType), sourceAlert, alertReason);
			req.setAttribute("newAlert", newAlert);

			log.info("Alert created or retrieved:  " + newAlert.getId());

			// isSameContact is true only when both alerts have a contact type and a contact id and
			// both match; types are compared by their getType value. Any missing piece gives
			// false.
			boolean isSameContact = (newAlert.getContactType() != null && sourceAlert.getContactType() != null
			            && newAlert.getContactID() != null && sourceAlert.getContactID() != null
			            && newAlert.getContactType().getType().equals(sourceAlert.getContactType().getType())
			            && newAlert.getContactID().equals(sourceAlert.getContactID()));
			req.setAttribute("isSameContact", isSameContact);

			if (audit.isWarnEnabled()) {
				audit.warn("Created manual alert {} on {}.", newAlert.getId(), AuditUtil.formatEntity(newAlert.getAlertType(), newAlert.getEntityID()));
			}
		} catch (ServiceException e) {
			audit.error("Creating manual alert from transaction {} failed unexpectedly.", req.getParameter("txnID"));
			log.error("Creating alert from transaction failed.", e);
			req.setAttribute("errMsg", e.getLocalizedMessage(req.getLocales()));
		} catch (Exception e) {
			audit.error("Creating alert from transaction {} failed unexpectedly.", req.getParameter("txnID"));
			log.error("Creating alert from transaction failed unexpectedly.", e);
			req.setAttribute("errMsg", resourceBundleUtil.getString("fcm.alert.createAlertOnTransactionError.txt", req.getLocales()) );
		}
		return mapping.findForward("alertCreationStatus");
	}

	@Audit(action = "VIEW")
	public ActionForward reloadEntity(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		audit.debug("Retrieving entity of alert {} ...", req.getParameter("alert"));
		ActionForward forward;
		HttpSession session = req.getSession(false);
		Long alertId = null;
		if (req.getParameter("alert") != null) {
			alertId = new Long(req.getParameter("alert"));
		}

		if (alertId == null) {
			log.error("Alert ID missing when trying to reload card.");
			throw new NavigationException();
		}

		if(log.isDebugEnabled()){
			log.debug("Reloadng card for alert:" + alertId);
		}

		Alert alert = fetchCurrentAlert(session);

		// Reloading applies only to the alert current in the session; any other id is a navigation
		// error.
		if ((alert == null) || (alert.getId() != alertId.longValue())) {
			audit.error("Reloading alert failed unexpectedly.");
			log.error("Trying to reload card for alert but no matching found in session.");
			throw new NavigationException();
		}

		//remove the alert from session in order to refresh pojo
		this.removeAlertInSession(session);

		if (audit.isInfoEnabled()) {
			audit.info("Reloaded alert {} {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityType(), alert.getParentEntityID(), alert.getContactType(), alert.getContactID()), AuditUtil.formatMasked(req.getAttribute("mask")));
		}

		// Because the current alert was cleared, the redirected view request finds nothing in
		// session and loads the alert afresh through the service. The mask parameter is passed on
		// so the masking choice carries over.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
		redirect.addParameter("alert", alert.getId());
		redirect.addParameter("mask", req.getParameter("mask"));
		forward = redirect;

		return forward;
	}


	@CSRFProtect
	@Audit(action = "SAVE")
	public ActionForward saveAnalystMarking(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		audit.debug("Saving analyst marking on transaction {} ...", req.getParameter("tranID"));
		HttpSession session = req.getSession(false);
		try {
			String acronym = req.getParameter("acronym");
			// A missing or non-numeric tranID throws here and, like every failure in this method,
			// ends in the outer handler, which copies the exception message into errorMessage. The
			// response always forwards to analystMarkingStatus.
			Long tranID = new Long(req.getParameter("tranID"));
			Date tranProcTime = null;
			try {
				// The processing time is optional; a missing or unparsable tranTime leaves it
				// null.
				tranProcTime = new Date(new Long(req.getParameter("tranTime")));
			} catch (Exception e) {
			}

			// new Boolean(String) is true only for "true" in any letter case, so a missing
			// parameter passes false.
			Boolean fraudMarking = new Boolean(req.getParameter("fraudMarking"));

			Alert alert = fetchCurrentAlert(session);

			if(alert == null) {
				audit.error("Save analyst marking on transaction ID {} failed since alert is not in session.", tranID);
				log.error("Alert is not in session when trying to save analyst marking.");
				throw new NavigationException();
			}

			// The transaction service maps the acronym to a table name. An unknown acronym yields
			// null and becomes a navigation error.
			String tranTableName = _transactionService.getTransactionTableName(acronym);

			if(tranTableName == null) {
				audit.error("Save analyst marking on transaction failed, incorrect data: tran ID={},  acronym={} .", tranID, acronym);
				log.error("Save analyst marking on transaction failed, incorrect data: tran ID="+tranID+", acronym="+acronym);
				throw new NavigationException();
			}

			try {
				// The marking is tied to the session alert's type, its id and its initial version
				// rather than its current version.
				_transactionService.saveAnalystMarking(tranID, tranTableName, alert.getAlertType().getType(), fraudMarking, alert.getId(), alert.getInitVersion(), tranProcTime);

				audit.warn("Saved analyst marking on transaction ID {} in table {}.", tranID, tranTableName);

			} catch (ServiceException e) {
				audit.error("Save analyst marking on transaction ID {} in table {} failed unexpectedly.", tranID, tranTableName);
				if(log.isDebugEnabled())
					log.debug("Optimistic Lock:" + e.getMessage());
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			}
		} catch (Exception e) {
			req.setAttribute("errorMessage", e.getLocalizedMessage());
		}

		return mapping.findForward("analystMarkingStatus");
	}


	@CSRFProtect
	@Audit(action = "SAVE")
	public ActionForward saveAnalystMarkings(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		HttpSession session = req.getSession(false);
		audit.debug("Saving analyst marking on transaction {} ...", req.getParameter("tranIDs"));
		try {
			String tranIDs = req.getParameter("tranIDs");
			Boolean fraudMarking = new Boolean(req.getParameter("fraudMarking"));

			Alert alert = fetchCurrentAlert(session);

			if(alert == null) {
				audit.error("Save analyst markings on transactions failed since alert is not in session.");
				log.error("Alert is not in session when trying to save analyst marking.");
				throw new NavigationException();
			}

			List lstTrans = new ArrayList();
			// tranIDs is a comma-separated list of ACRONYM_ID or ACRONYM_ID_TIME entries, where
			// TIME is in epoch milliseconds. Example: "ABC_101,XYZ_202_5000," gives two markings,
			// the second with processing time 5000 ms, and the empty piece after the last comma is
			// skipped.
			String trans [] = tranIDs.split(",");
			for(String tran: trans){
				if(!tran.isEmpty()){
					String idType [] = tran.split("_");
					// Every entry is checked and converted before anything is saved, so one
					// malformed entry or unknown acronym rejects the whole batch.
					if(idType.length<2){
						audit.error("Save analyst marking on transaction failed, invalid format of tran type / id {}", tran);
						log.debug("Save analyst marking on transaction failed, invalid format of tran type / id "+tran);
						throw new NavigationException();
					}
					String acronym 	= idType[0];
					String tranID 	= idType[1];
					Date tranProcTime = null;

					if(idType.length >= 3 ){
						try{
							tranProcTime = new Date(new Long(idType[2]));
						}catch(Exception e){
						}
					}

					String tranTableName = _transactionService.getTransactionTableName(acronym);
					if(tranTableName == null){
						audit.error("Save analyst marking on transaction failed, incorrect data: tran ID={},  acronym={} .", tranID, acronym);
						log.error("Save analyst marking on transaction failed, incorrect data: tran ID="+tranID+", acronym="+acronym);
						throw new NavigationException();
					}

					lstTrans.add(new TransactionMarkingParams(tranID, acronym, fraudMarking, alert.getAlertType(), alert.getId(), alert.getInitVersion(), tranTableName, _authorizationManager.getUsername(), tranProcTime));
				}
			}

			try {
				// All collected markings go to the service in a single call, with the current user
				// name carried in each entry.
				_transactionService.saveAnalystMarkings(lstTrans);

				audit.warn("Saved analyst marking on transactions {}.", tranIDs);
			} catch (ServiceException e) {
				audit.error("Save analyst marking on transactions {} failed unexpectedly.", tranIDs);
				if(log.isDebugEnabled())
					log.debug("Optimistic Lock:" + e.getMessage());
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			}
		} catch (Exception e) {
			req.setAttribute("errorMessage", e.getLocalizedMessage());
		}

		return mapping.findForward("analystMarkingStatus");
	}

	/**
	 * Saves the data related to list ID, value pair. The data of the source 
	 * transaction is used for the value.
	 */
	@CSRFProtect
	@Audit(action = "UPDATE")
	public ActionForward updateAnalystLists(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		HttpSession session = req.getSession(false);
		audit.debug("Updating analyst list with data on transaction {} ...", req.getParameter("tranID"));

		String listIDStr 		= req.getParameter("listIDs");
		// tranID is parsed before the try, so a missing or non-numeric value throws out of this
		// method instead of producing the error attributes below.
		Long tranID 			= new Long(req.getParameter("tranID"));
		String txnAcronym		= req.getParameter("txnAcronym");
		String updateType		= req.getParameter("updateType");

		try {
			String tranTableName = _transactionService.getTransactionTableName(txnAcronym);

			// updateType must be exactly "ADD" or "REMOVE". A bad type, an unknown acronym or
			// missing list ids ends in the outer handler with the generic system error.
			if(tranID == null || tranTableName == null || listIDStr == null || (!"ADD".equals(updateType) && !"REMOVE".equals(updateType))){
				audit.error("Updating analyst list with data on transaction failed due to missing key data.");
				log.error("Updating analyst list with data on transaction failed: tran ID="+tranID+", txnAcronym="+txnAcronym);
				throw new NavigationException();
			}

			// Status codes: 0 = success, 1 = failed, 2 = failed but retryable
			ArrayList<AnalystListUpdateStatus> results = new ArrayList<AnalystListUpdateStatus>(); 
			// Each list is updated on its own, so a failure on one list is recorded in results and
			// the loop carries on. Example: "3,4" with ADD, where list 3 succeeds and list 4
			// throws a retryable LookupListUpdateContentException, yields statuses 0 and 2.
			List<String> listIds = Arrays.asList(listIDStr.split(","));
			Iterator<String> itor = listIds.iterator();
			while(itor.hasNext()) {
				// The id is converted outside the per-list try. A non-numeric entry therefore
				// leaves the loop for the outer handler, and the statuses collected so far are not
				// returned.
				Integer listID 			= new Integer(itor.next());
				try {
					if("ADD".equals(updateType)) {
						boolean success = _lookupListService.addLookupListContentFromTrx(listID, tranTableName, tranID.toString());
						// A false return means no content was changed and is recorded as status 1,
						// failed and not retryable.
						if(!success) {
							log.error("Updating analyst list failed, likely missing transaction. tranID=" + tranID + ", tranTable=" + tranTableName);
						}
						results.add(new AnalystListUpdateStatus(tranID, listID, success ? 0 : 1));
					} else if("REMOVE".equals(updateType)) {
						boolean success = _lookupListService.deleteLookupListContentFromTrx(listID, tranTableName, tranID.toString());
						if(!success) {
							log.error("Updating analyst list failed, likely missing transaction. tranID=" + tranID + ", tranTable=" + tranTableName);
						}
						results.add(new AnalystListUpdateStatus(tranID, listID, success ? 0 : 1));
					}
				} catch (LookupListUpdateContentException e) {
					// Retryable failures are logged without a stack trace and become status 2.
					// Other failures log the exception as well and become status 1.
					if(e.isRetryable()) {
						log.error(new StringBuilder()
								.append("Updating analyst list failed. Action=").append(updateType).append(", listID=").append(listID).append(", tranID=").append(tranID).append(", tranTable=").append(tranTableName).append("\n")
								.append("Cause [").append(e.getRawErrorCode()).append("]: ").append(e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE))
								.toString());
					} else {
						log.error(new StringBuilder()
								.append("Updating analyst list failed. Action=").append(updateType).append(", listID=").append(listID).append(", tranID=").append(tranID).append(", tranTable=").append(tranTableName).append("\n")
								.append("Cause [").append(e.getRawErrorCode()).append("]: ").append(e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE))
								.toString(), e);
					}
					results.add(new AnalystListUpdateStatus(tranID, listID, e.isRetryable() ? 2 : 1));
				} catch (Exception e) {
					log.error("Updating analyst list failed unexpectedly. Action=" + updateType + ", listID=" + listID + ", tranID=" + tranID + ", tranTable=" + tranTableName, e);
					results.add(new AnalystListUpdateStatus(tranID, listID, 1));
				}
			}
			
			try {
				ObjectMapper mapper = new ObjectMapper();
				// With FAIL_ON_EMPTY_BEANS off, Jackson writes an object with no readable
				// properties as {} instead of throwing.
				mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
				ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
				req.setAttribute("results_JSON", writer.writeValueAsString(results));
			} catch (Exception e) {
				log.error(e);
				throw new ApplicationException(new ResourceEntry("fcm.alert.tran.updateAnalystList.systemError.txt"));
			}
			
			// The summary string is built only when at least one of the two loggers will write it.
			if(audit.isWarnEnabled() || log.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				Iterator<AnalystListUpdateStatus> itor2 = results.iterator();
				while(itor2.hasNext()) {
					sb.append(itor2.next().toString());
				}
				if(audit.isWarnEnabled()) {
					audit.warn("Completed analyst list update {} with data in table {}: \n{}", updateType, tranTableName, sb.toString());
				}
				if(log.isDebugEnabled()) {
					log.debug("Completed analyst list update " + updateType + " with data in table " + tranTableName + ":\n" + sb.toString());
				}
			}
		} catch (Exception e) {
			audit.error("Updating analyst list failed unexpectedly. Action={}, list IDs={}, tranID={}, acronym={}.", updateType, listIDStr, tranID, txnAcronym);
			log.error("Updating analyst list failed unexpectedly. Action="+updateType+", list IDs="+listIDStr+", tranID="+tranID+", acronym="+txnAcronym);
			// tranID is put on the request only on failure, next to the localized system error.
			req.setAttribute("tranID", tranID);
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.tran.updateAnalystList.systemError.txt", req.getLocales()) );
		}

		return mapping.findForward("analystListUpdateStatus");
	}


	/**
	 * Retrieve the contents of the memos associated with the given list of alert action IDs.
	 */
	@Audit(action = "VIEW")
	public ActionForward getActionMemoContents(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		String actionIdsStr = req.getParameter("actionIds");
		audit.debug("Retrieving memos of alert action {} ...", actionIdsStr);

		try {
			// actionIds is a comma-separated id list, and entries that do not parse are dropped
			// silently. Example: "12,abc,15" fetches memos for 12 and 15, while "abc" alone leaves
			// the list empty and is reported as missing data.
			if(actionIdsStr != null && !actionIdsStr.isEmpty()){
				String [] ids = actionIdsStr.split(",");
				List<Long> actionIds = new ArrayList<Long>();
				for(String id : ids) {
					try {
						actionIds.add(new Long(id));
					} catch (Exception e) {}
				}
				
				if(actionIds.size() == 0) {
					throw new NavigationException();
				}
				
				List<Map<String,Object>> memos = _alertService.getActionMemoContents(actionIds);
				
				try {
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
					ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
					req.setAttribute("results_JSON", writer.writeValueAsString(memos));
				} catch (Exception e) {
					log.error(e);
					throw new ApplicationException(new ResourceEntry("fcm.alert.actionMemos.systemError.txt"));
				}
			} else {
				throw new NavigationException();
			}
		} catch(NavigationException e) {
			// Missing ids get their own missing-data text. Every other failure, including a
			// serialization error rethrown as ApplicationException, gets the system error text,
			// and both paths end at memoContents.
			audit.error("Retrieving memo content failed, missing action id or ids.");
			log.error("Retrieving memo content failed, missing action id or ids.");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.actionMemos.missingData.txt", req.getLocales()) );
		} catch (Exception e) {
			audit.error("Retrieving memo content failed unexpectedly. Action Ids={}", actionIdsStr);
			log.error("Retrieving memo content failed unexpectedly. Action Ids="+actionIdsStr, e);
			req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.actionMemos.systemError.txt", req.getLocales()) );
		}

		return mapping.findForward("memoContents");
	}


	private ActionForward editAlert(Alert alert, ServiceMode serviceMode, ActionMapping mapping, HttpServletRequest req) throws ApplicationException {
		HttpSession session = req.getSession(false);

		// The work list entry is matched by alert id alone, through WorkListItem's equality, and
		// removed once the alert is checked out.
		List<WorkListItem> workList = (List<WorkListItem>) session.getAttribute("workList");
		if (!ListUtil.isEmpty(workList)) {
			WorkListItem temp = new WorkListItem();
			temp.setAlertId(new Long(alert.getId()));
			workList.remove(temp);
		}

		if(log.isDebugEnabled()){
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size before fetching the Alert:" + s);
		}
		// Passing true also flushes the manager's pending uncheckouts through the alert service
		// while this checkout is stored.
		storeAlert(session, alert, serviceMode, true);
		if(log.isDebugEnabled()){
			int s = DebugUtil.getSessionSize(session);
			log.debug("Session size after fetching the Alert=" + s);
		}

		// The browser then requests view with the alert id, where the alert is found in session
		// and shown for editing.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
		redirect.addParameter("alert", alert.getId());
		return redirect;
	}

	/**
	 * Displays a checked-out alert for statusing, adding the routing and blocking
	 * data needed by the edit view.
	 */
	private ActionForward editAlertInSession(Alert alert, ActionMapping mapping, HttpServletRequest req) throws ApplicationException {
		if(log.isDebugEnabled()){
			log.debug("Displaying Alert for statusing:  " + alert.getId());
		}

		// On top of what viewAlert sets, the edit view gets the routing queues, the fraud types
		// and the text proofs for the default locale.
		req.setAttribute(ROUTING_QUEUES, _queueService.getRoutingQueues());
		req.setAttribute(FRAUD_TYPES, _queueService.getFraudTypeList());
		req.setAttribute(TEXT_PROOFS, _alertService.getTextProofs(AppConstants.DEFAULT_LOCALE));

		//Compute the relative system-block/trx-block dates.  Because the server may be in a different time-zone
		//the object is constructed with a local date adjusted based UTC times.  However when this is sent down
		//in the response, it's treated as the UTC time
		Integer days = alert.getQueue().getSystemBlockDays();
		if (days != null) {
			// The GMT zone has a zero offset, so the value is the current instant plus days times
			// 86,400,000 ms; the final 1000L factor makes the product a long. Example: 30 block
			// days gives now plus 2,592,000,000 ms. A null day count leaves the attribute unset.
			Date dateUntil = new Date(System.currentTimeMillis() - TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) + days.intValue()*24*60*60*1000L);
			req.setAttribute("systemBlockDate", dateUntil);
		}

		days = alert.getQueue().getTransactionBlockDays();
		if (days != null) {
			Date dateUntil = new Date(System.currentTimeMillis() - TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) + days.intValue()*24*60*60*1000L);
			req.setAttribute("transactionBlockDate", dateUntil);
		}

		// Each limit is a system property read as a string, falling back to the default given when
		// it is unset.
		req.setAttribute("rescheduleCalendarDays", _configService.getSystemPropertyValue("analyst.alert.rescheduleCalendarDays", "0"));
		req.setAttribute("maxSystemBlockDays", _configService.getSystemPropertyValue("analyst.alert.maxSystemBlockDays", "365"));
		req.setAttribute("maxTransactionBlockDays", _configService.getSystemPropertyValue("analyst.alert.maxTransactionBlockDays", "365"));

		return viewAlert(alert, mapping, req);
	}

	/**
	 * Generic method to display the alert and entity related to this alert.
	 */
	private ActionForward viewAlert(Alert alert, ActionMapping mapping, HttpServletRequest req) throws ApplicationException {

		long st = System.currentTimeMillis();

		Entity entity;
		try{
			// getEntity can throw AuthorizationException. In that case the alert is still shown,
			// with an empty entity built from the alert's own identifiers, and that entity is also
			// stored on the alert.
			entity = alert.getEntity();
		}catch(AuthorizationException e){
			//display the alert without populating the entity
			req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));

			entity = EntityLoaderUtil.getEmptyEntity(alert.getAlertType(), alert.getEntityID(), alert.getParentEntityID(), alert.getParentEntityType(), alert.getContactID(), alert.getContactType(), alert);
			alert.setEntity(entity);
		}

		long ed = System.currentTimeMillis();
		log.debug("*** Entity retrieval time:  " + (ed-st) +"ms");


		// Only closed alerts, and only for users with MANALERT, get the manual alert setup, in
		// which the inbound queue list is rearranged to put the alert's own queue first. Example:
		// queues A, B, C with the alert in B become B, A, C, and an empty or null list becomes
		// just B. The status is trimmed before comparing.
		if ("CLOSED".equals(alert.getAlertStatus().trim())
				&& _authorizationManager.isAuthorizedForPrivilege("MANALERT")) {
			List<Map<String,Object>> inboundQueueList = _queueService.getInboundQueues();

			Map<String,Object> currentQueue = new HashMap<String,Object>();
			currentQueue.put("id", alert.getQueue().getId());
			currentQueue.put("name", alert.getQueue().getName());
			if (!ListUtil.isEmpty(inboundQueueList)) {
				Iterator<Map<String,Object>> itor = inboundQueueList.iterator();
				while(itor.hasNext()) {
					Map<String,Object> queue = itor.next();
					// The first entry with the same id is removed so that the queue appears once.
					// Breaking right after the removal means the iterator is not advanced over the
					// changed list.
					if(queue.containsKey("id") && queue.get("id").equals(alert.getQueue().getId())) {
						inboundQueueList.remove(queue);
						break;
					}
				}
			} else {
				inboundQueueList = new ArrayList<Map<String,Object>>();
			}
			inboundQueueList.add(0, currentQueue);

			ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
		}

		req.setAttribute("displayEntity", entity);

		req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());

		// Feature switches come from system properties. The Boolean and Integer readers fall back
		// to the defaults given: off, and a memo size of 1500.
		req.setAttribute("enableCreateAlertOnTrans", _configService.getSystemPropertyValueAsBoolean("analyst.alert.enableCreateAlertOnTrans", Boolean.FALSE));

		LocalizedCalendarUtil.configureRequest(req);

		evalIfHighRisk(req, entity);
		addAlertActivityToRequest(alert, req);

		//get alert types the user is allowed to check out for the manual alert popup
		req.setAttribute("userAlertTypes", _authorizationManager.getAlertTypes());

		req.setAttribute("enableAlertUpdate", _configService.getSystemPropertyValue("analyst.alert.enableAlertUpdate", "true"));
		req.setAttribute("enableClientControlGroups", _configService.getSystemPropertyValue("analyst.alert.enableClientControlGroups", "false"));
		req.setAttribute("alertInfoPanelDisplay", AlertInfoPanelDisplayEnum.fromString(_configService.getSystemPropertyValue("analyst.alert.alertInfoPanelDisplay")).toString());

		req.setAttribute("enableHTML", _configService.getSystemPropertyValueAsBoolean("analyst.memo.enableHTML", Boolean.FALSE));
		req.setAttribute("memoMaxSize", _configService.getSystemPropertyValueAsInteger("analyst.memo.maxSize", Integer.valueOf(1500)));
		
        // The analyst list lookup runs only for users who may add or remove list data, and
        // existEntityAnalystLists is set only in that case.
        if(_authorizationManager.isAuthorizedForPrivilege("ADDDATLIST") || _authorizationManager.isAuthorizedForPrivilege("RMDATLIST")) {
			List<AnalystList> analystLists = _transactionService.getLiveAnalystLists(entity.getEntityType(), entity.getTenantOrgNodeName());
			req.setAttribute("existEntityAnalystLists", !analystLists.isEmpty());
			if(log.isDebugEnabled()){
				log.debug(String.format("Found %d live analyst lists on alert type %s", analystLists == null ? 0 : analystLists.size(), entity.getEntityType()));
			}
		}

		return mapping.findForward("success");
	}

	private void addAlertActivityToRequest(Alert alert, HttpServletRequest req) {
		String reqAttrKey  = "alertActivityHolderList";
		String activityKey = "activity";
		String activityCountKey = "queueActivityCount";
		String queueChangedKey = "lastActivityForQueue";

		List<DataTransferMap<String, Object>> activityList = alert.getAlertActivity();
		if(activityList != null) {
			//For each alert activity need to know if this is the last activity in each queue so we
			//know when to draw a border on the table and what order the active queues come in to create
			//activity sensitive queue information in front end

			long currentQueueID = alert.getQueue().getId();
			// Each activity is wrapped in a map that holds it and a lastActivityForQueue flag. The
			// first entry of each run of equal queue ids is flagged true and gets
			// queueActivityCount, the run length. Runs are compared starting from the alert's
			// current queue, so a leading run in that queue gets no flag and no count. Example:
			// alert queue 5 with activity queues 5,5,7,7,7,9 gives flags F,F,T,F,F,T, count 3 on
			// the first 7 and count 1 on the 9.
			int 	 activityCount 		= 0;
			Map<String, Object> lastActivityForQueue 	= null;

			List<Map<String, Object>> modifiedActivityList = new ArrayList<Map<String,Object>>(activityList.size());

			for(DataTransferMap<String, Object> activity : activityList) {
				Map<String, Object> modifiedActivity = new HashMap<String, Object>();
				long queueID = activity.getLongValue("queueID");
				modifiedActivity.put(activityKey, activity);
				if(currentQueueID != queueID) {
					if(lastActivityForQueue != null) {
						lastActivityForQueue.put(activityCountKey, activityCount+1);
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
			if(lastActivityForQueue != null) {
				lastActivityForQueue.put(activityCountKey, activityCount+1);
			}

			// A null activity list from the alert leaves the attribute unset.
			req.setAttribute(reqAttrKey, modifiedActivityList);
		}
	}


	private void storeAlert(HttpSession session, Alert alert, ServiceMode serviceMode, boolean flushUnchekouts) {
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);

		// Without a service mode the single-argument addCheckout is used, as view does for an
		// owner's alert. flushUnchekouts is true only when called from editAlert.
		if (serviceMode == null) {
			checkouts.addCheckout(alert);
		} else {
			checkouts.addCheckout(alert, serviceMode);
		}

		if (flushUnchekouts) {
			checkouts.uncheckoutAlerts(_alertService);
		}

		// This runs after any flush, so an alert queued here is not released by the same call.
		checkouts.addUncheckoutIfServiced(alert);

		// The StrategySession survives only while the manager reports outbound mode, so inbound
		// checkouts and owner views drop the outbound strategy.
		if (!checkouts.isOutboundServiceMode()) {
			session.removeAttribute("strategySession");
		}
	}

	private void storeAlertInSession(HttpSession session, Alert alert) {
		// Records the alert as the manager's view alert, not as a checkout.
		getAlertCheckoutManager(session).setViewAlert(alert);
	}

	private void removeAlert(HttpSession session, boolean serviced, boolean checkedIn) {
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		Alert alert = checkouts.getCurrentAlert();

		// serviced tells the manager whether an action result was recorded. checkedIn also drops
		// the alert from the uncheckout list, and the current alert is cleared last, after both
		// removals have used it.
		checkouts.removeCheckout(alert, serviced);

		if (checkedIn) {
			checkouts.removeUncheckout(alert);
		}

		checkouts.removeCurrentAlert();
	}

	private void removeAlertInSession(HttpSession session) {
		getAlertCheckoutManager(session).removeCurrentAlert();
	}

	private AlertCheckoutManager getAlertCheckoutManager(HttpSession session) {
		// The manager is created lazily, once per session, from the analyst.maxNumberOfCheckouts
		// property and the current user name. If creation throws, the error is logged and null is
		// returned without storing anything, so the next call tries again.
		AlertCheckoutManager checkouts = (AlertCheckoutManager) session.getAttribute("checkoutManager");

		if (checkouts == null) {

			try{
				checkouts = new AlertCheckoutManager(_configService.getSystemPropertyValueAsInteger("analyst.maxNumberOfCheckouts"), _authorizationManager.getUsername());

				session.setAttribute("checkoutManager", checkouts);

			}catch(Exception e){
				log.error("Unable to instantiate AlertCheckoutManager due to missing analyst.maxNumberOfCheckouts or unauthorized user.", e);
			}

		}

		return checkouts;
	}

	private Alert fetchCurrentAlert(HttpSession session) {
		AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		Alert alert = checkouts.getCurrentAlert();

		//a version of -16616 marks a session alert left in an invalid state by an optimistic lock
		if(alert != null && alert.getVersion() == -16616) {
			log.error("Session alert:" + alert.getId() + " is in invalid state. Most Likely it is optimistic lock during session marshalling.");
			// Clearing it makes the next fetch return null until another alert is stored.
			checkouts.removeCurrentAlert();
			return null;
		}
		return alert;
	}

	/**
	 * Sync the screen data with the alert pojo.  If successful, remove from session.
	 *
	 * @param alert
	 * @param form
	 * @param session
	 * @throws ApplicationException
	 */
	private void saveCallAction(Alert alert, AlertForm form, String groupCode, String serviceMethod, HttpSession session) throws ApplicationException {
		// The form must carry the same alert id and version as the session alert. A form submitted
		// from an older version of the page is refused before anything is copied.
		if (alert.getId() != form.getAlertID() || alert.getVersion() != form.getAlertVersion()) {
			throw new NavigationException();
		}

		if(log.isDebugEnabled()){
			log.debug("Saving Alert: User supplied into form:" + form.toString());
		}

		Action action = new Action();

		try {
			// A copy failure is logged and ends the save before anything is applied.
			BeanUtils.copyProperties(action, form);
		} catch (Exception e) {
			log.error("Error fetching alert action from form:" + e.getMessage());
			e.printStackTrace();
			throw new NavigationException();
		}

		if(log.isDebugEnabled()){
			log.debug("Saving Alert: Action before business logic:" + action.toString());
		}

		// Group code and service method are set after the copy, so these values replace anything
		// copied from the form.
		action.setUserGroupCode(groupCode);

		action.setServiceMethod(serviceMethod);

		// The last argument is true only for STAY. removeAlert runs only after doAction returns,
		// so a failure here leaves the alert current in the session.
		alert.doAction(action, form.getConfirmedFraudTransactionsMap(), form.getNonFraudTransactionsMap(), form.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.STAY));

		// serviced is true when the action received a result id. checkedIn is true for every
		// option except STAY, so a STAY save keeps the alert's uncheckout entry.
		removeAlert(session, action.getResultId() != null, !form.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.STAY));

		if(log.isDebugEnabled()){
			log.debug("Saving Alert: Action after Business logic(saved):" + action.toString());
		}

	}

	private String getGroupCode(HttpSession session) throws ServiceException {
		String groupCode = (String)session.getAttribute("userGroupCode");
		// The group code is fetched from the group service once per session and then served from
		// the session attribute.
		if (groupCode == null) {
			groupCode = _groupService.getUserGroupCode();
			session.setAttribute("userGroupCode", groupCode);
		}
		return groupCode;
	}

	private void evalIfHighRisk(HttpServletRequest req, Entity entity) throws ServiceException{
		Boolean showWarning = false;
		String groupCode = entity.getBlockGroupCode();
		// The entity's system and transaction block objects are dereferenced unconditionally, so
		// the entity must always provide them, even an empty one.
		String primaryBlock = entity.getSystemBlock1().getCode();
		String secondaryBlock = entity.getSystemBlock2().getCode();
		String transactionBlock = entity.getTransactionBlock().getCode();

		// Without a block group code no warning is shown. Otherwise the warning is shown when a
		// type "S" queue block entry contains either system block code, or a type "T" entry
		// contains the transaction block code. The queue comes from the entity's current alert.
		if(groupCode!=null){
			Long queueId = entity.getCurrentAlert().getQueue().getId();
			List<Map<String, Object>> blockCodes = _queueService.getQueueBlockCodesForGroup(queueId, groupCode);
			for(int i = 0; i < blockCodes.size(); i++)
			{
				Set<String> blockCode = (Set<String>)(blockCodes.get(i).get("blockCode"));
				String blockType = (String)blockCodes.get(i).get("blockType");
				if("S".equals(blockType) && (blockCode.contains(primaryBlock) || blockCode.contains(secondaryBlock)))
				{
					showWarning = true;
					break;
				}
				else if("T".equals(blockType) && (blockCode.contains(transactionBlock)))
				{
					showWarning = true;
				}
			}
		}
		req.setAttribute("showWarning", showWarning);
	}

	private void unsuspendContact(Alert alert){
		// The contact is released only when it has both a contact id and a tenant org node id. A
		// ServiceException is logged and not rethrown, so wrapup still navigates onward.
		try {
			if(alert != null){
				if(alert.getContactID() != null && alert.getTenantOrgNodeId() != null){
					_alertService.unsuspendContact(alert.getContactType(), alert.getContactID(), alert.getTenantOrgNodeId());
				}
			}
		} catch (ServiceException e) {
			log.error("Failed to release contact suspension by user from alert id=" + alert.getId(), e);
		}
	}
}
