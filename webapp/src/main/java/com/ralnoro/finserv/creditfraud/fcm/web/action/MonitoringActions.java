/*
 * Struts dispatch actions for system monitoring: each entry point first requires the SYSMON
 * privilege, then either forwards to the tree view, lists failed messages of one type, or retries
 * or ignores selected failures. The message type travels as the msgType request parameter, parsed
 * with the enum's valueOf and carried on the redirect. resubmitMessage and viewMessageFailures
 * share the session attribute errorDetails: resubmit stores its error list there before
 * redirecting, and the view moves it into the request and drops it from the session.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.PartialUpdateException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class MonitoringActions extends DispatchAction {
	private static final Log log = LogFactory.getLog(MonitoringActions.class);

	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	private MessageRecoveryService _messageRecoveryService = (MessageRecoveryService) _appRegistry.getBean("messageRecoveryService");
	private AuthorizationManager _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");

	public ActionForward treeView(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		// Non-holders of SYSMON get the same ApplicationException resource key as the other
		// methods here, not a navigation error.
		if (_authorizationManager.isAuthorizedForPrivilege("SYSMON"))
        {
			return (mapping.findForward("treeView"));
        }
		else
        {
			throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
        }
	}
	
	/**
	 * Show the details of the errors.  Errors are set in the session as the attribute <b>errorDetails</b>.  The request parameter <b>msgType</b> is used to assign
	 * the error type, which can be one of FULFILLMENT or ECMI 
	 */
	public ActionForward viewMessageFailures(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		if (!_authorizationManager.isAuthorizedForPrivilege("SYSMON")) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
		}
		HttpSession session = req.getSession();
		// Reading and then removing errorDetails means resubmit errors appear on the first view
		// after the redirect only; a refresh shows none.
		Object errs = session.getAttribute("errorDetails");
		session.removeAttribute("errorDetails");
		
		req.setAttribute("errorDetails", errs);
		
		// msgType must be present and name a MessageType constant, otherwise valueOf throws
		// (NullPointerException when absent, IllegalArgumentException when unknown).
		MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("msgType"));
		Integer total = _messageRecoveryService.getMessageFailuresCount(msgType);
		List failedActions = _messageRecoveryService.getMessageFailures(msgType);
		req.setAttribute("messageFailures", failedActions);
		req.setAttribute("msgType", msgType);
		
		req.setAttribute("total", total);
		
		MaskingWebUtil.configureRequest(req);
		WebUtil.setParametersAsAttributes(req, new String[]{ "method" });
		return mapping.findForward("viewMessageFailuresDetails");
	}
	
	/**
     * Retry or ignore an existing failure.   
     */
    @CSRFProtect
    public ActionForward resubmitMessage(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException {
    	//Check the CSRF protection to handle a malicious form submissions
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		// The CSRF check above runs before the privilege check, so a forged request is stopped
		// before any authorization lookup.
		if (!_authorizationManager.isAuthorizedForPrivilege("SYSMON")) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
		}
		// Stale details from an earlier submission are cleared first so only this request's errors
		// can reach the view.
		req.getSession().removeAttribute("errorDetails");
		
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewMessageFailures"));
		
		String action = req.getParameter("messageAction");
		String[] ids = req.getParameterValues("messageIDs");
		// Selected IDs arrive as strings and become Longs, e.g. ["12","3"] becomes [12, 3] and,
		// after sorting, [3, 12]; with nothing selected the list is empty.
		List idl = ids == null ? new ArrayList() : ListUtil.convertItemsToNewType(Arrays.asList(ids), Long.class);
		//sort them so they are processed in sequence
		ListUtil.sort(idl);
		List errors = new ArrayList();

		//current message type the user is viewing (i.e. ECMI, FULFILLMENT)
		MessageRecoveryService.MessageType msgType = MessageRecoveryService.MessageType.valueOf(req.getParameter("msgType"));
		redirect.addParameter("msgType", msgType);
		
		
		// With no messageIDs nothing is processed and the redirect carries only msgType, so the
		// view shows no confirmation or error message.
		if (ids != null) {
			if ("ignore".equals(action)) {
				try {
					// Ignore handles every ID in one service call and compares the returned count
					// with the request, e.g. 5 IDs with 3 ignored yields "2 of 5 messages were not
					// updated"; any exception collapses into one generic line.
					int ignoredMessages = _messageRecoveryService.ignoreMessageFailure(msgType, idl);
					if (ignoredMessages != idl.size()) {
						errors.add( (idl.size() - ignoredMessages) + " of " + idl.size() + " messages were not updated");
					}
				} catch (Exception e) {
					errors.add("One or more problems encountered when attempting to ignore messages");
				}
				
			} else {
				// Any messageAction other than "ignore", including none, retries each ID on its
				// own, so one failure does not stop the rest; each failure adds a line naming its
				// ID, with the error code for a PartialUpdateException.
				for (int i = 0; i < idl.size(); i++) {
					Long messageID = (Long) idl.get(i);
					try {
						_messageRecoveryService.retryMessage(msgType, messageID);
					}  catch (PartialUpdateException pue) {
						errors.add("Message ID(" + messageID + "):  " + pue.getErrorCode() + "- " + pue.getMessage());
					} catch (Exception e) {
						errors.add("Message ID(" + messageID +"):  " + e.getMessage());
					}
					
				}
				
			}
			//errors exist.  report them and keep the details in the session
			if (!errors.isEmpty()) {
				// confirmationMessage is passed as a resource key while errorMessage is text
				// already resolved for the request's locales; message types other than FULFILLMENT
				// and ECMI get neither.
				if (msgType == MessageRecoveryService.MessageType.FULFILLMENT) {
					redirect.addParameter("confirmationMessage", "fcm.ff.failures.resubmit.failed.txt");
					redirect.addParameter("errorMessage", AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.ff.failures.resubmit.msg.txt", Collections.list(req.getLocales())));
				}
				if (msgType == MessageRecoveryService.MessageType.ECMI) {
					redirect.addParameter("confirmationMessage", "fcm.ECMI.failures.resubmit.failed.txt");
					redirect.addParameter("errorMessage", AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.ECMI.failures.resubmit.msg.txt", Collections.list(req.getLocales())));
				}
				// Stored in the session rather than the request because the redirect starts a new
				// request, which viewMessageFailures reads once.
				req.getSession().setAttribute("errorDetails", errors);
			} else 	{
				// On success only a confirmation key is added, chosen per message type; no error
				// details are stored.
				if (msgType.toString().equals("FULFILLMENT")) {
					redirect.addParameter("confirmationMessage", "fcm.ff.failures.resubmit.success.txt");
				}
				if (msgType == MessageRecoveryService.MessageType.ECMI) {
					redirect.addParameter("confirmationMessage", "fcm.ECMI.failures.resubmit.success.txt");
				}	
				
			}	
		}		
		
		return redirect;
    }
}
