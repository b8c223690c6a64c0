package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;

/**
 * Class participates in user authentication process via 
 * HttpSessionBindingEvents, servlet container design pattern. 
 * This manages user's audit entries.
 */
public class AnalystSession implements HttpSessionBindingListener, Serializable {

	private static final long serialVersionUID = -5070249573355187308L;
	
	private Long _auditId = null;
	/**
	 * The service is transient, so it is null after deserialization and is looked up again on each
	 * callback.
	 */
	private transient AnalystAuditTrailService _auditService;

	public AnalystSession() {
		// Defaults
		// Do not instantiate service at this point because this is not yet in servlet context.
	}
	
	/**
	 * Represents a successful login
	 */	
	public void valueBound(HttpSessionBindingEvent evt) {
		// The lookup happens here instead of in the constructor, because the app registry is only
		// reachable once the object is bound inside the servlet context.
		if ( _auditService == null ) {
	        _auditService = (AnalystAuditTrailService) AppRegistryFactory.getAppRegistry().getBean("analystAuditTrailService");
		}
		try {
			// If login fails, _auditId stays null and valueUnbound skips the logout record.
			_auditId = _auditService.login();
		} catch (ServiceException e) {
			LogManager.getLogger(AnalystSession.class).error("Unable to record analyst login. " + e.getLocalizedMessage());
			e.printStackTrace();
		}	
    }

	/**
	 * Represents a session logout
	 */	
    public void valueUnbound(HttpSessionBindingEvent evt) {
		if ( _auditService == null ) {
	        _auditService = (AnalystAuditTrailService) AppRegistryFactory.getAppRegistry().getBean("analystAuditTrailService");
		}
		// Only log logout if our bind succeeded
		if ( _auditId != null ) {
			try {
				// Logout failures are only logged, so unbinding still completes.
				_auditService.logout(_auditId);
			} catch (OptimisticLockException e) {
				LogManager.getLogger(AnalystSession.class).error("Unable to record analyst logout. " + e.getLocalizedMessage());
				e.printStackTrace();
			} catch (ServiceException e) {
				LogManager.getLogger(AnalystSession.class).error("Unable to record analyst logout. " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
    }	
}
