/*
 * Struts dispatch action behind the alert admin screen. list loads the serviceable alerts of the
 * chosen queue and a sorted list of the other queues. close, closeall, move and moveall first run
 * a CSRF check, then call AlertAdminService and put a message key and its parameters on the
 * request. They then call list to re-render, setting lastActionPerformed first so list drops the
 * previous checkbox selections. An optimistic lock failure is turned into an aborted message, an
 * error text and a lockingError flag instead of being thrown. viewAlertDetail resets the session's
 * sensitive data cache before forwarding to the detail view.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertAdminService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class AlertAdminActions extends DispatchAction {

	private static final Log log = LogFactory.getLog(AlertAdminActions.class);
	/**
	 * Log level flags are read once per instance at construction, so later log level changes do
	 * not reach them.
	 */
	private final boolean _debugOn = log.isDebugEnabled();

	private final boolean _warnOn = log.isWarnEnabled();
	@SuppressWarnings("unused")
	private final boolean _infoOn = log.isInfoEnabled();

	private AppRegistry _appRegistry;
	private AlertAdminService _alertAdminService;
	private QueueService _queueService;

	public AlertAdminActions() throws ApplicationException {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_alertAdminService = (AlertAdminService) _appRegistry
				.getBean("alertAdminService");
		_queueService = (QueueService) _appRegistry.getBean("queueService");
	}

	/**
	 * Same wiring as the default constructor, but the beans come from the registry the caller
	 * passes in.
	 */
	public AlertAdminActions(AppRegistry appReg) throws ApplicationException {

		_appRegistry = appReg;
		_alertAdminService = (AlertAdminService) _appRegistry
				.getBean("alertAdminService");
		_queueService = (QueueService) _appRegistry.getBean("queueService");
	}

	/**
	 * Triggered when Alert Admin tab is clicked; Queue is chosen from drop down
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// queueId must be present and numeric; a missing or non-numeric value makes Long.parseLong
		// throw NumberFormatException.
		Long queueId = new Long(Long.parseLong(req.getParameter("queueId")));
		List alertList = _alertAdminService.getServiceableAlertsWithinQueue(
				queueId, true);
		List queueList = _queueService.getQueueList();
		
		// sort queues
		Collections.sort(queueList, new Comparator() {
			public int compare(Object q1, Object q2) {
				if ((q1 instanceof Queue) && (q2 instanceof Queue)) {
					return getQueueComparatorString((Queue) q1)
							.compareTo(
									getQueueComparatorString((Queue) q2));
				}
				return 0;
			}
		});

		// Runs after the sort. getSelectedQueue also removes the chosen queue from queueList, so
		// queuesList holds only the other queues, still in sorted order.
		Queue selectedQueue = getSelectedQueue(queueList, queueId);
		req.setAttribute("selectedQueue", selectedQueue);
		req.setAttribute("alertsList", alertList);
		req.setAttribute("queuesList", queueList);
		
		// keep list of checked alerts
		String selectionsInRequest = req.getParameter("alertSelections");
		StringBuffer buffer = new StringBuffer();
		buffer
				.append(selectionsInRequest != null
						&& req.getAttribute("lastActionPerformed") == null ? selectionsInRequest
						: "");
		req.setAttribute("alertSelections", buffer.toString());
		return mapping.findForward("viewAlertsInQueue");
	}

	/**
	 * Grab selected alert ids (which were checked from an alert list); close
	 * them
	 */
	@CSRFProtect
	public ActionForward close(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Perform CSRF check.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		try {
			String alertSelections = req.getParameter("alertSelections");
			// With null or empty selections, no service call is made and the list is just shown
			// again with no confirmation message.
			if (alertSelections != null && !alertSelections.equals("")) {
				// Counts comma-separated tokens, for example two tokens give 2. This count is
				// compared with the number the service reports to pick the message.
				int alertsToClose = alertSelections.split(",").length;
				int closedAlerts = _alertAdminService
						.closeAlerts(buildAlertList(alertSelections));
				req.setAttribute("confirmationMessage",
						getConfirmationMessage(alertsToClose, closedAlerts,
								"closed"));
				req
						.setAttribute("confirmationMsgParams",
								getConfirmationMsgParams(alertsToClose,
										closedAlerts));
				req.setAttribute("lastActionPerformed", "close");
			}

			// list reads queueId from the same request again, so the close form must also carry
			// queueId.
			return list(mapping, form, req, res);
		} catch (OptimisticLockException e) {
			if (_debugOn) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.close.aborted.txt");
			req.setAttribute("lastActionPerformed", "close");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req
					.getLocales()));
			req.setAttribute("lockingError", Boolean.TRUE);

			return list(mapping, form, req, res);
		}
	}

	/**
	 * Close all displayed alerts in queue
	 */
	@CSRFProtect
	public ActionForward closeall(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Perform CSRF check.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		try {
			Long queueId = new Long(Long.parseLong(req.getParameter("queueId")));
			// Every alert returned for the queue is closed, fetched here with the flag false,
			// where list and moveall pass true.
			List alertList = _alertAdminService
					.getServiceableAlertsWithinQueue(queueId, false);
			int alertsToClose = alertList.size();
			int closedAlerts = _alertAdminService.closeAlerts(alertList);
			req.setAttribute("confirmationMessage", getConfirmationMessage(
					alertsToClose, closedAlerts, "closed"));
			req.setAttribute("confirmationMsgParams",
					getConfirmationMsgParams(alertsToClose, closedAlerts));
			req.setAttribute("lastActionPerformed", "close");

			return list(mapping, form, req, res);
		} catch (OptimisticLockException e) {
			if (_debugOn) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.close.aborted.txt");
			req.setAttribute("lastActionPerformed", "close");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req
					.getLocales()));
			req.setAttribute("lockingError", Boolean.TRUE);

			return list(mapping, form, req, res);
		}
	}

	/**
	 * Grab selected alert ids (which were checked from an alert list); move
	 * them into target Queue
	 */
	@CSRFProtect
	public ActionForward move(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Perform CSRF check.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		try {
			String alertSelections = req.getParameter("alertSelections");
			if (alertSelections != null && !alertSelections.equals("")) {
				// targetQueueId is parsed only when there are selections, so a move with nothing
				// checked needs no target.
				Long targetQueueId = new Long(Long.parseLong(req
						.getParameter("targetQueueId")));
				int alertsToMove = alertSelections.split(",").length;
				int movedAlerts = _alertAdminService
						.moveAlertsToSeparateQueue(buildAlertList(alertSelections),
								targetQueueId);

				req.setAttribute("confirmationMessage",
						getConfirmationMessage(alertsToMove, movedAlerts,
								"moved"));
				req
						.setAttribute("confirmationMsgParams",
								getConfirmationMsgParams(alertsToMove,
										movedAlerts));
				req.setAttribute("lastActionPerformed", "move");
			}

			return list(mapping, form, req, res);
		} catch (OptimisticLockException e) {
			if (_debugOn) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.move.aborted.txt");
			req.setAttribute("lastActionPerformed", "move");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req
					.getLocales()));
			req.setAttribute("lockingError", Boolean.TRUE);

			return list(mapping, form, req, res);
		}
	}

	/**
	 * Move all displayed alerts to target Queue
	 */
	@CSRFProtect
	public ActionForward moveall(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Perform CSRF check.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		try {
			Long queueId = new Long(Long.parseLong(req.getParameter("queueId")));
			// Every alert returned for the queue is moved; the count before the move is compared
			// with the count the service reports.
			List alertList = _alertAdminService
					.getServiceableAlertsWithinQueue(queueId, true);
			Long targetQueueId = new Long(Long.parseLong(req
					.getParameter("targetQueueId")));
			int alertsToMove = alertList.size();
			int movedAlerts = _alertAdminService.moveAlertsToSeparateQueue(
					alertList, targetQueueId);
			req.setAttribute("confirmationMessage", getConfirmationMessage(
					alertsToMove, movedAlerts, "moved"));
			req.setAttribute("confirmationMsgParams",
					getConfirmationMsgParams(alertsToMove, movedAlerts));
			req.setAttribute("lastActionPerformed", "move");

			return list(mapping, form, req, res);
		} catch (OptimisticLockException e) {
			if (_debugOn) {
				log.debug("Optimistic Lock: " + e.getMessage());
			}
			req.setAttribute("confirmationMessage",
					"fcm.alert.action.move.aborted.txt");
			req.setAttribute("lastActionPerformed", "move");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req
					.getLocales()));
			req.setAttribute("lockingError", Boolean.TRUE);

			return list(mapping, form, req, res);
		}
	}

	/**
	 * Build up arraylist of alerts (1 arraylist---> 1 map per alert---> alert &
	 * version). Alert is id and version of alert
	 */
	private List buildAlertList(String alerts) {
		List alertList = new ArrayList();
		String[] id_version_pairs = alerts.split(",");
		for (int jj = 0; jj < id_version_pairs.length; jj++) {
			String id_version = id_version_pairs[jj];
			int startOfVersion = id_version.indexOf("_");
			Integer id = new Integer(id_version.substring(1, startOfVersion));
			Integer version = new Integer(id_version.substring(
					startOfVersion + 1, id_version.length() - 1));
			Map alertsMap = new HashMap();
			alertsMap.put("alertId", id);
			alertsMap.put("version", version);
			alertList.add(alertsMap);
		}
		return alertList;
	}

	/**
	 * Get currently chosen Queue
	 */
	private Queue getSelectedQueue(List queueList, Long queueId) {
		Queue queue = null;
		Iterator iter = queueList.iterator();
		while (iter.hasNext()) {
			queue = (Queue) iter.next();
			// getId is taken as a long here, so compare it against queueId.longValue() as done
			// below.
			long qId = queue.getId();
			if (queueId.longValue() == qId) {
				iter.remove();
				break;
			}
		}
		return queue;
	}

	/**
	 * Get the msg value for confirmation message; message will vary (based on
	 * how many alerts fail the close/move operation)
	 */
	private String getConfirmationMessage(int targetNumber, int actualNumber,
			String actionPerformed) {
		String key = "";
		if (actionPerformed.equals("closed")) {
			if (targetNumber == actualNumber) {
				key = "fcm.alertadmin.close.success.fmt.txt";
			} else {
				key = "fcm.alertadmin.close.success.withNotClosed.fmt.txt";
			}
		} else if (actionPerformed.equals("moved")) {
			if (targetNumber == actualNumber) {
				key = "fcm.alertadmin.move.success.fmt.txt";
			} else {
				key = "fcm.alertadmin.move.success.withNotClosed.fmt.txt";
			}
		}
		return key;
	}

	/**
	 * Get parameters for confirmation message
	 */
	private String getConfirmationMsgParams(int targetNumber, int actualNumber) {
		String params = "";
		if (targetNumber == actualNumber) {
			params = new Integer(actualNumber).toString();
		} else {
			int notActioned = targetNumber - actualNumber;
			params = new Integer(actualNumber).toString() + "|"
					+ new Integer(notActioned).toString();
		}
		return params;
	}

	/**
	 * Get comparator (prefix strategyname before queuename so that when queue
	 * drop down appears it is automatically sorted)
	 */
	private String getQueueComparatorString(Queue q) {
		// String concatenation turns a null strategy or queue name into "null", so such queues
		// still sort without throwing.
		return q.getStrategyName() + "_" + q.getName();
	}


	/**
	 * Events coming from screens that launch the alert detail screen from the 
	 * alert list.  This action resets the sensitive data cache, configures
	 * masking on the request and forwards to "viewAlertDetail". 
	 * 
	 * @param mapping provided by struts
	 * @param form form-bean provided by struts
	 * @param req the request that contains the parms
	 * @param res the response
	 * @return action-forward instance, resolved by struts
	 * @throws ApplicationException of any general exceptions used by struts
	 */
	public ActionForward viewAlertDetail(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// getSession(false) never creates a session, so a request without one ends in
		// NavigationException instead of showing detail.
		HttpSession session = req.getSession(false);
		if (session == null) {
			throw new NavigationException();
		} else {
			// clear out any previously cached sensitive data
			SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
			// A cache is created on the first detail view of the session. Later views clear it, so
			// sensitive data cached for an earlier alert does not carry over.
			if (null == cache) {
				session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache() );
			}
			else {
				cache.clearSensitiveData();
			}
		}

    	MaskingWebUtil.configureRequest(req);

    	// Marks the detail request as coming from alert admin, for whatever the detail view reads.
    	req.setAttribute("alertAdminRequest", "Y");
    	
		return mapping.findForward("viewAlertDetail");
	}
}
