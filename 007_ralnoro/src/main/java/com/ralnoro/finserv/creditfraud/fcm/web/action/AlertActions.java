/*
 * Struts DispatchAction handlers for an analyst working fraud alerts: checking alerts out,
 * viewing, pausing, saving the call action, creating manual alerts, marking transactions and
 * updating lookup lists from transaction data. Handlers read request parameters, work on the
 * session alert under currentAlert, call services looked up from the AppRegistry, and return a
 * forward or a redirect, most often to view. The session also holds the service mode, the strategy
 * being served, the group code and an AlertCheckoutCount that caps and tracks checkouts;
 * storeAlert and removeAlert keep the current alert and that count in step. Pages are filled by
 * editAlertInSession and viewAlert.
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
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionMarkingParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.AnalystListUpdateStatus;
import com.ralnoro.finserv.creditfraud.fcm.util.DebugUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.RealTimeFetchUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.AlertCheckoutCount;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.StrategySession;
import com.ralnoro.finserv.creditfraud.fcm.web.WorkListItem;
import com.ralnoro.finserv.creditfraud.fcm.web.form.AlertForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.ManualAlertUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.RulesServiceCommon;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.io.IOException;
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
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * Action to execute alert specific operations.
 *
 */
public class AlertActions extends DispatchAction {

	/**
	 * Audit records go to this named log4j logger, kept apart from the commons-logging diagnostic
	 * log below; successful steps are written at warn or info level and failures at error.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Analyst.AlertActions");
	
    /**
     * Request attribute names under which editAlertInSession publishes the routing queues, fraud
     * types and text proofs for the status form.
     */
    private static final String ROUTING_QUEUES = "routingQueues";  
	private static final String FRAUD_TYPES = "fraudTypes";    
	private static final String TEXT_PROOFS = "textProofs";
	
	
	private static final Log log = LogFactory.getLog(AlertActions.class);

    /**
     * The registry has to be set before the fields after it, and Java runs field initializers in
     * textual order, so it must stay declared first; the remaining services are looked up in the
     * constructor.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    private AlertService _alertService = (AlertService)_appRegistry.getBean("alertService");
    private GroupService _groupService = (GroupService)_appRegistry.getBean("groupService");
    private QueueService _queueService;
    private AnalystAuditTrailService _auditService;
    private AuthorizationManager _authorizationManager;
    private ConfigurationService _configService = (ConfigurationService)_appRegistry.getBean("configurationService");
    private TransactionService _transactionService;
    private RulesServiceCommon _rulesService;

    /**
     * Field initializers have already run when this body starts, so _appRegistry is available for
     * the bean lookups here.
     */
    public AlertActions() {
    	_queueService = (QueueService)_appRegistry.getBean("queueService");
    	_auditService = (AnalystAuditTrailService)_appRegistry.getBean("analystAuditTrailService");
        _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
        _transactionService = (TransactionService)_appRegistry.getBean("transactionService");
        _rulesService = (RulesServiceCommon)_appRegistry.getBean("rulesService");
    }


    /**
     * Checks out the alert named by the alert parameter for the current analyst. When the
     * session's AlertCheckoutCount is full, checkout still proceeds if the alert's pre-checkout
     * info shows it is on a contact the analyst already holds; otherwise the view page shows a
     * max-checkout error. The force parameter can request a forced checkout. Success continues
     * through editAlert, which stores the alert and redirects to view.
     */
    @Audit(action="CHECKOUT")
    @CSRFProtect
    public  ActionForward checkout(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {

        HttpSession session = req.getSession(false);
        
        audit.debug("Checking out alert {} ...", req.getParameter("alert") ) ;      
        
		Long alertId = null;
		// A non-numeric value makes new Long throw NumberFormatException; only an absent parameter
		// reaches the NavigationException below.
		if (req.getParameter("alert") != null) {
		    alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
		    log.error("Alert ID missing or not valid when trying to checkout alert.");
		    throw new NavigationException();
		}
		
		// is checkout reached limit?
		AlertCheckoutCount checkouts = getCheckoutAlertCount(session);
		// The pre-checkout lookup is made only when the limit is already reached, so normal
		// checkouts cost no extra service call.
		if (!checkouts.isCheckoutAvailable()) {
		    // look whether this is on existing contact
		    DataTransferMap alertInfo = _alertService.getAlertPreCheckoutInfo(alertId);
		    if (!checkouts.isOnExistingContact(alertInfo)) {
		        audit.error("Checking out alert {} failed, reached max checkout alerts.", alertId);		        
	            log.error("Cannot checkout any more alerts.  Reached max checkout alerts.");
	    	    req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
	    		req.setAttribute("confirmationMsgParams", alertId);
    		    req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.alert.action.checkout.reachedMaxCheckouts.txt", req.getLocales()));
    			// confirmationMessage carries a resource key with the alert id in
    			// confirmationMsgParams, while errorMessage is already localized text.
    			return mapping.findForward("view");
		    }
		}

        Alert alert = null;
		try {
		    // Only the exact string "true" forces the checkout; any other value, including "TRUE"
		    // or none, takes the normal path.
		    if ("true".equals(req.getParameter("force"))) {
				if (log.isDebugEnabled()) {
	                log.debug("Force Checkout: Alert:" + alertId + " user:" + _authorizationManager.getUsername());
                }
		        alert = _alertService.checkoutAlert( alertId, true ); 
		    } else {
    			if (log.isDebugEnabled()) {
	                log.debug("Checkout: Alert:" + alertId + " user:" + _authorizationManager.getUsername());
                }
		        alert = _alertService.checkoutAlert( alertId, false ); 
		    }
	    } catch ( OptimisticLockException e ) {
            audit.error("Checking out alert {} failed unexpectedly.", alertId);
	        if (log.isDebugEnabled()) {
	            log.debug("Optimistic Lock:" + e.getMessage());
	        }
		    req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
 		    req.setAttribute("lockingError", Boolean.TRUE);
            return mapping.findForward("analystMainMenu");			
	    } catch ( ServiceException e ) {
            audit.error("Checking out alert {} failed unexpectedly.", alertId);
	        if (log.isDebugEnabled()) {
	            log.debug("Failure to get Alert:" + e.getMessage());
	        }
		    req.setAttribute("confirmationMessage", "fcm.alert.action.checkout.notChecked.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            return mapping.findForward("analystMainMenu");
	    }
	    
		// A null result without an exception is treated as an internal error rather than a
		// navigation problem.
		if (alert == null) {
		    log.error("Unexpected Error. Alert:" + alertId + " cannot be checked out.");
		    throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.checkout.msg1.txt"));
		}

        if (audit.isWarnEnabled()) {
	        audit.warn( "Checked out alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()) );
        }

  	    if (log.isDebugEnabled()) {
            log.debug("Successful Alert checked out:  " + alert.getId());
        }

        // With no service mode yet in the session the alert opens in inboundMode; an existing
        // inbound or outbound mode is kept.
        return editAlert(alert, getServiceMode(session, "inboundMode"), mapping, req);
    }


    /**
     * Fetches the next alert for outbound servicing. It refuses while any alert is checked out,
     * takes the service type from the request, then the session, then directService, and remembers
     * it in the session. Direct service draws from one chosen strategy, priority service from
     * whatever strategy the service returns. The alert always opens in outboundMode, and
     * changedStrategy tells the page whether priority service moved to another strategy.
     */
    @Audit(action="CHECKOUT")
    @CSRFProtect
    public ActionForward outbound(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {
        // Only the priority branch can set this to TRUE; it is published as the changedStrategy
        // attribute just before editAlert.
        Boolean isChangedStrategy = Boolean.FALSE;
        HttpSession session = req.getSession(false);
        
        audit.debug("Requesting alert outbound servicing ..." ) ;      
        
        AlertCheckoutCount checkouts = getCheckoutAlertCount(session);
        // Any alert still counted as checked out blocks outbound fetching, even when capacity
        // remains.
        if (!checkouts.isCheckoutEmpty()) {
            audit.error("Outbound request failed, alert(s) being checked out.");		        
            // we cannot execute outbound servicing when there are unsaved checkout.
            // Inbound must be used.
            log.error("Cannot execute outbound servicing with 1+ alerts checked out.");
            req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.servicingStopped.txt");
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.alert.action.outbound.alertsCheckedOut.txt", req.getLocales()));
            return mapping.findForward("analystMainMenu");
        } 
        
        String serviceType;
        // Example: a first call with directService stores it in the session, and a later call
        // without the parameter reuses that value.
        if (req.getParameter("sasfcmServiceType") != null) {
            serviceType = req.getParameter("sasfcmServiceType");
            session.setAttribute("sasfcmServiceType", serviceType);
        }
        else if (session.getAttribute("sasfcmServiceType") != null) {
            serviceType = (String)session.getAttribute("sasfcmServiceType");
        }
        else { // unexpectedly not found, set to default
            serviceType = "directService";
            session.setAttribute("sasfcmServiceType", serviceType);
        }
        
        if (log.isDebugEnabled()) {
        	log.debug("Outbound: Fetching an Alert using service type:" + serviceType);
        }
        Alert alert;
        if ("directService".equals(serviceType)) {
    		Long strategyId = null;
    		// A strategy in the request replaces the session's StrategySession; otherwise the
    		// previously chosen strategy is reused, and having neither is a navigation error.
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
        	try {
        		if (log.isDebugEnabled()) {
        		    log.debug("Using Strategy:" + strategyId);
        		}
    			alert = _alertService.getNextAlert(strategyId);
    		} catch (NoMoreAlertsException ne) {
                // The display name is looked up in the session's strategyList maps using
                // Long.equals, so it is found only when a map's id is a Long of the same value;
                // otherwise it stays empty in the messages.
                @SuppressWarnings("unchecked")
                List<Map> strategyList = 
                    (List<Map>)session.getAttribute("strategyList");
                String strategyName="";
                for (Map strategy : strategyList) {
                    if(strategyId.equals(strategy.get("id"))) {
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
            	return mapping.findForward("analystMainMenu");
            }
        } else { // priority based service
            try {
                alert = _alertService.getNextAlert();
                // for priority based service, the next alert might retrieve from different strategy, we need to check
                // that here.
                Long currentStrategy = null;
                // Keeps the StrategySession in line with the returned alert. Example: session
                // strategy 3 and an alert from strategy 7 store StrategySession(7) and set the
                // flag to TRUE; with no session strategy the new one is stored and the flag stays
                // FALSE.
                if (session.getAttribute("strategySession") != null) {
                    currentStrategy = ((StrategySession)session.getAttribute("strategySession")).getStrategyId();
                }
                long nextStrategy = alert.getStrategyId();
                if (currentStrategy == null) {
                    StrategySession ss = new StrategySession(new Long(nextStrategy));
                    session.setAttribute("strategySession", ss);
                } else if (currentStrategy.longValue() != nextStrategy) {
                    isChangedStrategy = Boolean.TRUE;
                    StrategySession ss = new StrategySession(new Long(nextStrategy));
                    session.setAttribute("strategySession", ss);
                }
                
            	if (log.isDebugEnabled()) {
            	    log.debug("Priority Service: got alert from strategy:" + alert.getStrategyId() + ".");
            	}
            } catch (NoMoreAlertsException ne) {
                audit.error("Outbound failed, no more alerts using priority servicing.");	
            	if (log.isInfoEnabled()) {
            		log.info("No More Alerts using priority servicing for user " + _authorizationManager.getUsername());
    		    }
        	    req.setAttribute("confirmationMessage", "fcm.alert.action.outbound.noAlertsInServicing.txt");
        	    return mapping.findForward("analystMainMenu");
            }
        }
        
	    // Reached only when getNextAlert returned null instead of throwing NoMoreAlertsException.
	    if(alert==null) {
            audit.error("Outbound failed unexpectedly.");	
	        log.error("Unexpected Error. Failure to fetch alerts in outbound mode.");
	        throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.outbound.msg1.txt"));		
	    }

        if ( audit.isWarnEnabled() ) {
            audit.warn( "Checked out alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()) );
        }

        req.setAttribute("changedStrategy", isChangedStrategy);
	    // outboundMode is the only mode in which storeAlert keeps the StrategySession just set
	    // above.
	    return editAlert( alert, "outboundMode", mapping, req );
    }
    
    /**
     * Reopens an alert the analyst already holds; the id comes from the alert parameter or else
     * the form's next alert id. A matching session alert is flagged to reload its entity and the
     * browser is redirected to view without a service call. Otherwise the alert is checked out
     * again with force, which brings the latest server data, and passed to editAlert in the
     * current or inbound mode.
     */
    @Audit(action="CHECKOUT")
    @CSRFProtect
    public ActionForward modify(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {

        HttpSession session = req.getSession(false);
        
        audit.debug("Retrievhing checked-out alert {} ..." , req.getParameter("alert") ) ;

		Long alertId = null;
		if ( req.getParameter( "alert" ) != null ) {
			alertId = new Long( req.getParameter( "alert" ) );
		} else {
			AlertForm aForm = (AlertForm) form;
			alertId = aForm.getNextAlertID();
		}
		if (alertId == null)
		{
		    log.error("Alert ID missing when trying to fetch outstanding alert.");
		    throw new NavigationException();
		}

		if (log.isDebugEnabled()) {
	            log.debug("Modifying already checked-out alert:" + alertId);
	    }
		Alert alert = fetchAlert(session, "currentAlert");
        if ( alert != null && alert.getId() == alertId ) {
            // fetch from session, no need to call service; force the entity card to reload
            alert.setReloadEntity();

            if ( audit.isInfoEnabled() ) {
                audit.info( "Retrieved checked-out alert {} {}.",
                            alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()) );
            }

        	ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
            redirect.addParameter( "alert", alert.getId() );
		    return redirect;
		}

    	if (log.isDebugEnabled()) {
            log.debug("Refetching alert from service.");
        }
		
		try {
		    alert = _alertService.checkoutAlert( alertId, true ); // re-checkout alert. this actually fetch the latest data from server
	    } catch ( OptimisticLockException e ) {
            audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
	        if (log.isDebugEnabled()) {
	            log.debug("Optimistic Lock:" + e.getMessage());
	        }
		    req.setAttribute("confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
 		    req.setAttribute("lockingError", Boolean.TRUE);
            return mapping.findForward("analystMainMenu");			
	    } catch ( ServiceException e ) {
            audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
	        if (log.isDebugEnabled()) {
	            log.debug("Failure to get Alert:" + e.getMessage());
	        }
		    req.setAttribute("confirmationMessage", "fcm.alert.action.modify.notRetrieved.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            return mapping.findForward("analystMainMenu");
	    }
	    
		if (alert == null) {
            audit.error("Checking out alert {} forcefully failed unexpectedly.", alertId);
		    throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.modify.msg1.txt"));
		}

		if (log.isDebugEnabled()) {
	        	log.debug("Outstanding Alert retrieved :  " + alert.getId());
        }

        if ( audit.isWarnEnabled() ) {
            audit.warn( "Checked out alert {} {} forcefully.",
                        alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()) );
        }

		return editAlert( alert, getServiceMode(session, "inboundMode"), mapping, req );
    }

    /**
	 * Pull and view an alert.
	 */
	@Audit(action="VIEW")
	public ActionForward view( ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res )
			throws ApplicationException
	{
		// Shows an alert. A session copy with the same id is shown for editing without a service
		// call. Otherwise it is read from the service: if the current analyst is its checkout user
		// it becomes the stored current alert and is shown for editing; if not, it is only put in
		// the session as currentAlert and shown read-only through viewAlert.
		HttpSession session = req.getSession( false );

		audit.debug( "Viewing alert {} ..." , req.getParameter("alert") ) ;

		Long alertId = null;
		if ( req.getParameter( "alert" ) != null ) {
		    alertId = new Long( req.getParameter( "alert" ) ); 
		}
		if ( alertId == null ) {
	        log.error( "Trying to view alert but Alert ID missing." );
		    throw new NavigationException();
		}

		// The returned flag is used here only in the audit records, through
		// AuditUtil.formatMasked.
		boolean masked = MaskingWebUtil.configureRequest( req ) ;

	    Alert alert;
	    
        // do not re-fetch from service when alert is already in session
		alert = fetchAlert(session, "currentAlert"); 
		
		if (log.isDebugEnabled()) {
	            log.debug("Trying to view alert:" + alertId);
	    }
		
        if ( alert != null 
        	 && alert.getId() == alertId ) {
            
    		if (log.isDebugEnabled()) {
                log.debug("This alert is already in session:" + alertId);
            }

            if ( audit.isInfoEnabled() ) {
                audit.info( "Viewed alert {} {} {}.",
                            alert.getId(),
                            AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(),
                                                   alert.getParentEntityType(), alert.getParentEntityID(),
                                                   alert.getContactType(), alert.getContactID()),
                            AuditUtil.formatMasked( masked ) );
            }

            // Without a fallback mode, preInboundMode reaches the page when the session has no
            // service mode yet.
            return editAlertInSession( alert, getServiceMode(session), mapping, req);
        }

		if (log.isDebugEnabled()) {
	            log.debug("Fetching the alert from DB:" + alertId);
	    }
		
		try {
			alert = _alertService.getAlert(alertId);
		} catch ( ServiceException e ) {
		    audit.error("Viewing alert {} failed unexpectedly.", alertId);
	        if (log.isDebugEnabled()) {
	            log.debug("Failure to get Alert:" + e.getMessage());
	        }
		    req.setAttribute("confirmationMessage", "fcm.alert.action.view.notRetrieved.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            return mapping.findForward("analystMainMenu");
	    }
		
		if (alert == null)
		{
        	audit.error("Viewing alert {} failed unexpectedly.", alertId);
		    log.error("Unexpected Error. Unable to get Alert:" + alertId);
		    throw new ApplicationException(new ResourceEntry("fcm.appException.alertActions.view.msg1.fmt.txt", new String[]{alertId.toString()}));
		}

		if (log.isDebugEnabled()) {
	            log.debug("Successful viewing Alert:  " + alert.getId());
	    }

        if ( audit.isInfoEnabled() ) {
            audit.info( "Viewed alert {} {} {}.",
                        alert.getId(),
                        AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(),
                                               alert.getParentEntityType(), alert.getParentEntityID(),
                                               alert.getContactType(), alert.getContactID()),
                        AuditUtil.formatMasked( masked ) );
        }

		// the analyst is viewing his/her own checked out alert
       	String displayType = null;
		// Ownership is an exact, case-sensitive match of the checkout user against the logged-in
		// username.
		if (_authorizationManager.getUsername().equals(alert.getCheckoutUser())){
            displayType = getServiceMode(session);
            // Storing also adds the alert to the checkout count, and it is then put on the
            // uncheckout list, as after a fresh checkout but without the work list cleanup or
            // uncheckoutAlerts.
            storeAlert(session, displayType, alert);
            addToUncheckoutListIfServied(session, alert);
	        return editAlertInSession(alert, displayType, mapping, req);
		} 

        // viewing alert which was checked out by another analyst, not really editing it
	    session.setAttribute("currentAlert", alert);
	    return viewAlert(alert, getServiceMode(session), mapping, req);
	}
	
	/**
	 * Saves the analyst's inbound call action on the session's current alert and chooses where to
	 * go next. With no current alert it reports a locking error on the main menu. A clean form
	 * skips the save and leaves the alert in the session; after a save the alert is removed from
	 * the session and the mode set to inboundMode. STAY redirects to view, CONTINUE goes to
	 * nextAlert when a different next id is given, anything else redirects to the main menu.
	 */
	@Audit(action="SERVICE")
    @CSRFProtect
    public  ActionForward wrapupInbound(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		audit.debug("Servicing inbound alert ...");
                        
        HttpSession session = req.getSession(false);
	    Alert alert = fetchAlert(session, "currentAlert");
	    
        if (alert == null) {
	    	req.setAttribute("confirmationMessage","fcm.alert.action.wrapupInbound.notStatus.txt");
	    	req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
	    	req.setAttribute("lockingError", Boolean.TRUE);
	    	return mapping.findForward("analystMainMenu");
        }
	    
		if (log.isDebugEnabled()) {
            log.debug("Saving inbound alert:" + alert.getId());
        }

        ActionForward forward;
		try {	
			AlertForm aForm = (AlertForm) form;
			aForm.setLocale(req.getLocale());
			// isDirty separates a real submission from a call with no form data, which only
			// navigates.
			if ( aForm.isDirty()) {
    			// INB becomes the action's service method; saveCallAction throws
    			// NavigationException when the form's alert id or version differs from the session
    			// alert.
    			saveCallAction(alert, aForm, getGroupCode(session), "INB", session);
    	        if (audit.isWarnEnabled()) {
    		        audit.warn( "Serviced alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()) );
    	        }

    			removeAlert(session);	// clean up the stored alert from session
    	        session.setAttribute("serviceMode", "inboundMode");
			} else { // this action was called without any inbound data coming along with it
                if(log.isDebugEnabled()) {
                    log.debug("Skipped saving alert action, no data supplied into form: " + aForm.toString());
                }
			}
            // Example: STAY after saving alert 42 redirects to view with alert=42, which reads it
            // from the service again because the session copy was just removed.
            if(aForm.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.STAY)) {
            	ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
            	redirect.addParameter( "alert", alert.getId() );
                forward = redirect;
            } else if(aForm.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.CONTINUE)) {
                // A missing next id, or one equal to the saved alert, ends at the main menu
                // instead.
                if((aForm.getNextAlertID()!=null) && (aForm.getNextAlertID()!= alert.getId())){
                    forward = mapping.findForward("nextAlert");
                } else {
                    forward=new ActionRedirect(mapping.findForward("analystMainMenu"));
                }
            } else {
                forward = new ActionRedirect(mapping.findForward("analystMainMenu"));
            }
		} catch (OptimisticLockException e) {
			audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
			if (log.isDebugEnabled())
			{
                    log.debug("Optimistic lock:" + e.getMessage());
			}
    			removeAlert(session);
			req.setAttribute("confirmationMessage","fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
		    forward = editAlertInSession(alert, "inboundMode", mapping, req);	// view it again
        } catch (ServiceException e) {
            audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
            if(log.isDebugEnabled()) {
                log.debug("Save failure:" + e.getMessage());
            }
            req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

    		forward = editAlertInSession(alert, "inboundMode", mapping, req);	// view it again
        }

        return forward;
   }

	/**
	 * Outbound counterpart of wrapupInbound, recording OUT as the service method. The current
	 * alert is removed from the session whether or not the form was dirty, and the service mode is
	 * left unchanged. For CONTINUE without a distinct next id it releases the contact's
	 * suspension, then redirects to another alert still in the checkout count if there is one, or
	 * forwards to outbound to fetch the next.
	 */
	@Audit(action="SERVICE")
    @CSRFProtect
    public  ActionForward wrapupOutbound(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {
		audit.debug("Servicing outbound alert ..." ) ;
                
        HttpSession session = req.getSession(false);
		
        Alert alert = fetchAlert(session, "currentAlert");
	    
        if (alert == null) {
	    	req.setAttribute("confirmationMessage","fcm.alert.action.wrapupInbound.notStatus.txt");
	    	req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.alert.action.wrapupInbound.errorMsg.txt", Collections.list(req.getLocales())));
	    	req.setAttribute("lockingError", Boolean.TRUE);
	    	return mapping.findForward("analystMainMenu");
        }
	    
		if (log.isDebugEnabled()) {
            log.debug("Saving outbound alert:" + alert.getId());
        }

        ActionForward forward;
		try {	
			AlertForm aForm = (AlertForm) form;
			aForm.setLocale(req.getLocale());
			if ( aForm.isDirty()) {
    			saveCallAction(alert, aForm, getGroupCode(session), "OUT", session);
    			if (audit.isWarnEnabled()) {
                    audit.warn( "Serviced alert {} {}.", alert.getId(), AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID()) );
	            }
			} else {
                if(log.isDebugEnabled()) {
                    log.debug("Skipped saving alert action, no data supplied into form: " + aForm.toString());
                }
			}

			removeAlert(session);	// clean up the stored alert from session
			
            if(aForm.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.STAY)) {
            	ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
            	redirect.addParameter( "alert", alert.getId() );
                forward = redirect;
            } else if(aForm.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.CONTINUE)) {
                if((aForm.getNextAlertID()!=null) && (aForm.getNextAlertID()!= alert.getId())){
                    forward = mapping.findForward("nextAlert");
                } else {
                    // Suspension is released only on this path; a failure is logged inside
                    // unsuspendContact and navigation still continues.
                    unsuspendContact(alert);
                    
                    // check if user has multiple checkouts
                    AlertCheckoutCount checkouts = getCheckoutAlertCount(session);
                    // removeAlert has already subtracted this alert from the count before this
                    // lookup; the id comparison still skips it if it comes back.
                    Long nextAlertID = checkouts.nextCheckoutAlert();
                    if((nextAlertID!=null) && (nextAlertID!= alert.getId())){
                    	ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
                    	redirect.addParameter( "alert", nextAlertID );
                        forward = redirect;
                    } else {
                    	forward = mapping.findForward("outbound");
                    }
                }
            } else {
                forward = new ActionRedirect(mapping.findForward("analystMainMenu"));
            }
		} catch (OptimisticLockException e) {
            audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
			if (log.isDebugEnabled()) {
                log.debug("Optimistic lock:" + e.getMessage());
			}
            removeAlert(session);
			req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
		    forward = editAlertInSession(alert, "outboundMode", mapping, req);	// view it again
		} catch (ServiceException e) {
            audit.error("Servicing alert {} failed unexpectedly.", alert.getId());
            if(log.isDebugEnabled()) {
                log.debug("Save failure:" + e.getMessage());
            }
            req.setAttribute("confirmationMessage", "fcm.alert.action.wrapupInbound.notStatus.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));  

		    forward = editAlertInSession(alert, "outboundMode", mapping, req);	// view it again
        }
        return forward;
    }
	
	/**
	 * Pauses the session's current alert, passing the session copy's version for the optimistic
	 * check, then redirects to the pause forward with the alert id. Here a non-numeric alert
	 * parameter is treated like a missing one and ends in NavigationException.
	 */
	@Audit(action="SERVICE")
	@CSRFProtect
    public  ActionForward pause(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {

		audit.debug("Pausing alert {} ..." , req.getParameter("alert") ) ;

        HttpSession session = req.getSession(false);
    	
    	Long alertId = null;

		if (req.getParameter("alert") != null) {
		    	try {
		    		alertId = new Long(req.getParameter("alert"));
		    	} catch (NumberFormatException n) {
		    		alertId = null;
		    	}
		}
		if (alertId == null) {
		    log.error("Alert ID missing while trying to pause alert.");
		    throw new NavigationException();
		}

		if (log.isDebugEnabled()) {
		    log.debug("Analyst Pause on alert:" + alertId );
		}

	    Alert alert = fetchAlert(session, "currentAlert");
	    
        ActionForward forward;
	    // The alert must be the session's current one; pausing by id alone is not allowed.
	    if(alert==null || alert.getId()!=alertId) {
            audit.error("Pausing alert {} failed, alert not checked out.", alertId);
	    	log.error("Trying to pause alert when no alert is checked out.");
	    	throw new NavigationException();
	   	}
	    try {
	    	_auditService.pauseAlert(alertId, alert.getVersion());	// pause it in DB
	    	
            audit.warn( "Paused alert {}.", alert.getId() );
            
           	ActionRedirect redirect = new ActionRedirect( mapping.findForward( "pause" ) );
            redirect.addParameter( "alert", alertId );
            forward = redirect;
	    } catch ( OptimisticLockException e ) {
            audit.error("Pausing alert {} failed unexpectedly.", alert.getId());
	        if (log.isDebugEnabled()) {
	            log.debug("Optimistic Lock:" + e.getMessage());
	        }
		    req.setAttribute("confirmationMessage", "fcm.alert.action.pause.notPaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
 		    req.setAttribute("lockingError", Boolean.TRUE);
            forward = mapping.findForward("analystMainMenu");			
	    }
	    return forward;
    }
	
	/**
	 * Unpauses the session's current alert and redirects to view; any other alert id, or no
	 * session alert, is a navigation error.
	 */
	@Audit(action="SERVICE")
    @CSRFProtect
    public  ActionForward unpause(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {
		
		audit.debug("Unpausing alert {} ...", req.getParameter("alert") ) ;
			
        HttpSession session = req.getSession(false);
		
		Long alertId = null;
		if (req.getParameter("alert") != null) {
		    alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
		    log.error("Alert ID missing while trying to unpause alert.");
		    throw new NavigationException();
		}

		if (log.isDebugEnabled()) {
		    log.debug("Analyst Un-Pause on alert:" + alertId );
		}

	    Alert alert = fetchAlert(session, "currentAlert");
	    
        ActionForward forward;
	   	if(alert==null || alert.getId()!=alertId) {
            audit.error("Unpausing alert {} failed, alert not checked out.", alertId);
	    	log.error("Trying to unpause alert when no alert is checked out.");
	    	throw new NavigationException();
	   	}
 
	   	try {
	   	     // The service returns the new version; saveCallAction later compares the form's
	   	     // version with the session copy's, so a stale version there would make the next save
	   	     // end in NavigationException.
	   	     int newVersion = _auditService.unpauseAlert(alertId, alert.getVersion());
	   	     // keep the session alert in sync with the new version
	   	     alert.setVersion( newVersion );
	   	     audit.warn( "Unpaused alert {}.", alert.getId() );
	   	     ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
	   	     redirect.addParameter( "alert", alert.getId() );
	   	     forward = redirect;
	   	     
		} catch ( OptimisticLockException e ) {
            audit.error("Unpausing alert {} failed unexpectedly.", alert.getId());
	        if (log.isDebugEnabled()) {
	            log.debug("Optimistic Lock:" + e.getMessage());
	        }
		    req.setAttribute("confirmationMessage", "fcm.alert.action.unpause.notUnpaused.fmt.txt");
			req.setAttribute("confirmationMsgParams", alertId);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
 		    req.setAttribute("lockingError", Boolean.TRUE);
	   	     forward = mapping.findForward("analystMainMenu");			
		}
        return forward;
    }
	
	/**
	 * Publishes the session alert's call scripts and its strategy's default script for the call
	 * script page; if the alert is not the session's current one, a NavigationException is thrown.
	 */
	public ActionForward viewCallScripts(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {
        HttpSession session = req.getSession(false);
		
		Long alertId = null;
		if (req.getParameter("alert") != null) {
		    alertId = new Long(req.getParameter("alert"));
		}
		if (alertId == null) {
		    log.error("Alert ID missing when trying to view call scripts.");
		    throw new NavigationException();
		}

		if (log.isDebugEnabled()) {
		    log.debug("View call scripts for alert:" + alertId );
		}
	    
	    Alert alert = fetchAlert(session, "currentAlert");
	    
	    // longValue makes this a numeric comparison whether getId returns a primitive or a
	    // wrapper.
	    if (alert != null && alert.getId() == alertId.longValue()) {
	        req.setAttribute("alertCallScripts", alert.getCallScripts());
	        req.setAttribute("defaultCallScript", alert.getStrategyDefaultCallScript());
	        return mapping.findForward("viewCallScripts");
	    } else {
		    log.error("Alert is not in session when trying to view call scripts.");
		    throw new NavigationException();
	    }
    }

	/**
	 * Sends the browser to the configured default time zone map when that system property is
	 * non-empty, returning null so Struts does no forwarding of its own. If the property is unset
	 * or empty, or the redirect throws IOException, the built-in usZones page is used, with the
	 * server time in milliseconds.
	 */
	public ActionForward viewMaps(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		String defaultMap = _configService.getSystemPropertyValue("analyst.defaultTimeZoneMap");
		if ( defaultMap != null && defaultMap.length() > 0 ) {
			try {
				res.sendRedirect( defaultMap );
				return null;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		req.setAttribute( "defaultMap", "analyst/usZones.jsp" );
		req.setAttribute("serverTime", new Long(System.currentTimeMillis()));
		return mapping.findForward("viewMaps");
	}
	
	/**
	 * Creates a manual alert from entity data kept in SensitiveDataRequestCache under the dataKey
	 * parameter, plus a queueID parameter. It first refuses when the checkout limit is reached,
	 * showing the view page with an error. The new alert is taken out of the analyst's work list,
	 * stored as current alert if it was checked out to this analyst, and shown by redirecting to
	 * view.
	 */
	@Audit(action="CREATE")
	@CSRFProtect
    public  ActionForward createManual(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException 
    {

		audit.debug("Creating a manual alert ..." );

        HttpSession session = req.getSession(false);
        ActionForward forward;
	   		
		try
		{
		    // before anything, check if we have reached max checkout
		    if (!isCheckoutAvailable(session)) {
		        audit.error("Creating manual alert failed, reached max checkout alerts.");
	            log.error("Creating manual alert failed, reached max checkout alerts");
	    	    req.setAttribute("confirmationMessage", "fcm.alert.action.createManualFailed.txt");
    		    req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.alert.action.checkout.reachedMaxCheckouts.txt",
    		                                                                  req.getLocales()));
    			forward = mapping.findForward("view");
		    } else {
		        // get data from session
		        Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
		        
        	    EntityType alertType = EntityType.valueOf( (String)entityData.get("entityType") );		        
    	        String alertValue = (String)entityData.get("entityID");
    	        String parentEntityID = (String)entityData.get("parentEntityID"); 
    	        EntityType parentEntityType = EntityType.valueOf( (String)entityData.get("parentEntityType") );
    	        String contactID = (String)entityData.get("contactID");
    	        EntityType contactType = EntityType.valueOf( (String)entityData.get("contactType") );
    	        String orgName = (String)entityData.get("orgNodeName");
    	        String queueID = req.getParameter("queueID");
    	        // Entity id and org name must contain non-space text and queueID must be present;
    	        // queueID is later parsed with Long.parseLong, so a non-numeric value throws
    	        // NumberFormatException.
    	        if ( StringUtil.isEmptyIgnoreSpace(alertValue) || StringUtil.isEmptyIgnoreSpace(orgName) || queueID == null) {
                    audit.error("Creating manual alert failed, missing out key data.");
	                log.error("Creating manual alert failed, missing out key data: alert value, multi-org, or queue ID.");
			        throw new NavigationException();
        	    }
    	        
    	        if (log.isDebugEnabled()) {
                    int s = DebugUtil.getSessionSize(session);
                    log.debug("Session size before creating manual Alert:" + s);
    			}
    			
    			Alert newAlert = _alertService.createManualAlert( alertType, alertValue,
    					parentEntityID, parentEntityType, contactID, contactType, orgName, this.getGroupCode(session), Long.parseLong(queueID));

    	        
    	        if(log.isDebugEnabled()) {
    	            log.debug("Alert created:  " + newAlert.getId());
    	        }
    	
    	        // if existing analyst work list has the same item, remove it
                @SuppressWarnings("unchecked")
                List<WorkListItem> workList = 
                    (List<WorkListItem>)session.getAttribute("workList");
                // List.remove goes through WorkListItem.equals, so the probe below, carrying only
                // entity id and type, removes at most the first item that equality matches.
                if (!ListUtil.isEmpty(workList)) {
                	WorkListItem temp = new WorkListItem ();
                	temp.setEntityID(alertValue);
                	temp.setEntityType(alertType.toString());
                	workList.remove(temp);
                }

                // checkout created alert
                if (newAlert.getCheckoutUser() != null 
        			&& newAlert.getCheckoutUser().trim().equals(_authorizationManager.getUsername()) ) { // the analyst is viewing his/her own checked out alert
    		    	storeAlert(session, getServiceMode(session, "inboundMode"), newAlert);
                }
    	
    	        if (log.isDebugEnabled()) {
                    int s = DebugUtil.getSessionSize(session);
                    log.debug("Session size after Manual Alert=" + s);
            
                    log.debug("Displaying Alert:  " + newAlert.getId());
                }

                if ( audit.isWarnEnabled() ) {
                    audit.warn( "Created manual alert {} on {}.", newAlert.getId(),
                                AuditUtil.formatEntity(newAlert.getAlertType(), newAlert.getEntityID()));
                }

        	    ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
        	    redirect.addParameter( "alert", newAlert.getId() );
        	    forward = redirect;
		    }
		    
		} catch ( ServiceException e ) {
		    audit.error("Create manual alert failed unexpectedly.");
	        if (log.isDebugEnabled()) {
	            log.debug("Failure to create alert:" + e.getMessage());
	        }
    	    req.setAttribute("confirmationMessage", "fcm.alert.action.createManualFailed.txt");
		    req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
			forward = mapping.findForward("analystMainMenu");
       	} 
					
        return forward;
	}

	/**
	 * Creates an alert from a transaction seen on the current alert and reports the outcome on the
	 * alertCreationStatus page, including service failures. The sourceAlertID and
	 * sourceAlertVersion parameters must match the session's current alert, so a page drawn from
	 * an older version is refused. The page receives the new alert, whether another checkout is
	 * possible, and whether the new alert shares the source alert's contact.
	 */
	@Audit(action="CREATE")
	@CSRFProtect
    public  ActionForward createAlertFromTransaction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) 
       throws ApplicationException 
    {

		audit.debug("Creating a manual alert from transaction {} ...", req.getParameter("txnID") ) ;

		try
		{
		    HttpSession session = req.getSession(false);
		    if (session == null) {
		        throw new NavigationException();
		    }
		    // key data
		    String txnAcronym   = req.getParameter("txnAcronym");
		    String txnID        = req.getParameter("txnID");
		    String alertType    = req.getParameter("alertType");
		    if (txnAcronym == null || txnID == null || alertType == null) {
		        throw new NavigationException();
		    }
		    
		    // source alert
		    Long alertID = null;
		    Integer alertVersion = null;
		    // Missing or non-numeric values fail Long.valueOf or Integer.valueOf and become a
		    // NavigationException.
		    try {
		       alertID = Long.valueOf(req.getParameter("sourceAlertID"));
		       alertVersion = Integer.valueOf(req.getParameter("sourceAlertVersion"));
		    }
		    catch (Exception e) {
		        e.printStackTrace();
		        throw new NavigationException();
		    }
    	    Alert sourceAlert = fetchAlert(session, "currentAlert"); // the alert in session has latest version
    		// Example: the page sent version 5 but a save since then moved the session alert to 6,
    		// so creation is refused with a ServiceException whose localized text becomes errMsg.
    		if (sourceAlert == null || sourceAlert.getId() != alertID || sourceAlert.getVersion() != alertVersion) {
    		    throw new ServiceException(new ResourceEntry("fcm.alert.createAlertOnTransactionError2.txt"));
    		}
    		
			Alert newAlert = _alertService.createAlertFromTransaction(Long.valueOf(txnID), txnAcronym, EntityType.valueOf(alertType), sourceAlert);
    	    req.setAttribute("newAlert", newAlert);
		    req.setAttribute("isCheckoutAvailable", isCheckoutAvailable(session));
    		// True only when both alerts have non-null contact type and id, their getType codes
    		// are equal and their ids are equal; any null gives false.
    		boolean isSameContact = (newAlert.getContactType() != null && sourceAlert.getContactType() != null &&
    				                 newAlert.getContactID() != null && sourceAlert.getContactID() != null && 
    		        	             newAlert.getContactType().getType().equals(sourceAlert.getContactType().getType()) &&
    		        	             newAlert.getContactID().equals(sourceAlert.getContactID()));
    		req.setAttribute("isSameContact", isSameContact);
    		
            if (audit.isWarnEnabled()) {
	            audit.warn( "Created manual alert {} on {}.", newAlert.getId(),
	                        AuditUtil.formatEntity(newAlert.getAlertType(), newAlert.getEntityID()));
            }
		} catch (ServiceException e) {
            audit.error("Creating manual alert from transaction {} failed unexpectedly.", req.getParameter("txnID"));
		    log.error("Creating alert from transaction failed.", e);
		    req.setAttribute("errMsg", e.getLocalizedMessage(req.getLocales()));
	    } catch (Exception e) {
            audit.error("Creating alert from transaction {} failed unexpectedly.", req.getParameter("txnID"));
		    log.error("Creating alert from transaction failed unexpectedly.", e);
		    req.setAttribute("errMsg", ResourceBundleUtil.getString("fcm.alert.createAlertOnTransactionError.txt", req.getLocales()));
		}
		return mapping.findForward("alertCreationStatus");
	}


	/**
	 * Reload entity card.
	 */
	@Audit(action="VIEW")
	public ActionForward reloadEntity( ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res )
			throws ApplicationException
	{
		// Drops the matching session alert so the redirected view reads it from the service again,
		// passing the mask parameter on to that request. A missing or different session alert is a
		// navigation error.
		audit.debug( "Retrieving entity of alert {} ...", req.getParameter("alert") ) ;

		HttpSession session = req.getSession( false );

		Long alertId = null;
		if ( req.getParameter( "alert" ) != null ) {
			alertId = new Long( req.getParameter( "alert" ) );
		}
		if ( alertId == null ) { 
	        log.error( "Alert ID missing when trying to reload card." );
		    throw new NavigationException();
		}

		if ( log.isDebugEnabled() ) {
			log.debug( "Reloadng card for alert:" + alertId );
		}

		Alert alert = fetchAlert(session, "currentAlert");

		if ( alert == null || alert.getId() != alertId ) {
            audit.error("Reloading alert failed unexpectedly.");
			log.error( "Trying to reload card for alert but no matching found in session." );
			throw new NavigationException();
		}

		// removeAlert also subtracts the alert from the checkout count; view stores it again only
		// if this analyst is its checkout user.
		removeAlert( session );	// force reloading

        if ( audit.isInfoEnabled() ) {
            audit.info( "Reloaded alert {} {} {}.",
                        alert.getId(),
                        AuditUtil.formatEntity(alert.getAlertType(), alert.getEntityID(),
                                               alert.getParentEntityType(), alert.getParentEntityID(),
                                               alert.getContactType(), alert.getContactID()),
                        AuditUtil.formatMasked( req.getAttribute("mask") ) );
        }

	   	ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
	   	redirect.addParameter( "alert", alert.getId() );
	   	redirect.addParameter( "mask", req.getParameter("mask") );
	   	return redirect;
	}

	/**
	 * Records the analyst's fraud marking flag on one transaction for the current alert and always
	 * forwards to analystMarkingStatus, with errorMessage set on failure. The table name comes
	 * from the acronym, and the alert's type, id and initial version go with the marking.
	 */
	@Audit(action="SAVE")
	@CSRFProtect
    public  ActionForward saveAnalystMarking(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) 
       throws ApplicationException 
    {
        HttpSession session = req.getSession(false);

        audit.debug("Saving analyst marking on transaction {} ...", req.getParameter("tranID") ) ;

        ActionForward forward;
		
		try {
		    String acronym = req.getParameter("acronym");
		    // Parsed inside the outer try, so a missing or bad tranID ends in the outer catch with
		    // the exception's message as errorMessage.
		    Long   tranID = new Long(req.getParameter("tranID"));
		    Date   tranProcTime = null;
		    // tranTime is epoch milliseconds; any parse failure, not only absence, leaves
		    // tranProcTime null.
		    try {
		    	tranProcTime = new Date(new Long(req.getParameter("tranTime")));
		    }catch(Exception e) {
		    // it is okay that tranProcTime is missing and we will set it to null
		    }
		    // new Boolean(String) is true only for "true" in any letter case; any other value or
		    // none gives false.
		    Boolean fraudMarking = new Boolean(req.getParameter("fraudMarking"));

		    Alert alert = fetchAlert(session, "currentAlert");
		    if (alert == null) {
                audit.error("Save analyst marking on transaction ID {} failed since alert is not in session.", tranID);
	            log.error("Alert is not in session when trying to save analyst marking.");
		        throw new NavigationException();
		    }

		    String tranTableName = _transactionService.getTransactionTableName(acronym);
		    // An unknown acronym yields no table name and is turned into a NavigationException,
		    // which the outer catch reports.
		    if (tranTableName == null) {
		        audit.error("Save analyst marking on transaction failed, incorrect data: tran ID={},  acronym={} .", tranID, acronym);
		        log.error("Save analyst marking on transaction failed, incorrect data: tran ID=" + tranID + ", acronym=" + acronym);
		        throw new NavigationException();
		    }
		    try
		    {
		        // The alert's initial version is sent, not its current session version.
		        _transactionService.saveAnalystMarking(tranID, tranTableName, alert.getAlertType().getType(), 
		            fraudMarking.booleanValue(), alert.getId(), alert.getInitVersion(), tranProcTime);
                audit.warn( "Saved analyst marking on transaction ID {} in table {}.", tranID, tranTableName );
		    } catch ( ServiceException e ) {
	            audit.error("Save analyst marking on transaction ID {} in table {} failed unexpectedly.", tranID, tranTableName);
		        if ( log.isDebugEnabled() ) {
		            log.debug( "Optimistic Lock:" + e.getMessage() );
				}
		        req.setAttribute( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );
		    }
		} catch (Exception e) {
		    req.setAttribute( "errorMessage", e.getLocalizedMessage() );
		} 

		forward = mapping.findForward( "analystMarkingStatus" );

		return forward;
    }
	
	/**
	 * Batch form of saveAnalystMarking: tranIDs lists entries as acronym_tranID with an optional
	 * third part in milliseconds, all marked with the same flag. Every entry is validated and
	 * turned into TransactionMarkingParams before the single saveAnalystMarkings call, so one bad
	 * entry stops the whole batch before anything is saved.
	 */
	@Audit(action="SAVE")
	@CSRFProtect
    public  ActionForward saveAnalystMarkings(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) 
       throws ApplicationException 
    {
        HttpSession session = req.getSession(false);

        audit.debug("Saving analyst marking on transaction {} ...", req.getParameter("tranIDs") ) ;

        ActionForward forward;
		
		try {
			// comma separated list of acronym_tranID with optional _tranTimeMillis
		    String tranIDs = req.getParameter("tranIDs");
		    Boolean fraudMarking = new Boolean(req.getParameter("fraudMarking"));

		    Alert alert = fetchAlert(session, "currentAlert");
		    if (alert == null) {
                audit.error("Save analyst markings on transactions failed since alert is not in session.");
	            log.error("Alert is not in session when trying to save analyst marking.");
		        throw new NavigationException();
		    }
		    List<TransactionMarkingParams> lstTrans = new ArrayList<>();
		    // Example: "ABC_42,,XYZ_7_1000" gives two params, ABC with tranID "42" and no time,
		    // and XYZ with "7" and a time of 1000 ms; the empty piece is skipped.
		    String[] trans  = tranIDs.split(",");
		    for (String tran:trans){
		    	if (!tran.isEmpty()){
				// Splits on every underscore, so the first piece is the acronym, the second the id
				// and the third, if present, the time; a piece without an underscore fails the
				// length check.
				String[] idType = tran.split("_");
				// the length is 2 or optionally 3 with tranProcTime appended via milliseconds
				if (idType.length < 2) {
					audit.error("Save analyst marking on transaction failed, invalid format of tran type / id {}", tran );
					log.debug("Save analyst marking on transaction failed, invalid format of tran type / id " + tran );
					throw new NavigationException();
				}
		    	String acronym = idType[0];
		    	String tranID = idType[1];
			    Date   tranProcTime = null;
			    // Time parse failures are ignored and leave the date null, as in the
			    // single-transaction handler.
			    if (idType.length >= 3) {
				    try {
				    	tranProcTime = new Date(new Long(idType[2]));
				    }catch(Exception e) {
				    }
			    }
				    
			    String tranTableName = _transactionService.getTransactionTableName(acronym);
			    if (tranTableName == null) {
			        audit.error("Save analyst marking on transaction failed, incorrect data: tran ID={},  acronym={} .", tranID, acronym);
			        log.error("Save analyst marking on transaction failed, incorrect data: tran ID=" + tranID + ", acronym=" + acronym);
			        throw new NavigationException();
			    }
			    
			    // Each entry carries the current username and the alert's initial version.
			    lstTrans.add(new TransactionMarkingParams(tranID, acronym, fraudMarking.booleanValue(),
					alert.getAlertType(), alert.getId(), alert.getInitVersion(), tranTableName, _authorizationManager.getUsername(),
					tranProcTime));
		    	}
			}
		    
		    try
		    {
		        _transactionService.saveAnalystMarkings(lstTrans);
                audit.warn( "Saved analyst marking on transactions {}.", tranIDs );
		    } catch ( ServiceException e ) {
	            audit.error("Save analyst marking on transactions {} failed unexpectedly.", tranIDs);
		        if ( log.isDebugEnabled() ) {
		            log.debug( "Optimistic Lock:" + e.getMessage() );
				}
		        req.setAttribute( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );
		    }
		} catch (Exception e) {
		    req.setAttribute( "errorMessage", e.getLocalizedMessage() );
		} 

		forward = mapping.findForward( "analystMarkingStatus" );

		return forward;
    }
	
	/**
	 * Adds or removes one transaction's data to or from each listed lookup list and returns a
	 * status per list as JSON in results_JSON for the analystListUpdateStatus page. updateType
	 * must be ADD or REMOVE. A failure on one list is recorded in its status and does not stop the
	 * other lists.
	 */
	@Audit(action="UPDATE")
	@CSRFProtect
    public  ActionForward updateAnalystLists(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) 
       throws ApplicationException 
    {
		// get tran id, acronym, and list ids
		req.getSession(false);
		
		audit.debug("Updating analyst list with data on transaction {} ...", req.getParameter("tranID") ) ;
		
		String listIDStr = req.getParameter("listIDs");
		// Parsed before the try, so a missing or non-numeric tranID propagates out of the method
		// instead of reaching the error attributes below.
		Long tranID = new Long(req.getParameter("tranID"));
		String txnAcronym = req.getParameter("txnAcronym");
		String updateType = req.getParameter("updateType");
		
		try
		{
		    String tranTableName = _transactionService.getTransactionTableName(txnAcronym);
		    // An unknown acronym, missing listIDs or an updateType other than ADD or REMOVE is
		    // raised here and reported by the outer catch as a system error.
		    if (tranID == null || tranTableName == null || listIDStr == null || 
		    	(!"ADD".equals(updateType) && !"REMOVE".equals(updateType))) {
		        audit.error("Updating analyst list with data on transaction failed due to missing key data.");
		        log.error("Updating analyst list with data on transaction failed: tran ID=" + tranID + ", txnAcronym=" + txnAcronym);
		        throw new NavigationException();
		    }
			
			// status codes: 0 = success, 1 = failed, 2 = failed but retryable
			ArrayList<AnalystListUpdateStatus> results = new ArrayList<AnalystListUpdateStatus>();
			// Example: listIDs "3,8" with ADD yields two statuses, such as list 3 succeeding with
			// code 0 and list 8 failing retryably with code 2.
			List listIds = Arrays.asList(listIDStr.split(","));
			for (Iterator itor = listIds.iterator(); itor.hasNext(); ) {
				// The list id is parsed before the per-list try, so a non-numeric id ends the
				// whole request in the outer catch rather than giving that list status 1.
				Integer listID = new Integer((String)itor.next());
				try {
					if ("ADD".equals(updateType)) {
						boolean success = _rulesService.addLookupListContentFromTrx(listID, tranTableName, tranID.toString());
						// A false return means the list was not updated; it is logged and given
						// status 1.
						if (!success) {
							log.error("Updating analyst list failed, likely missing transaction. tranID="+tranID+", tranTable="+tranTableName);
						}
						results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), 
								success ? 0 : 1));						
					}
					else if ("REMOVE".equals(updateType)) {
						boolean success = _rulesService.deleteLookupListContentFromTrx(listID, tranTableName, tranID.toString());
						if (!success) {
							log.error("Updating analyst list failed, likely missing transaction. tranID="+tranID+", tranTable="+tranTableName);
						}
						results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), 
								success ? 0 : 1));
					}
				} catch(LookupListUpdateContentException e) {
					// Retryable failures are logged without a stack trace and get status 2; others
					// log the trace and get 1.
					if (e.isRetryable()) {
						log.error("Updating analyst list failed. Action=" + updateType +
								  ", listID=" + listID + ", tranID=" + tranID + ", tranTable=" + tranTableName + "\n"+
								  "Cause [" + e.getRawErrorCode() + "]: " + e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE));
					}
					else {
						log.error("Updating analyst list failed. Action=" + updateType +
								  ", listID=" + listID + ", tranID=" + tranID + ", tranTable=" + tranTableName + "\n"+
								  "Cause [" + e.getRawErrorCode() + "]: " + e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE), e);
					}
					results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), 
							e.isRetryable() ? 2 : 1));
				} catch(Exception e) {
					log.error("Updating analyst list failed unexpectedly. Action=" + updateType + 
							  ", listID=" + listID + ", tranID=" + tranID + ", tranTable=" + tranTableName, e);
					results.add(new AnalystListUpdateStatus(tranID.longValue(), listID.intValue(), 1));
				}
			}
			
			// Statuses are serialized with Jackson's pretty printer; a serialization failure is
			// raised as ApplicationException with the system error text.
			try {
				ObjectMapper mapper = new ObjectMapper();
				ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
				req.setAttribute("results_JSON", writer.writeValueAsString(results));
			} catch (Exception e) {
				log.error(e);
				throw new ApplicationException(new ResourceEntry("fcm.alert.tran.updateAnalystList.systemError.txt"));
			}		    

	        // The summary string is built only when one of the two loggers will write it.
	        if ( audit.isWarnEnabled() || log.isDebugEnabled() ) {
	        	StringBuilder sb = new StringBuilder();
		        for (Iterator itor = results.iterator(); itor.hasNext(); ) {
		            sb.append( ((AnalystListUpdateStatus)itor.next()).toString() );
		        }
		        if ( audit.isWarnEnabled() ) {
		            audit.warn( "Completed analyst list update {} with data in table {}: \n{}", updateType, tranTableName, sb.toString() );
		        }
		        if ( log.isDebugEnabled() ) {
					log.debug( "Completed analyst list update " + updateType +" with data in table " + tranTableName + ":\n" + sb.toString() );
				}
	        }
		} catch (Exception e) {
            audit.error("Updating analyst list failed unexpectedly. Action={}, list IDs={}, tranID={}, acronym={}.", updateType, listIDStr, tranID, txnAcronym);
			log.error("Updating analyst list failed unexpectedly. Action="+updateType+", list IDs="+listIDStr+", tranID="+tranID+", acronym="+txnAcronym);
	        // tranID is set alongside the localized error message for the status page.
	        req.setAttribute("tranID", tranID);
		    req.setAttribute( "errorMessage", ResourceBundleUtil.getString("fcm.alert.tran.updateAnalystList.systemError.txt", req.getLocales()) );
		} 

		return mapping.findForward( "analystListUpdateStatus" );
    }

// ****************************************************************************************************************
// PRIVATE HELPER METHODS
// ****************************************************************************************************************

	private  ActionForward editAlert( Alert alert, String displayType, ActionMapping mapping, HttpServletRequest req) throws ApplicationException {
        // Shared end of checkout, outbound and modify: removes the alert from the work list,
        // stores it as current alert in the given mode, runs uncheckoutAlerts on the session's
        // checkout count, adds the alert to the uncheckout list and redirects to view, which then
        // finds the session copy without a service call.
        HttpSession session = req.getSession(false);
        // if current analyst already has this alert in his/her work list, remove it
        @SuppressWarnings("unchecked")
        List<WorkListItem> workList = 
            (List<WorkListItem>)session.getAttribute("workList");
        // The probe holds only the alert id, so removal depends on WorkListItem.equals matching on
        // that id.
        if (!ListUtil.isEmpty(workList)) {
        	WorkListItem temp = new WorkListItem ();
        	temp.setAlertId(new Long(alert.getId()));
        	workList.remove(temp);
        }

        if (log.isDebugEnabled()) {
            int s = DebugUtil.getSessionSize(session);
            log.debug("Session size before fetching the Alert:" + s);
		}

	    storeAlert(session, displayType, alert);

        if(log.isDebugEnabled()) {
            int s = DebugUtil.getSessionSize(session);
            log.debug("Session size after fetching the Alert=" + s);
		}

        // Called after storeAlert and before the current alert is added to the uncheckout list;
        // the work itself is done by AlertCheckoutCount with the alert service.
        uncheckoutAlerts(session);

        // add the current alert to the uncheckout list
        addToUncheckoutListIfServied(session, alert);

    	ActionRedirect redirect = new ActionRedirect( mapping.findForward( "view" ) );
    	redirect.addParameter( "alert", alert.getId() );
    	return redirect;
	}

	/**
	 * Adds what the status form needs, namely routing queues, fraud types, text proofs,
	 * block-until dates and configured day limits, then builds the rest of the page through
	 * viewAlert.
	 */
	private ActionForward editAlertInSession(Alert alert, String serviceMode, ActionMapping mapping, HttpServletRequest req)
			throws ApplicationException {
		if (log.isDebugEnabled()) {
            log.debug("Displaying Alert for statusing:  " + alert.getId());
		}

        req.setAttribute(ROUTING_QUEUES, _queueService.getRoutingQueues());
		req.setAttribute(FRAUD_TYPES, _queueService.getFraudTypeList());
	    // Text proofs are loaded in the application default locale, not the request locale.
	    req.setAttribute(TEXT_PROOFS, _alertService.getTextProofs(AppConstants.DEFAULT_LOCALE));
	    
		Integer days = alert.getQueue().getSystemBlockDays();
		if (days != null){
			// The GMT zone's offset is always zero, so the date is now plus the block days.
			// Example: 30 days adds 30*24*60*60*1000 = 2,592,000,000 ms; the product stays int
			// until the final 1000L, which holds for up to 24,855 days.
			Date dateUntil = new Date( System.currentTimeMillis() - 
					                   TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) + 
					                   days.intValue() * 24 * 60 * 60 * 1000L); 
			req.setAttribute("systemBlockDate", dateUntil);
		}
		days = alert.getQueue().getTransactionBlockDays();
		if (days != null){
			Date dateUntil = new Date( System.currentTimeMillis() - 
	                                   TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis()) + 
	                                   days.intValue() * 24 * 60 * 60 * 1000L); 
			req.setAttribute("transactionBlockDate", dateUntil);
		}
		// Each limit is read from a system property, with "0", "365" and "365" passed as the
		// defaults.
		req.setAttribute("rescheduleCalendarDays", 
				         _configService.getSystemPropertyValue("analyst.alert.rescheduleCalendarDays", "0"));
		req.setAttribute("maxSystemBlockDays", 
				         _configService.getSystemPropertyValue("analyst.alert.maxSystemBlockDays", "365"));
		req.setAttribute("maxTransactionBlockDays", 
		                 _configService.getSystemPropertyValue("analyst.alert.maxTransactionBlockDays", "365"));

        return viewAlert(alert, serviceMode, mapping, req);
	}	

	/**
	 * Fills the request attributes shared by the edit and read-only pages: the entity, service
	 * mode, feature switches, calendar settings, high-risk flag, grouped activity, the analyst's
	 * alert types and related-entity data, then forwards to success.
	 */
	private ActionForward viewAlert(Alert alert, String serviceMode, ActionMapping mapping, HttpServletRequest req) throws ApplicationException {
        long st = System.currentTimeMillis();
        Entity entity;

        // get entity map
		try {
		    // Lack of access is not fatal: an empty entity built from the alert's ids takes its
		    // place, is set on the alert, and the page shows an access-denied message.
		    entity = alert.getEntity(); 
		} catch ( AuthorizationException e ) {
		    req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
		    req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
		    entity = EntityLoaderUtil.getEmptyEntity(alert.getAlertType(),
		    		                                 alert.getEntityID(),
		    		                                 alert.getParentEntityID(),
		    		                                 alert.getParentEntityType(),
		    		                                 alert.getContactID(),
		    		                                 alert.getContactType(),
		    		                                 alert);
		    alert.setEntity(entity);
		}

        long ed = System.currentTimeMillis();
		log.debug("*** Entity retrieval time:  " + (ed - st) + "ms");

		// Closed alerts get the inbound queue list with their own queue moved first. Example:
		// current queue 4 and inbound ids [2,4,9] become [4,2,9], the first entry rebuilt from the
		// alert's queue id and name; an empty or null list becomes just [4].
		if("CLOSED".equals(alert.getAlertStatus().trim())){
		    // for a closed alert, put its current queue first in the inbound queue list
		    @SuppressWarnings("unchecked")
            List<Map<String, Object>> inboundQueueList = _queueService.getInboundQueues();
            Map<String, Object> currentQueue = new HashMap<String, Object>();
            currentQueue.put("id", alert.getQueue().getId());
            currentQueue.put("name", alert.getQueue().getName());
    	    if(!ListUtil.isEmpty(inboundQueueList)){
    	        for(Iterator itor = inboundQueueList.iterator(); itor.hasNext();){
    			@SuppressWarnings("unchecked")
    			Map<String, Object> queue = (Map)itor.next();
    			// The list was changed outside the iterator, so breaking right after the removal
    			// avoids a ConcurrentModificationException on the next iteration.
    			if((queue.containsKey("id")) && (queue.get("id").equals(alert.getQueue().getId()))){
    			    inboundQueueList.remove(queue);
    			    break;
    			}
    	        }
    	    } else {
    		inboundQueueList = new ArrayList<Map<String, Object>>();
    	    }
    	    inboundQueueList.add(0, currentQueue);
    	    ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
		}

		req.setAttribute("displayEntity", entity);
		req.setAttribute("serviceMode", serviceMode );
        
        req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());

		req.setAttribute("enableCreateAlertOnTrans", 
			_configService.getSystemPropertyValueAsBoolean("analyst.alert.enableCreateAlertOnTrans", false));
		
        // getSession() here creates a session if none exists, unlike the getSession(false) calls
        // elsewhere.
        req.setAttribute( "checkoutAvailable", isCheckoutAvailable(req.getSession()) );
        
        LocalizedCalendarUtil.configureRequest( req );

        evalIfHighRisk(req, entity);
        
        addAlertActivityToRequest(alert, req);		//need to format activity structure

        // get user alert type(s)
        req.setAttribute( "userAlertTypes", _authorizationManager.getAlertTypes() );
        req.setAttribute( "enableAlertUpdate", _configService.getSystemPropertyValue("analyst.alert.enableAlertUpdate", "true") );
        req.setAttribute( "enableClientControlGroups", _configService.getSystemPropertyValue("analyst.alert.enableClientControlGroups", "false") );
        
        // related entity data passed in from the related entity view
        HttpSession session = req.getSession(false);
        // Cached related-entity data is copied into a fresh map for the page, and the cache is
        // cleared on every view whether or not data was found.
        Map<String, String> sensitiveData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("relatedDataKey"), session);
    	if (sensitiveData != null) {
    	    Map<String,String> relatedEntity = new HashMap<String,String>();
    	    relatedEntity.putAll(sensitiveData);
    	    req.setAttribute("relatedEntityObj", relatedEntity);
    	}
    	SensitiveDataRequestCache.clearSensitiveData(session);
    	
        String relatedToAlertID = req.getParameter("relatedToAlert");
        // NumberUtils.toLong gives 0 for a missing or non-numeric value, so relatedToAlertID is
        // set, possibly to null, unless it names this same alert.
        if (alert.getId() != NumberUtils.toLong(relatedToAlertID)) {
            req.setAttribute("relatedToAlertID", relatedToAlertID);
        }

        return mapping.findForward("success");
    }

	/**
	 * Builds the alert activity list grouped by queue and puts it into the request.
	 * 
	 * @param alert
	 */
	@SuppressWarnings("unchecked")
    private void addAlertActivityToRequest(Alert alert, HttpServletRequest req){
        // Wraps each activity in a map holding it under "activity" and a lastActivityForQueue
        // flag, TRUE when its queue differs from the entry before it, comparing the first entry
        // with the alert's current queue. The first entry of each such run also gets
        // queueActivityCount, the length of that run.
        String reqAttrKey = "alertActivityHolderList";
        String activityKey = "activity";
        String activityCountKey = "queueActivityCount";
        String queueChangedKey = "lastActivityForQueue";

        List<DataTransferMap<String,Object>> activityList = alert.getAlertActivity();

        if(activityList != null) {
            long currentQueueID = alert.getQueue().getId();
            int activityCount = 0;
            Map<String,Object> lastActivityForQueue = null;

            List<Map<String,Object>> modifiedActivityList = new ArrayList<Map<String,Object>>(activityList.size());

            for (DataTransferMap<String,Object> activity : activityList){
                Map<String,Object> tempMap = new HashMap<String,Object>();
                long queueID = activity.getLongValue("queueID"); 
                tempMap.put(activityKey, activity);
                // Example: current queue 5 and queues [5,7,7,9]: the 5 entry is FALSE and counted
                // but has no run head to hold the count; the first 7 starts a run, the second 7 is
                // FALSE, the 9 closes the 7 run with count 2 and starts its own.
                if (currentQueueID != queueID) {
                    if (lastActivityForQueue != null) {
                        lastActivityForQueue.put(activityCountKey, activityCount + 1);
                    }
                    activityCount = 0;
                    lastActivityForQueue = tempMap;
                    tempMap.put(queueChangedKey, Boolean.TRUE );
                } else {
                    tempMap.put(queueChangedKey, Boolean.FALSE);
                    activityCount++;
                }
                currentQueueID = queueID;
                modifiedActivityList.add(tempMap);
            }
            // Closes the last run, which the loop leaves open; in the example above the 9 entry
            // gets count 1.
            if (lastActivityForQueue != null) {
                lastActivityForQueue.put(activityCountKey, activityCount + 1);
            }

            req.setAttribute( reqAttrKey, modifiedActivityList );
        }
    }


	/**
	 * Example: no serviceMode attribute yet gives preInboundMode; a stored outboundMode is
	 * returned as is.
	 */
	private String getServiceMode(HttpSession session)
	{
	    // first time call in session will have no service mode
	    String currServiceMode = (String)session.getAttribute("serviceMode");
	    return  currServiceMode != null ? currServiceMode : "preInboundMode"; 
	}
	
	/**
	 * Substitutes the given mode only while the session is still in pre-inbound state. Example:
	 * fallback inboundMode with no session mode returns inboundMode; with outboundMode in the
	 * session it returns outboundMode.
	 */
	private String getServiceMode(HttpSession session, String serviceMode)
	{
	    String currServiceMode = getServiceMode(session);
	    return "preInboundMode".equals(currServiceMode) ? serviceMode : currServiceMode;
	}

	/**
	 * Mode and current alert are set together, and every call also reports the alert to the
	 * checkout count.
	 */
	private void storeAlert(HttpSession session, String serviceMode, Alert alert)
	{
	    // Only outbound servicing keeps a StrategySession; storing in any other mode discards it.
	    if (!"outboundMode".equals(serviceMode)) {
            // drop any leftover strategy session outside of outbound servicing
            session.removeAttribute("strategySession");
	    }
	    session.setAttribute("serviceMode", serviceMode);
	    session.setAttribute("currentAlert", alert);
	    getCheckoutAlertCount(session).addCheckoutCount(alert);	        
	}
	
	/**
	 * Each caller confirms a current alert exists before calling. The alert is removed and its id
	 * subtracted from the checkout count, so session alert and count stay in step.
	 */
	private void removeAlert(HttpSession session){
	    Alert alert = (Alert) session.getAttribute("currentAlert");
	    session.removeAttribute("currentAlert");
	    getCheckoutAlertCount(session).subtractCheckoutCount(Long.valueOf(alert.getId()));
	}
	
	/**
	 * These three helpers delegate the uncheckout list to the session's AlertCheckoutCount;
	 * saveCallAction takes an alert off it unless the analyst chose STAY.
	 */
	private void addToUncheckoutListIfServied(HttpSession session, Alert alert) {
	    getCheckoutAlertCount(session).addUncheckout(alert);
	}       

	private void removeFromUncheckoutList(HttpSession session, Alert alert) {
        getCheckoutAlertCount(session).removeUncheckout(alert);
	}

	private void uncheckoutAlerts(HttpSession session) {
	    getCheckoutAlertCount(session).uncheckoutAlerts(_alertService);
	}

	// Fetch Alert from Session
	private Alert fetchAlert( HttpSession session, String name ) {
		// Returns the session alert under the given name, or null. A copy whose version equals the
		// fixed marker below is dropped through removeAlert, which also takes it off the checkout
		// count, and null is returned so callers take their not-in-session path.
		Object obj = session.getAttribute( name );
		if ( obj == null ) {
			return null;
		}
		
		Alert alert = ( Alert ) obj;
		if ( alert.getVersion() == -16616 ) {
			// alert in session is in an invalid state, drop it
		    log.error("Session alert:" + alert.getId() +
		              " is in invalid state. Most Likely it is optimistic lock during session marshalling.");
			removeAlert(session);
			return null;
		}
		return alert;
	}

	//This method saves call action using form data
	private void saveCallAction(Alert alert, AlertForm form, String groupCode, String serviceMode, HttpSession session) throws ApplicationException {
		// Saves only when the form's alert id and version equal the session alert's, so a form
		// from an older version is refused with NavigationException. Form fields are copied onto a
		// new Action, the group code and service method are added, and Alert.doAction applies it
		// with the confirmed-fraud and non-fraud transaction maps and the STAY choice.
		if (alert.getId() == form.getAlertID() && alert.getVersion() == form.getAlertVersion()) {
		    if (log.isDebugEnabled()) {
                log.debug("Saving Alert: User supplied into form:" + form.toString());
            }
			Action action = new Action();
			// copy data from data form to domain
			try {
				// A copy failure is only logged; the action is still applied with whatever
				// properties were set.
				BeanUtils.copyProperties(action, form);
			} catch (Exception e) {
                log.error("Error fetching alert action from form:" + e.getMessage());
				e.printStackTrace();
			}
		    if (log.isDebugEnabled()) {
                log.debug("Saving Alert: Action before business logic:" + action.toString());
            }
			action.setUserGroupCode(groupCode);
			action.setServiceMethod(serviceMode);
			alert.doAction(action, form.getConfirmedFraudTransactionsMap(), form.getNonFraudTransactionsMap(), form.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.STAY));
			
			// Runs only after doAction returns, so an exception there leaves the alert on the
			// uncheckout list.
			if(!form.getAfterSaveOptionEnum().equals(AlertForm.AfterSaveOption.STAY)) {
                removeFromUncheckoutList(session, alert);
			}

		    if (log.isDebugEnabled()) {			
                log.debug("Saving Alert: Action after Business logic(saved):" + action.toString());
			}
		
		} else {
			throw new NavigationException();
		}
	}
	
	/**
	 * Fetched from the group service once per session and cached under userGroupCode; a null
	 * result is not cached, so the next call fetches again.
	 */
	private String getGroupCode(HttpSession session) throws ServiceException {
		String groupCode = (String)session.getAttribute("userGroupCode");
		if (groupCode == null) {
			groupCode = _groupService.getUserGroupCode();
			session.setAttribute("userGroupCode", groupCode);
		}
		return groupCode;
	}

	/**
	 * Return true if checkout is not beyond max checkout.
	 * 
	 * @param session
	 * @return
	 */
	private boolean isCheckoutAvailable(HttpSession session) throws ApplicationException {
        // Delegates to the session's AlertCheckoutCount, creating it first if needed.
        return getCheckoutAlertCount(session).isCheckoutAvailable();
	}

	/**
	 * Created lazily on first use with the configured analyst.maxNumberOfCheckouts and kept under
	 * checkoutAlertIDSet, so the limit is read from configuration once per session.
	 */
	private AlertCheckoutCount getCheckoutAlertCount(HttpSession session)
	{
        AlertCheckoutCount checkouts = (AlertCheckoutCount)session.getAttribute("checkoutAlertIDSet");
        if (checkouts == null) {
            checkouts = 
                new AlertCheckoutCount(
                    _configService.getSystemPropertyValueAsInteger("analyst.maxNumberOfCheckouts")
                );
            session.setAttribute("checkoutAlertIDSet", checkouts);
        }
        return checkouts;
	}

	/** 
	 * Mark if this alert is on high risk of fraud.
	 * Shows a 2-graded risk, neutral (nothing showing), or high (exclamation mark),
	 * based on the queue block codes for the entity's block group.
	 * @param entity
	 */
	private void evalIfHighRisk(HttpServletRequest req, Entity entity) throws ServiceException{
		// Without a block group code no warning is shown. Otherwise each block code entry for the
		// current alert's queue and group is checked: an S entry containing either system block
		// code sets the warning and ends the loop; a T entry containing the transaction block code
		// sets it and the loop continues, which cannot clear it. Example: system blocks A and B
		// with an entry S holding [B] gives a warning.
		Boolean showWarning = false;
		String groupCode = entity.getBlockGroupCode();
		String primaryBlock  = entity.getSystemBlock1().getCode();          
		String secondaryBlock = entity.getSystemBlock2().getCode();
		String transactionBlock = entity.getTransactionBlock().getCode();         
		if (groupCode != null) {
		  Long queueId = entity.getCurrentAlert().getQueue().getId();
		  List<Map<String,Object>> blockCodes = _queueService.getQueueBlockCodesForGroup(queueId, groupCode);
			for(int i = 0; i < blockCodes.size(); i++) {
				Set<String> blockCode = (Set<String>)blockCodes.get(i).get("blockCode");
				String blockType = (String)blockCodes.get(i).get("blockType");
				if ("S".equals(blockType) && (blockCode.contains(primaryBlock) || blockCode.contains(secondaryBlock))) {
					showWarning = true;
					break;
				} else if ("T".equals(blockType) && (blockCode.contains(transactionBlock))) {
					showWarning = true;
				}
			}
		}
		req.setAttribute("showWarning", showWarning);
	}
	
	/**
	 * Releases the contact suspension for the alert's contact.
	 * @param alert
	 */
	private void unsuspendContact(Alert alert){
        // The service is called only when the alert, its contact id and tenant org node are all
        // present; a ServiceException is logged and not rethrown, so the caller's navigation
        // continues.
        try {
            if((alert!=null) && (alert.getContactID()!=null) && (alert.getTenantOrgNodeId()!=null)) {
                _alertService.unsuspendContact(alert.getContactType(), alert.getContactID(), alert.getTenantOrgNodeId());
            }
        } catch(ServiceException e) {
            log.error("Failed to release contact suspension by user from alert id="+alert.getId(), e);
        }
    }

}
