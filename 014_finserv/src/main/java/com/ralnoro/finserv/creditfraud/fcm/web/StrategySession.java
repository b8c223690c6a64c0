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
 * Records an analyst entering a strategy when bound to the session, and leaving it when unbound.
 */
public class StrategySession implements HttpSessionBindingListener, Serializable {

	private static final long serialVersionUID = -5070249573355187308L;
	
	private Long _auditId = null;
	private Long _strategyId;
	/**
	 * The service is transient and is looked up again after deserialization.
	 */
	private transient AnalystAuditTrailService _auditService;

	public StrategySession(Long strategyId) {
		// Defaults
		// Do not instantiate service at this point because this is not yet in servlet context.
		_strategyId = strategyId;
	}
	
    /**
     * @return the StrategyId the strategy id for this strategy.
     */
    public Long getStrategyId() {
    	return _strategyId;
    }
    
    /**
     * @param id the strategy id as a Long object.
     */
    public void setStrategyId(Long id) {
    	// Changing the id after binding changes which strategy leaveStrategy reports.
    	_strategyId = id;
    }
    
	/**
	 * Represents the analyst entering the strategy
	 */	
	@Override
	public void valueBound(HttpSessionBindingEvent evt) {
		// The lookup is deferred to binding time, when the app registry is reachable inside the
		// servlet context.
		if ( _auditService == null ) {
	        _auditService = (AnalystAuditTrailService) 
	        		AppRegistryFactory.getAppRegistry()
	        			.getBean("analystAuditTrailService");
		}
		try {
			// On failure, _auditId stays null, so no leave record is written later.
			_auditId = _auditService.enterStrategy(_strategyId);
		} catch (ServiceException e) {
			LogManager.getLogger(StrategySession.class)
				.error("Unable to record analyst login. " + e.getLocalizedMessage());
			e.printStackTrace();
		}	
    }

	/**
	 * Represents the analyst leaving the strategy
	 */	
    @Override
	public void valueUnbound(HttpSessionBindingEvent evt) {
		if ( _auditService == null ) {
	        _auditService = (AnalystAuditTrailService) 
	        	AppRegistryFactory.getAppRegistry().getBean("analystAuditTrailService");
		}
		// Only log leaving if our bind succeeded
		if ( _auditId != null ) {
			try {
				// Failures are only logged, so unbinding still completes.
				_auditService.leaveStrategy(_auditId, _strategyId);
			} catch (OptimisticLockException e) {
				LogManager.getLogger(StrategySession.class)
					.error("Unable to record analyst leaving strategy. " + e.getLocalizedMessage());
				e.printStackTrace();
			} catch (ServiceException e) {
				LogManager.getLogger(StrategySession.class)
					.error("Unable to record analyst leaving strategy. " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
    }
}
