package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for retrieving groups of alerts for use
 * by the administration UI.  It restricts those alerts to users'
 * security.
 */
public interface AlertAdminService {
    /**
     * Bean name for the implementation. Batch operations read only the alertId and version entries
     * of each map. They report OptimisticLockException when not every listed alert could be
     * updated at its given version.
     */
    public final static String BEAN_NAME = "alertAdminService";

    /**
     * Load a list of serviceable alerts.
     * @param locale used to pick the localized alert data.
     * @param queueId queue whose alerts are loaded.
     * @param includeClosedAlerts flag to bring in closed alerts.
     * @return List containing Map objects for each alert this user can service.
     * Map objects contain the alert attributes.
     * @throws ServiceException 
     */
    public List<Map<String, Object>> getServiceableAlertsWithinQueue(Locale locale, Long queueId, Boolean includeClosedAlerts) throws ServiceException;
    
    /**
     * Closes alerts, in a batch.
     * @param alertList contains a list of hashmaps that need alertId and version.
     * @return Number of alerts closed.
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public int closeAlerts(List<Map<String,Object>> alertList) throws ServiceException, OptimisticLockException;

    /**
     * Move alerts to a separate queue.
     * @param alertList contains a list of hashmaps that need alertId and version.
     * @param targetQueueId is queue towhich the alerts are moved
     * @return Number of alerts moved.
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public int moveAlertsToSeparateQueue(List<Map<String,Object>> alertList, Long targetQueueId) throws ServiceException, OptimisticLockException;    
}
