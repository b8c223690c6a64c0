/*
 * Records analyst login and logout through the audit trail service by reacting to its own binding
 * into and removal from an HTTP session. Binding calls login and keeps the returned audit ID;
 * unbinding passes that ID to logout. Failures are logged rather than thrown.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService;

import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.LogFactory;

/**
 * Called when analyst logs in and out. This class will log their analyst ID and
 * TS into the database when session is created and update the database record
 * with a logout TS when the session is destroyed.
 */

public class AnalystSession implements HttpSessionBindingListener,Serializable {

    private static final long serialVersionUID = -5070249573355187308L;
    /**
     * Serialized with the session, so logout can still use the ID after the session is
     * deserialized; stays null if login failed.
     */
    private Long _auditId = null;
    /**
     * Transient, so it is null after deserialization; both callbacks therefore fetch it from the
     * registry when it is missing.
     */
    private transient AnalystAuditTrailService _auditService;
    
    public void valueBound(HttpSessionBindingEvent evt) {
        if(_auditService == null ) {
            _auditService = (AnalystAuditTrailService)AppRegistryFactory.
                    getAppRegistry().getBean("analystAuditTrailService");
        }
        try {
            // Binding the same object again calls login again and replaces the stored ID.
            _auditId = _auditService.login();
        } catch(ServiceException e) {
            LogFactory.getLog(AnalystSession.class).error("Unable to record " +
                    "analyst login. " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public void valueUnbound(HttpSessionBindingEvent evt) {
        if(_auditService == null ) {
            _auditService = (AnalystAuditTrailService)AppRegistryFactory.
                    getAppRegistry().getBean("analystAuditTrailService");
        }

        // No logout is recorded when login never produced an ID.
        if(_auditId!=null) {
            try {
                _auditService.logout(_auditId);
            } catch(OptimisticLockException e) {
                LogFactory.getLog(AnalystSession.class).error("Unable to record " +
                        "analyst logout. " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch(ServiceException e) {
                LogFactory.getLog(AnalystSession.class).error("Unable to record " +
                        "analyst logout. " + e.getLocalizedMessage());
                e.printStackTrace();
            }

        }
    }
}
