/*
 * Session attribute that records an analyst's presence in a strategy through
 * AnalystAuditTrailService. Binding it to a session calls enterStrategy and keeps the returned
 * audit id. Unbinding calls leaveStrategy with that id and the strategy id. Service failures are
 * logged and printed, not rethrown, so session binding itself never fails on them.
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
 * Used to listen to session level events that are needed for the functionality
 * of the strategy session.
 */
public class StrategySession implements HttpSessionBindingListener, Serializable {
    private static final long serialVersionUID = -5070249573355187308L;

    /**
     * Stays null until enterStrategy succeeds; while null, valueUnbound records no leave.
     */
    private Long _auditId = null;
    private Long _strategyId;
    
    /**
     * Transient, so the service is not serialized with the session. Each callback looks it up
     * again when it is null.
     */
    private transient AnalystAuditTrailService _auditService; 

    public StrategySession(final Long strategyId) {
        _strategyId = strategyId;
    }

    public Long getStrategyId() {
        return _strategyId;
    }

    /**
     * leaveStrategy receives whatever strategy id is current at unbind time, even if it changed
     * after binding.
     */
    public void setStrategyId(Long id) {
        _strategyId = id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet
     * .http.HttpSessionBindingEvent)
     */
    public void valueBound(final HttpSessionBindingEvent evt) {
    	if(_auditService == null) {
    		_auditService = (AnalystAuditTrailService) AppRegistryFactory.getAppRegistry().getBean("analystAuditTrailService");
    	}
    	try {
    		// Binding this same object again overwrites the stored audit id with the new entry's
    		// id.
    		_auditId = _auditService.enterStrategy(_strategyId); 
    	} catch (ServiceException e) {
    		LogFactory.getLog(StrategySession.class).error("Unable to record analyst login. " + e.getLocalizedMessage());
    		e.printStackTrace();
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet
     * .http.HttpSessionBindingEvent)
     */
    public void valueUnbound(final HttpSessionBindingEvent evt) {
      	if(_auditService == null) {
    		_auditService = (AnalystAuditTrailService) AppRegistryFactory.getAppRegistry().getBean("analystAuditTrailService");
    	}
    	// Guards against recording a leave for an entry that was never recorded.
    	if(_auditId != null) {
	    	try {
				_auditService.leaveStrategy(_auditId, _strategyId);
			} catch (OptimisticLockException e) {
	    		LogFactory.getLog(StrategySession.class).error("Unable to record analyst leaving strategy. " + e.getLocalizedMessage());
	    		e.printStackTrace();
			} catch (ServiceException e) {
	    		LogFactory.getLog(StrategySession.class).error("Unable to record analyst leaving strategy. " + e.getLocalizedMessage());
	    		e.printStackTrace();
			}
    	}
    }
}
