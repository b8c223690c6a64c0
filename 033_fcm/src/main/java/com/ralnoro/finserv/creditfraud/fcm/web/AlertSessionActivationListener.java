/*
 * Refreshes the alert held in an HTTP session after the container reactivates a passivated
 * session. On activation it reads the PRINCIPAL and currentAlert attributes, runs an
 * AlertRepopulateRequest through the authorization manager as that principal, and writes the
 * request's resulting alert back under currentAlert. Passivation does nothing.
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

/**
 * Listener class invoked when a session is re-activated. It is restores a user's
 * alert after a session has been passivated and re-activated.
 *
 */

public final class AlertSessionActivationListener implements HttpSessionActivationListener,Serializable {

    private static final long serialVersionUID = 8702177418520569568L;

    private static final Log logger = LogFactory.getLog(AlertSessionActivationListener.class);
    
    /**
     * Static, so these service beans are not serialized with the listener; they are resolved once
     * when the class loads.
     */
    private static AuthorizationManager authManager = (AuthorizationManager)AppRegistryFactory.
            getAppRegistry().getBean("authorizationManager");
    
    private static AlertService alertService = (AlertService) AppRegistryFactory.getAppRegistry().
            getBean("alertService");

    public void sessionWillPassivate(HttpSessionEvent evt) {        
    }

    public void sessionDidActivate(HttpSessionEvent evt) {
        final HttpSession session = evt.getSession();
        final AuthorizedPrincipal authPrincipal = (AuthorizedPrincipal)session.
                getAttribute("PRINCIPAL");
        final Alert alert = (Alert)session.getAttribute("currentAlert");
        if(logger.isDebugEnabled()) {
            logger.debug("Alert found in session:  " + (alert!=null));
        }
        if(alert != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Repopulating alert");
            }
            final AlertRepopulateRequest alertRepopulateRequest = 
                    new AlertRepopulateRequest(alert);
            // Whatever alert the request holds after executeAs returns is written back: the
            // freshly loaded one, the original with a changed version, or the original untouched
            // if loading failed.
            authManager.executeAs(authPrincipal, alertRepopulateRequest);
            session.setAttribute("currentAlert",
                    alertRepopulateRequest.getNewSessionAlert());
        }
    }

    
    /**
     * Class is used to re-populate a user's alert once a session has been
     * re-activated.
     */
    private static class AlertRepopulateRequest implements AuthorizedRequest {
        /**
         * Starts as the passivated alert; execute replaces it only when the loaded alert has the
         * same version.
         */
        Alert sessionAlert;
        
        public AlertRepopulateRequest(final Alert alert){
            sessionAlert = alert;
        }
        
        protected Alert getNewSessionAlert() {
            return sessionAlert;
        }
        
        public void execute() {
            try {
            	final Alert alert = alertService.getAlert(
            			new Long(sessionAlert.getId()));
            	// On equal versions the freshly loaded alert replaces the session copy; otherwise
            	// the session copy is kept and only its version is overwritten with the fixed
            	// value -16616.
            	if(alert.getVersion()==sessionAlert.getVersion()) {
            	    sessionAlert = alert;
            	} else {
            	    sessionAlert.setVersion(-16616);
            	}
            } catch(Exception e) {
            	AlertSessionActivationListener.logger.debug(
            		"Error repopulating alert after session activation");
            	e.printStackTrace();
            }
        }
    }
}
