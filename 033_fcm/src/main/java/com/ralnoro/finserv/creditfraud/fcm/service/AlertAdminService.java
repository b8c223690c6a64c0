package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;

import java.util.List;
import java.util.Map;

/**
 * 
 * AlertAdmin service interface
 *
 */
public interface AlertAdminService {

	/**
	 * Lookup name for the alert admin service. Both bulk methods take maps that carry at least
	 * "alertId" and "version". They return a count that always equals the list size whenever they
	 * return normally.
	 */
	public static final String BEAN_NAME = "alertAdminService";
	
	
	/**
	 * @param queueId
	 * @param includeClosedAlerts
	 * @return returns a list of alerts based on queueId, indication of whether to include closed alerts, and user credentials
	 * @throws ServiceException
	 */
	List<Map<String, Object>> getServiceableAlertsWithinQueue(Long queueId, Boolean includeClosedAlerts) throws ServiceException;
		
	
	/**
	 * @param alertList
	 * @return returns number of alerts closed
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	int closeAlerts(List<Map<String, Object>> alertList) throws ServiceException, OptimisticLockException;

	
	/**
	 * @param alertList
	 * @param targetQueueId
	 * @return returns the number of alerts moved to a different queue
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	int moveAlertsToSeparateQueue(List<Map<String, Object>> alertList, Long targetQueueId) throws ServiceException, OptimisticLockException;
	
}
