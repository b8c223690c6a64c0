package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for managing alerts through the credit
 * center.
 */
public interface AlertService {
    /**
     * Bean name for the alert service. Methods act for the current analyst. getAlert has Long and
     * String overloads, so a bare null argument is ambiguous and needs a cast. createManualAlert
     * also takes groupId, contactType, contactId and text, in the order declared. Its String
     * arguments (entityIdentityId, groupId, parentEntityIdentityId, contactId, text) can be
     * swapped without a compile error, so callers must keep that order. Methods that take an alert
     * version also declare OptimisticLockException.
     */
    public final static String BEAN_NAME = "alertService";

    /***
     * Checks out the given alert for the current analyst.
     * 
     * @param alertId
     * @param version
     * @param getDetailRecord
     * @return the checked out alert
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public Alert checkoutAlert(Long alertId, int version, boolean getDetailRecord) throws ServiceException, OptimisticLockException;

    /***
     * 
     * When You Just Want One
     * 
     * Gets the next alert from the list of this analyst's alerts.
     * @return
     * @throws ServiceException
     * @throws NoMoreAlertsException
     */
    public Alert getNextAlert() throws ServiceException, NoMoreAlertsException;

    /***
     * 
     * When You Just Want One
     * 
     * Gets the next alert of the given queue from the list of this
     * analyst's alerts.
     * @param queueID
     * @return
     * @throws ServiceException
     * @throws NoMoreAlertsException
     */
    public Alert getNextAlert(Long queueID) throws ServiceException, NoMoreAlertsException;

    /***
     * 
     * When You Just Want One
     * 
     * Simple alert call that takes an alert ID and gets the appropriate
     * alert from the list of this analyst's alerts.
     * @param alertId
     * @return
     * @throws ServiceException
     */
    public Alert getAlert(Long alertId) throws ServiceException;
   
    /***
     * Simple alert call that takes an alert ID and gets the appropriate
     * alert from the list of this analyst's alerts.
     * @param alertId
     * @return
     * @throws ServiceException
     */
    public Alert getAlert(String alertId) throws ServiceException;
    
    /**
     * Retrieve the alerts that the analyst has checked out for service
     * (but not necessarily yet serviced) for the current session
     * 
     * @return the currently checked out alerts for this analyst.
     * @throws ServiceException If information cannot be retrieved.
     */
    public List<DataTransferMap<String, Object>> getCheckedOutAlerts() throws ServiceException;
    
	/**
	 * Saves only the action. Use saveActionAndTransactions when transaction status or comment maps
	 * go with it.
	 */
	public void saveAction(Action action) throws ServiceException, OptimisticLockException;
	
	/**
	 * Both maps have the same String-to-String type, so passing them in swapped order still
	 * compiles.
	 */
	public void saveActionAndTransactions(Action action, 
			Map<String, String> transactionListStatus, 
			Map<String, String> transactionListComment) 
			throws ServiceException, OptimisticLockException;
   
    /***
     * Gets alerts serviced
     * @return
     * @throws ServiceException 
     */
    public List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException;

    /*------------------------------------------------------------
    Manual Alerts
    ------------------------------------------------------------*/
    /**
     * Creates a manual alert.
     * @param entityType type of the entity for which the alert is created.
     * @param entityIdentityId ID of the entity identity of the linked entity.
     * @param parentEntityType type of the parent entity.
     * @param parentEntityIdentityId ID of the parent entity identity.
     * @param queueId ID of the queue to which the alert is submitted.
     * @return the created alert.
     */
    public Alert createManualAlert(EntityType entityType,
                                   String entityIdentityId,
                                   String groupId,
                                   EntityType parentEntityType,
                                   String parentEntityIdentityId,
                                   EntityType contactType,
                                   String contactId,
                                   String text,
                                   Long queueId)
        throws ServiceException;

    /**
     * Validates whether a new alert can be created for a given linked entity.
     * Throws ServiceException if the alert cannot be created.
     */
    public void validateManualAlertCreation(Entity entity) throws ServiceException;
    /*------------------------------------------------------------
    Manual Alerts - end
    ------------------------------------------------------------*/
    

    /*------------------------------------------------------------
    Analyst Notes
    ------------------------------------------------------------*/

    /**
     * Get a list of all text proofs for the given locale.
     */
    public List<DataTransferMap<String, Object>> getTextProofs(final Locale locale) throws ServiceException;
    /*------------------------------------------------------------
    Analyst Notes - end
    ------------------------------------------------------------*/

    
    /*------------------------------------------------------------
    Transactoidal Alerts
    ------------------------------------------------------------*/

    /**
     * Retrieve an Alert object based on the given transaction.
     * 
     * @param entityId ID of the transactoidal on which we want to create an alert
     * @param identityId identity ID of the entity
     * @param contactType type of entity from which to extract criteria
     * @param creditUnit object containing additional information about the transactoidal
     *    from which the alert will be created
     * @return
     * @throws ServiceException 
     */
    public Alert createAlertFromTransaction(Long entityId,
                                            String identityId,
                                            EntityType contactType,
                                            Alert creditUnit)
    	throws ServiceException;
    
    /*------------------------------------------------------------
    Transactoidal Alerts - end
    ------------------------------------------------------------*/

}
