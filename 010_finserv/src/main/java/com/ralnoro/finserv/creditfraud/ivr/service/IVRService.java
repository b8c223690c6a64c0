package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;

import java.util.List;

/**
 * This class is a POJO interface for the objects that do data access to the IVR portion of the FCM database.
 */
public interface IVRService {
	
	public static final String BEAN_NAME = "ivrService";
	
	/**
	 * Returns a list of new alerts based on the options provided.
	 */
    public List<IVRAlert> getNewAlerts(NewAlertOptions options ) throws ServiceException;
    
	/**
	 * Returns a list of alerts corresponding to the provided paramter object. 
	 */
    public List<IVRAlert> getAlerts(List<Long> alertIDs ) throws ServiceException;

    /**
     * Returns a list of IVRAlertAvailability objects encapsulating the availability of each alert in the given list.
     * @param alertIDs List of alerts to check.
     */
    public List<IVRAlertAvailability> getAvailabilityOfAlerts(List<Long> alertIDs) throws ServiceException;

    /**
     * Updates the statuses, disposition codes and adds transactions to the alerts in the provided list.
     */
    public void saveAlerts(List<IVRAction> alerts) throws IVRAlertsUpdateException;
    
    /**
     * Updates the statuses of existing IVR calls using the provided list of IVRAction objects.
     */
    public void updateAlerts(List<IVRAction> alerts) throws IVRAlertsUpdateException;
    
    /**
     * Attempts to automatically send fulfillments for alerts.
     */
    public List<IVRFulfillment> sendAutoFulfillments() throws ServiceException;
    
    
    /**
	 * Dynamically determines whether or not it is safe for the auto Fulfillment
	 * process to proceed. 
	 * 
	 * @param analystID
	 * @return true if it is ok for the fulfillment process to proceed, false
	 *         otherwise.
	 */
    public Boolean canProceedWithAutoFulfillments(Long analystID) throws ServiceException;
    
    /**
     * Returns the Long of the configured Fraud Cental list template ID.
     */
    public Long getDefaultGridTemplate() throws ServiceException;
    
    /**
     * Returns the count of alerts Fraud Central thinks exist.
     */
    public Long getAlertCount() throws ServiceException;

}
