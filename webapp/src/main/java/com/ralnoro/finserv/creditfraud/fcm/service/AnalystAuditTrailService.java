package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;

/**
 * Service for managing the audit trail for an analyst
 */
public interface AnalystAuditTrailService {
   /**
    * Lookup name for the analyst audit trail. The id from login must be passed back to logout. The
    * id from enterStrategy goes to leaveStrategy together with the same strategy id. unpauseAlert
    * returns the alert's new version, which the caller needs for its next versioned call.
    * pauseAlert returns nothing.
    */
   public static final String BEAN_NAME = "analystAuditTrailService";
	
	/**
	 * creates an audit trail event for the current user logging in.
	 * 
	 * @return the id of the newly created audit trail entry
	 * @throws ServiceException
	 */
	Long login() throws ServiceException;
	
	/**
	 * ends the audit trail event for the specified login event.
	 * 
	 * @param auditId the audit id
	 * @throws ServiceException
    * @throws OptimisticLockException
	 */
	Long logout(Long auditId) throws ServiceException, OptimisticLockException;	
	
	/**
	 * creates an audit trail event for a strategy being selected in the current
	 * session
	 * 
	 * @param strategyId the strategy id
	 * @return the audit id
	 * @throws ServiceException
	 */
	Long enterStrategy(Long strategyId) throws ServiceException;

	/**
	 * ends the audit trail event for a strategy being selected in the current
	 * session
    * @param auditId the audit id
    * @param strategyId the strategy id
	 * @throws ServiceException
    * @throws OptimisticLockException 
	 */
	Long leaveStrategy(Long auditId, Long strategyId) throws ServiceException, OptimisticLockException;
		
	/**
	 * pause alert and attach an issue to it
	 * 
   * @param alertId the alert id
   * @param alertVersion the alert version
	 * @throws ServiceException thrown if an unexpected error occurs
	 */
	void pauseAlert(Long alertId, int alertVersion) throws ServiceException, OptimisticLockException;

	/**
	 * Unpause alert.
	 * 
    * @param alertId the alert id
    * @param alertVersion the alert version
	 * @throws ServiceException thrown if an unexpected error occurs
	 */
	int unpauseAlert(Long alertId, int alertVersion) throws ServiceException, OptimisticLockException;
	
	/**
	 * Saves a search event for a user in the audit trail.
	 * 
	 * @param search the search parameters
	 * @throws ServiceException
	 */
	void saveSearch(SearchParams search) throws ServiceException;

}
