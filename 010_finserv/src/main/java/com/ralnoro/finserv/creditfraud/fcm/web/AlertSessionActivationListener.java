/*
 * When a servlet session is activated again, this refreshes the alert it holds under
 * "currentAlert". sessionDidActivate reads the principal and the alert from the session, has the
 * authorization manager run an AlertRepopulateRequest as that principal, and then writes the
 * request's resulting alert back into the session. The request reloads the alert by id and
 * replaces the session copy only when the versions match; otherwise it keeps the copy and changes
 * its version.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.security.authorization.AuthorizedRequest;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;

import java.io.Serializable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AlertSessionActivationListener implements HttpSessionActivationListener, Serializable
{
	private static final long serialVersionUID = 8702177418520569568L;

    private static final Log logger = LogFactory.getLog(AlertSessionActivationListener.class);

	/**
	 * Both services are looked up by bean name from the application registry once, when the class
	 * is initialised. Because they are static, they are not written out with a serialized
	 * listener.
	 */
	private static AuthorizationManager authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	private static AlertService alertService = (AlertService) AppRegistryFactory.getAppRegistry().getBean("alertService");

	public void sessionWillPassivate(HttpSessionEvent evt)
	{
		// do nothing
	}

	public void sessionDidActivate(HttpSessionEvent evt)
	{
		HttpSession session = evt.getSession();
		
		AuthorizedPrincipal authPrincipal = (AuthorizedPrincipal)session.getAttribute("PRINCIPAL");
		
		Alert alert = (Alert) session.getAttribute("currentAlert");
    
		if (logger.isDebugEnabled())
		{
			logger.debug("Alert found in session:  " + (alert != null));
		}
		
		if (alert != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Repopulating alert");
			}
			
			AlertRepopulateRequest alertRepopulateRequest = new AlertRepopulateRequest(alert);
			authManager.executeAs(authPrincipal, alertRepopulateRequest);
			
			// If the reload threw or the versions differed, this stores the same object that was
			// read from the session, not a fresh one.
			session.setAttribute("currentAlert", alertRepopulateRequest.getNewSessionAlert());
		}
	}

	private static class AlertRepopulateRequest implements AuthorizedRequest
	{
		Alert sessionAlert;
		
		public AlertRepopulateRequest(Alert alert)
		{
			sessionAlert = alert;
		}
		
		protected Alert getNewSessionAlert()
		{
			return sessionAlert;
		}
		
		public void execute()
		{
			try
			{
				Alert alert = alertService.getAlert(new Long(sessionAlert.getId()));
				
				// Example: a session version of 3 and a stored version of 3 replace the copy with
				// the reloaded alert. A stored version of 4 leaves the copy in place, marked.
				if (alert.getVersion() == sessionAlert.getVersion())
				{
					sessionAlert = alert;
				}
				else
				{
					// mark the session alert as stale
					sessionAlert.setVersion(-16616);
				}
			}
			catch (Exception e)
			{
				logger.debug("Error repopulating alert after session activation");
				e.printStackTrace();
			}
		}
	}
}
