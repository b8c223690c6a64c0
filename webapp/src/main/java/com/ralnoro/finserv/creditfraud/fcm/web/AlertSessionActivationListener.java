/*
 * Reloads the session's current alert after the session is activated again, which the servlet
 * container signals when it restores a stored session. The alert lookup runs as the session's own
 * principal through the authorization manager, and the result is handed back to the checkout
 * manager. Passivation does nothing.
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

public final class AlertSessionActivationListener implements HttpSessionActivationListener, Serializable {
	
	private static final long serialVersionUID = 8702177418520569568L;
	
	private static final Log logger = LogFactory.getLog(AlertSessionActivationListener.class);
	/**
	 * Both services are looked up once from the app registry when the class loads; being static,
	 * they are not part of the listener's serialized state.
	 */
	private static AuthorizationManager authManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	private static AlertService alertService = (AlertService)AppRegistryFactory.getAppRegistry().getBean("alertService");
	
	@Override
	public void sessionWillPassivate(HttpSessionEvent evt) {}
	
	@Override
	public void sessionDidActivate(HttpSessionEvent evt) {
		HttpSession session = evt.getSession();
		AuthorizedPrincipal authPrincipal = (AuthorizedPrincipal)session.getAttribute("PRINCIPAL");
		// Expects the session to hold a checkout manager under this attribute name.
		AlertCheckoutManager checkouts = (AlertCheckoutManager)session.getAttribute("checkoutManager");
		Alert alert = checkouts.getCurrentAlert();
		if(logger.isDebugEnabled()) {
			logger.debug("Alert found in session:  "+(alert!=null));
		}
		if(alert!=null) {		
			// repopulate the alert in the name of the session's user
			if(logger.isDebugEnabled()) {
				logger.debug("Repopulating alert");
			}
			AlertRepopulateRequest alertRepopulateRequest = new AlertRepopulateRequest(alert);
			authManager.executeAs(authPrincipal,alertRepopulateRequest);
			// updateCurrentAlert only acts when the returned alert's id matches the manager's
			// current alert. It then rebuilds the current contact key and pending list from that
			// alert.
			checkouts.updateCurrentAlert(alertRepopulateRequest.getNewSessionAlert());
		}	
	}
	
	private static class AlertRepopulateRequest implements AuthorizedRequest {
		
		Alert sessionAlert;
		
		public AlertRepopulateRequest(Alert alert) {
			sessionAlert = alert;
		}
		
		/**
		 * Gives the freshly loaded alert if execute replaced it, otherwise the original session
		 * alert.
		 */
		protected Alert getNewSessionAlert() {
			return sessionAlert;
		}
		
		@Override
		public void execute() {
			try {
				Alert alert = alertService.getAlert(new Long(sessionAlert.getId()));
				// The fresh copy is adopted only when its version matches the session copy's. If
				// the lookup throws, sessionAlert stays unchanged.
				if(alert.getVersion()==sessionAlert.getVersion()){
					sessionAlert = alert;
				}else{
					sessionAlert.setVersion(-16616); // mark the session alert as stale
				}
			} catch (Exception e) {
				logger.debug("Error repopulating alert after session activation");
				e.printStackTrace();
			}
		}
	}
	
}
