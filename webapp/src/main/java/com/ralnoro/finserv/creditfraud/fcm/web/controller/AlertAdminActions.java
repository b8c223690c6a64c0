/*
 * Handles administrator actions on fraud alerts held in queues: listing a queue's alerts, closing
 * or moving selected alerts or all of them, and opening an alert's detail with masking turned on.
 * Each close or move handler calls AlertAdminService and records a confirmation key, its
 * parameters and lastActionPerformed as request attributes. It then forwards to
 * /listAlerts.action, which rebuilds the alert and queue lists for the fcmQueueContents view. An
 * OptimisticLockException is caught and turned into aborted-message, errorMessage and lockingError
 * attributes before the same forward. Other exceptions propagate.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertAdminService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.LocaleUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AlertAdminActions {

	/**
	 * Audit messages go to this separately named logger, while operational problems go to the
	 * class logger below.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager.AlertAdminActions");
	private static final Logger log = LogManager.getLogger(AlertAdminActions.class);

	/**
	 * The registry and both services are resolved once per controller instance and shared by every
	 * request it handles.
	 */
	private AppRegistry _appRegistry;
	private AlertAdminService _alertAdminService;
	private QueueService _queueService;

	/**
	 * Looks the two services up by the bean names alertAdminService and queueService; a bean of
	 * another type fails the cast with a ClassCastException.
	 */
	public AlertAdminActions() throws ApplicationException {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_alertAdminService = (AlertAdminService)_appRegistry.getBean("alertAdminService");
		_queueService = (QueueService)_appRegistry.getBean("queueService");
	}
	
	/**
	 * Does the same lookups as the no-argument constructor, but against the registry passed in.
	 */
	public AlertAdminActions(AppRegistry appReg) throws ApplicationException {
		_appRegistry = appReg;
		_alertAdminService = (AlertAdminService)_appRegistry.getBean("alertAdminService");
		_queueService = (QueueService)_appRegistry.getBean("queueService");
	}
	
	/**
	 * Retrieves the list of alerts in the queue given by the queueId parameter.
	 */
	@Audit  (action = "VIEW")
	@RequestMapping(value = { "/listAlerts.action" }, method = { RequestMethod.GET, RequestMethod.POST })
	public String list(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		// get the user accessible queues
		Long queueId = Long.valueOf(req.getParameter("queueId"));
		audit.debug("Retrieving alert list in queue {id:{}} ...", queueId);
		// Long.valueOf above throws NumberFormatException when queueId is missing or not numeric,
		// so the page cannot be rendered without a valid id.
		List alertList = 
				_alertAdminService.getServiceableAlertsWithinQueue(req.getLocale(), queueId, true);
		// Queues are ordered by the string strategyName_name, so queues of one strategy sit
		// together and are sorted by name within it.
		List queueList = _queueService.getQueueList();
		if( queueList.size() > 1 )
			Collections.sort( queueList, new Comparator(){
				@Override
				public int compare(Object q1, Object q2) {
					
					// Elements that are not Queue compare as equal, which leaves them where the
					// stable sort finds them.
					if( !(q1 instanceof com.ralnoro.finserv.creditfraud.fcm.domain.Queue) || 
						!(q2 instanceof com.ralnoro.finserv.creditfraud.fcm.domain.Queue) ) {
						return 0;
					}
					
					// For example, strategy A with queue Z gives "A_Z", which sorts before
					// strategy B with queue A, giving "B_A".
					return getQueueComparatorString( (com.ralnoro.finserv.creditfraud.fcm.domain.Queue)q1 ).compareTo(
						   getQueueComparatorString( (com.ralnoro.finserv.creditfraud.fcm.domain.Queue)q2 ));
				}		
			});

		// The selected queue is removed from queueList here, so queuesList below holds only the
		// other queues.
		Queue selectedQueue = getSelectedQueue(queueList, queueId);
		
		req.setAttribute("selectedQueue", selectedQueue);
		req.setAttribute("alertsList", alertList);
		req.setAttribute("queuesList", queueList);

		
		// Any failure while building the localized currency format is only logged; the page still
		// renders without currencyFormat and userLocale.
		try {
			String currencyFormat = (String)req.getSession().getServletContext().getAttribute("currencyFormat");
			Locale userLocale = ResourceBundleUtil.getSupportedLocale(req.getLocales());
			req.setAttribute("currencyFormat", LocaleUtil.getLocalizedCurrencyFormat(currencyFormat, userLocale));
			req.setAttribute("userLocale", userLocale);
		} catch (Exception e) {
			log.error("Failed to get localized currency format.", e);
		}
		
		//  logic to pass on previous selections in req param;  Priming empty param's (for first/initial call) with "" 
		String selectionsInRequest = req.getParameter( "alertSelections" ); 
		StringBuffer buffer = new StringBuffer();  
		// Previous selections are echoed back only on a plain listing; after a close or move,
		// lastActionPerformed is set and the selections reset to "".
		buffer.append( selectionsInRequest!=null && req.getAttribute( "lastActionPerformed" )==null ? selectionsInRequest : "" ); 
		req.setAttribute("alertSelections", buffer.toString());
		
		if(audit.isInfoEnabled()) {
			// If no queue matched queueId, selectedQueue is whatever getSelectedQueue returned for
			// the unmatched case, described at that method.
			audit.info("Retrieved alert list from queue {id:{}, name:{}}.", selectedQueue.getId(), selectedQueue.getName());		
		}

		return("fcmQueueContents");
	}

	/**
	 * Closes the alerts given by the alertSelections parameter.
	 */
	@Audit  (action = "UPDATE")
	@RequestMapping(
        value = { "/closeAlerts.action" },
        method = { RequestMethod.POST })
	@CSRFProtect
    public String close(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		String alertSelections = req.getParameter("alertSelections");
		// The parsed id list is used only in audit messages; the raw selection string is what
		// drives the service call.
		String alertIdList = AuditUtil.parseSelections(alertSelections);
		
		audit.debug("Closing alerts {} ... ", alertIdList);
		
		int alertsToClose = 0, actualClosed = 0;
		try {
			// A null or empty selection skips the service and sets no confirmation attributes, yet
			// the audit still logs zero closed.
			if( alertSelections == null || alertSelections.equals("") ) {  // don't call service if the selection string is blank
				actualClosed = 0;
			} else {
				// Each comma-separated entry counts as one requested alert, e.g. "a12_3b,a15_1b"
				// gives 2.
				alertsToClose = alertSelections.split(",").length;
				actualClosed = _alertAdminService.closeAlerts(this.buildAlertList(alertSelections));
				// When fewer alerts close than were requested, the message key and its parameters
				// report both counts.
				req.setAttribute( "confirmationMessage", this.getConfirmationMessage(alertsToClose, actualClosed, "closed") );
				req.setAttribute( "confirmationMsgParams", this.getConfirmationMsgParams(alertsToClose, actualClosed) );
				req.setAttribute( "lastActionPerformed", "close");
			}
			if(audit.isWarnEnabled()) {
				audit.warn("Closed {} alerts from the list {}.", actualClosed, alertIdList);
			}
		} catch( OptimisticLockException e ) {
			if(audit.isErrorEnabled()) {
				audit.error("Failed to close alerts: {}.", alertIdList);
			}
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute( "confirmationMessage", "fcm.alert.action.close.aborted.txt");
			req.setAttribute( "lastActionPerformed", "close");
			req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocales()) );
			req.setAttribute( "lockingError", Boolean.TRUE);
		}
		// The forward reuses this request, so listAlerts reads the same queueId parameter and the
		// attributes set here.
		return("forward:/listAlerts.action");
	}


	
	@Audit  (action = "UPDATE")
	@RequestMapping(
	        value = { "/closeAllAlerts.action" },
	        method = { RequestMethod.POST })
	@CSRFProtect
	public String closeall(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
			
		// The raw parameter is kept for logging so the audit line can be written even if parsing
		// fails.
		String queueIdParam = req.getParameter("queueId");	
		audit.debug("Closing all alerts in queue {id:{}} ... ", queueIdParam);
		
		try {
			// A missing or non-numeric queueId throws NumberFormatException, which is not caught
			// here and escapes the handler.
			Long queueId = Long.valueOf(req.getParameter("queueId"));
			List alertList = 
					_alertAdminService.getServiceableAlertsWithinQueue(req.getLocale(), queueId, true);
		    // "All" means the serviceable alerts the service returns at this moment; that same
		    // list is passed straight to closeAlerts.
		    int alertsToClose = alertList.size();
			int actualClosed =  _alertAdminService.closeAlerts(alertList);
	        req.setAttribute("confirmationMessage", this.getConfirmationMessage(alertsToClose, actualClosed, "closed"));
	        req.setAttribute("confirmationMsgParams", this.getConfirmationMsgParams(alertsToClose, actualClosed));
	        req.setAttribute("lastActionPerformed", "close");
			audit.warn("Closed {} alerts in queue {id:{}}.", actualClosed, queueIdParam);
		} catch( OptimisticLockException e ) {
			audit.error("Failed to close all alerts in queue {id:{}}.", queueIdParam);
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute( "confirmationMessage", "fcm.alert.action.close.aborted.txt"); 
			req.setAttribute( "lastActionPerformed", "close");
			req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocales()) );
			req.setAttribute( "lockingError", Boolean.TRUE);

		}
		return("forward:/listAlerts.action");
	}
	
	@Audit  (action = "UPDATE")
	@RequestMapping(
        value = { "/moveAlerts.action" },
        method = { RequestMethod.POST })
	@CSRFProtect
    public String move(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		String alertSelections = req.getParameter("alertSelections");
		String alertIdList = AuditUtil.parseSelections(alertSelections);
		// The raw target id is read outside the blank check so both the success and failure audit
		// lines can show it.
		String targetQueueIdParam = req.getParameter("targetQueueId");
		
		audit.debug("Moving alerts: {} ... ", alertIdList);
		
		int alertsToClose=0,  actualMoved=0;
		
		try {
			if( alertSelections == null || alertSelections.equals("") ) {  // don't call service if the selection string is blank
				actualMoved = 0;
			} else {
				// The target queue id is parsed only when there are selections, so a blank
				// selection with a bad targetQueueId still succeeds with zero moved.
				Long targetQueueId = new Long( Long.parseLong(req.getParameter("targetQueueId")) );
				// Despite its name, this counts the alerts requested for moving, using the same
				// comma split as close.
				alertsToClose = alertSelections.split(",").length;
				actualMoved = _alertAdminService.moveAlertsToSeparateQueue(this.buildAlertList(alertSelections), targetQueueId);
				req.setAttribute( "confirmationMessage", this.getConfirmationMessage(alertsToClose, actualMoved, "moved") );
				req.setAttribute( "confirmationMsgParams", this.getConfirmationMsgParams(alertsToClose, actualMoved) );
				req.setAttribute( "lastActionPerformed", "move");
				
			}
			if(audit.isWarnEnabled()) {
				// As in close, this audit line is written even when the selection was blank and
				// nothing moved.
				audit.warn("Moved {} alerts to queue {id:{}} from the list {}.", actualMoved, targetQueueIdParam, alertIdList);
			}
		} catch( OptimisticLockException e ) {
			audit.error("Failed to move to queue {id:{}} the alerts in the list {}.", targetQueueIdParam, alertIdList);
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute( "confirmationMessage", "fcm.alert.action.move.aborted.txt"); 
			req.setAttribute( "lastActionPerformed", "move");
			req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocales()) );
			req.setAttribute( "lockingError", Boolean.TRUE);
		}
		
		return("forward:/listAlerts.action");
	}


	
	@Audit  (action = "UPDATE")
	@RequestMapping(
	        value = { "/moveAllAlerts.action" },
	        method = { RequestMethod.POST })
	@CSRFProtect
	public String moveall(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		String queueIdParam = req.getParameter("queueId");
		String targetQueueIdParam = req.getParameter("targetQueueId");
		
		audit.debug("Moving all alerts in queue {id:{}} ... ", queueIdParam);
		int alertsToClose;
		
		try {
			// The source list is fetched before targetQueueId is parsed, so a bad target id fails
			// only after that lookup has run.
			Long queueId = new Long( Long.parseLong(req.getParameter("queueId")) );
			List alertList = 
					_alertAdminService.getServiceableAlertsWithinQueue(req.getLocale(), queueId, true);
			Long targetQueueId = new Long( Long.parseLong(req.getParameter("targetQueueId")) );
			alertsToClose = alertList.size();
	        // Every alert fetched above is passed to the move; movedAlerts can be lower than
	        // alertsToClose, which selects the partial-success message.
	        int movedAlerts =  _alertAdminService.moveAlertsToSeparateQueue(alertList, targetQueueId);
	        req.setAttribute("confirmationMessage", this.getConfirmationMessage(alertsToClose, movedAlerts, "moved"));
	        req.setAttribute("confirmationMsgParams", this.getConfirmationMsgParams(alertsToClose, movedAlerts));
	        req.setAttribute("lastActionPerformed", "move");
			audit.warn("Moved {} alerts to queue {id:{}} from queue {id:{}}.", movedAlerts, targetQueueIdParam, queueIdParam);
		} catch( OptimisticLockException e ) {
			audit.error("Failed to move alerts to queue {id:{}} from queue {id:{}}.", targetQueueIdParam, queueIdParam);
			if (log.isDebugEnabled()) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute( "confirmationMessage", "fcm.alert.action.move.aborted.txt");
			req.setAttribute( "lastActionPerformed", "move");
			req.setAttribute( "errorMessage", e.getLocalizedMessage(req.getLocales()) );
			req.setAttribute( "lockingError", Boolean.TRUE);
		}
		return("forward:/listAlerts.action");
	}

	/**
	 * converts the passed in alertSelections string to a list (of maps)
	 * @param alerts  passed in alerts string; each comma separated entry is an id_version pair
	 *                wrapped in one leading and one trailing character
	 * @return list of maps holding "alertId" and "version"
	 */
	private List buildAlertList( String alerts ) {
		// Each entry is parsed by position: one leading character, the id up to the first
		// underscore, then the version up to the last character. For example "[42_7]" has the
		// underscore at 3, so the id is substring(1,3)="42" and the version is substring(4,5)="7".
		// An entry without "_" throws StringIndexOutOfBoundsException, and non-digits throw
		// NumberFormatException.
		List alertList = new ArrayList();
		String [] id_version_pairs   = alerts.split(",");
		for(int jj=0; jj< id_version_pairs.length; jj++) {
			String id_version    = id_version_pairs[jj];
			int startOfVersion = id_version.indexOf("_");
			Integer id = Integer.valueOf(id_version.substring(1, startOfVersion));
			Integer version = Integer.valueOf(id_version.substring(startOfVersion + 1, id_version.length()-1));
			// Each alert becomes a map with Integer values under "alertId" and "version", the
			// shape passed to closeAlerts and moveAlertsToSeparateQueue.
			Map alertsMap = new HashMap();
			alertsMap.put("alertId", id);
			alertsMap.put("version", version);
			alertList.add(alertsMap);
		}
		return( alertList );
	}
	
	/*
	 *  hunts through supplied queueList
	 *  returns i) selected queue (indicated by queueId param); and ii) removes that queue from the list
	 *  i.e. side effect is to prune the list passed in
	 */
	private Queue getSelectedQueue(List queueList, Long queueId) {
		Queue queue = null;
		Iterator iter = queueList.iterator();
		while (iter.hasNext()) {
			queue = (Queue) iter.next();
			long qId = queue.getId();
			// Because qId is a primitive, queueId is unboxed and compared numerically rather than
			// by reference.
			if (queueId == qId) {
				iter.remove();
				break;
			}
		}
		// When no id matches, the list is left unchanged and the last queue visited is returned,
		// or null if the list was empty.
		return queue;
	}
	
	/**
	 * Only "closed" and "moved" are recognised; any other action string yields an empty key.
	 */
	private String getConfirmationMessage(int targetNumber, int actualNumber, String actionPerformed ) {
		
		String key = "";
		if(actionPerformed.equals("closed")) {
			if(targetNumber == actualNumber)
				key = "fcm.alertadmin.close.success.fmt.txt";
			else
				key = "fcm.alertadmin.close.success.withNotClosed.fmt.txt";
		} else if(actionPerformed.equals("moved")) {
			if(targetNumber == actualNumber)
				key = "fcm.alertadmin.move.success.fmt.txt";
			else
				key = "fcm.alertadmin.move.success.withNotClosed.fmt.txt";
		}
		return(key);
	}
	
	private String getConfirmationMsgParams(int targetNumber, int actualNumber) {
		String params = "";
		// When every requested alert was actioned, the parameter is just the count, e.g. 5 of 5
		// gives "5".
		if(targetNumber == actualNumber)
			params = Integer.valueOf(actualNumber).toString();
		else {
			// For a partial result, e.g. 5 requested and 3 actioned, the parameters are "3", a
			// separator char parsed from hex "1F", then "2".
			int notActioned = targetNumber - actualNumber;
			params = Integer.valueOf(actualNumber).toString() 
					            + (char)Integer.parseInt("1F", 16)
					            + Integer.valueOf(notActioned).toString();
		}
		return(params);
	}

	private String getQueueComparatorString( com.ralnoro.finserv.creditfraud.fcm.domain.Queue q ) {
		// Builds the sort key used by the comparator in list, strategy name first so grouping by
		// strategy wins over queue name.
		return( q.getStrategyName() + "_"  + q.getName() );
	}

	
	/**
	 * Loads the Alert Detail page using the standard viewAlert method, but will mask alert data.
	 * Since the method does not have an audit annotation, viewAlert's audit will be used instead. 
	 */
	 @RequestMapping(value = { "/viewAlertDetail.action" }, method = { RequestMethod.GET })
	public String viewAlertDetail(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		
		// getSession(false) does not create a session, so a request with no existing session is
		// rejected with NavigationException.
		HttpSession session = req.getSession(false);
		
		if (session == null) {
			throw new NavigationException();
		}
		
		SensitiveDataRequestCache cache = 
				(SensitiveDataRequestCache) session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
		
		// The session ends up holding an empty sensitive-data cache: a new one is stored if
		// absent, otherwise the existing one is cleared.
		if (cache == null) {
			session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache());
		} else {
			cache.clearSensitiveData();
		}
		
		//configure the request to enable masking.
		MaskingWebUtil.configureRequest(req);
		// This flag travels with the forwarded request so that viewAlert can tell the call came
		// from alert administration.
		req.setAttribute("alertAdminRequest", "Y");
		
		//here's where page calls viewAlert in same webapp (multiple forwards are possible, just need to be aware of the contracts)
		return("forward:/viewAlert.action");
	}

}
