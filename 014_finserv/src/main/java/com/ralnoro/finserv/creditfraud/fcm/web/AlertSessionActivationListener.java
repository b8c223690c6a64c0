/*
 * When a session is activated, the alert checked out in that session is reloaded from AlertService
 * under the session's principal. The session copy is replaced only when the stored version still
 * matches. Passivation does nothing. The authorization manager and alert service are static,
 * looked up from the registry when the class loads, and the nested request class uses the static
 * alertService directly.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.security.authorization.AuthorizedRequest;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionActivationListener;
import jakarta.servlet.http.HttpSessionEvent;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AlertSessionActivationListener implements HttpSessionActivationListener, Serializable {

    private static final long serialVersionUID = 8702177418520569568L;

    private static final Logger logger = LogManager.getLogger(AlertSessionActivationListener.class);

    /**
     * Static fields are not part of the serialized listener state, so activation in another
     * container uses that container's registry beans.
     */
    private static AuthorizationManager authManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");

    private static AlertService alertService = (AlertService) AppRegistryFactory.getAppRegistry().getBean(
            "alertService");

    // no-op
    public void sessionWillPassivate(HttpSessionEvent evt) {
    }

    public void sessionDidActivate(HttpSessionEvent evt) {
        HttpSession session = evt.getSession();
        AuthorizedPrincipal authPrincipal = (AuthorizedPrincipal) session.getAttribute("PRINCIPAL");
        // Requires the session to hold both a PRINCIPAL and a checkoutManager attribute; checkouts
        // is dereferenced without a check.
        AlertCheckoutManager checkouts = (AlertCheckoutManager) session.getAttribute("checkoutManager");
        Alert alert = checkouts.getCurrentAlert();
        if (logger.isDebugEnabled()) {
            logger.debug("Alert found in session:  " + (alert!=null));
        }
        
        // update the alert variable with the alert from the database
        if (alert != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Repopulating alert");
            }
            AlertRepopulateRequest alertRepopulateRequest = new AlertRepopulateRequest(alert);
            // The result is read back from the request object, so this call must finish before
            // getNewSessionAlert is read.
            authManager.executeAs(authPrincipal, alertRepopulateRequest);
            // Receives either the fresh alert from the database, the original with its version
            // overwritten, or the unchanged original if the lookup threw.
            checkouts.updateCurrentAlert(alertRepopulateRequest.getNewSessionAlert());
        }
    }

    /**
     * A single mutable field serves as both the input alert and the output alert for execute.
     */
    private static class AlertRepopulateRequest implements AuthorizedRequest{
        Alert sessionAlert;
        
        public AlertRepopulateRequest(Alert alert) {
            sessionAlert = alert;
        }
        
        protected Alert getNewSessionAlert() {
            return sessionAlert;
        }

        @Override
        public void execute() {
            try {
                Alert alert = alertService.getAlert(new Long(sessionAlert.getId()));
                // For example, a session version of 3 and a database version of 3 swaps in the
                // database copy, while a database version of 4 keeps the session object and
                // overwrites its version.
                if ( alert.getVersion() == sessionAlert.getVersion() ) {
                    sessionAlert = alert;
                } else {
                    // Alert has been updated or deleted; mark the session copy as stale
                    sessionAlert.setVersion(-16616);
                }
            } catch (Exception e) {
                // Any failure, including a missing alert, leaves sessionAlert as it was passed in.
                logger.debug("Error repopulating alert after session activation");
                e.printStackTrace();
            }
        }
        
    }

}
