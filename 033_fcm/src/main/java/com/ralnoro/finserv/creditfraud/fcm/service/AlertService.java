package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Service for managing the queues, alerts, and actions
 * 
 */
@SuppressWarnings("nls")
public interface AlertService {
    /**
     * Lookup name for the alert service. Calls that change an alert either take its version or
     * save an action tied to it. A stale alert is reported as OptimisticLockException, kept apart
     * from ServiceException so callers can reload and retry. getNextAlert reports an empty queue
     * by throwing NoMoreAlertsException rather than returning null, so a loop over alerts must
     * catch it to stop. getAlert comes in a Long and a String form. Lists of serviced, checked-out
     * alerts and text proofs come back as DataTransferMap rows, not domain objects.
     */
    public static final String BEAN_NAME = "alertService";

	/**
	 * this method will case the specified alert to be checked out to the
	 * current user. If the alert is checked out to another user that doesn't
	 * have its user preference set to allow takeover, an exception will be
	 * thrown
	 * 
	 * @param alertId
	 *            the id of the alert to check out
	 * @param keepWorking
	 *            set to true to indicate that the alert should not be checked
	 *            back in later
	 * @return the alert
	 * @throws ServiceException
	 *             thrown if the alert cannot be found or can't be checked out
	 *             to the current user, or if the current user doesn't have a
	 *             qualifying active user profile
	 */
	Alert checkoutAlert(Long alertId, int alertVersion, boolean keepWorking)
			throws ServiceException, OptimisticLockException;

	/**
	 * gets the next available alert from the next available serviceable queue
	 * for the current user
	 * 
	 * @return the next available alert
	 * @throws NoMoreAlertsException
	 *             thrown when there are no more alerts
	 * @throws ServiceException
	 */
	Alert getNextAlert() throws ServiceException, NoMoreAlertsException;


    /**
     * gets the next available alert from the specified queue that is available for the current user
     * 
     * @return the next available alert
     * @throws NoMoreAlertsException
     *             thrown when there are no more alerts
     * @throws ServiceException
     */
    Alert getNextAlert(Long queueId) throws ServiceException, NoMoreAlertsException;
    
    
	/**
	 * returns the alert with the specified id. In addition to returning the alert
	 * properties, the returned alert must have the following associated data:
	 * <ul>
	 * <li>{@link Entity Associated entities}</li>
	 * <li>{@link Transaction Transactions} and their
	 * {@link Transaction#setAmount(com.ralnoro.finserv.common.domain.Amount) amounts}</li>
	 * <li>{@link Action Actions}</li>
	 * </ul>
	 * 
	 * @param alertId alert ID
	 * @return the alert
	 * @throws ServiceException
	 *             thrown if the alert could not be found
	 */
	Alert getAlert(Long alertId) throws ServiceException;
	
	/**
	 * returns the alert with the specified id and contact id. In addition to
	 * returning the alert properties, the returned alert must have the
	 * following associated data:
	 * <ul>
	 * <li>{@link Entity Associated entities}</li>
	 * <li>{@link Transaction Transactions} and their
	 * {@link Transaction#setAmount(com.ralnoro.finserv.common.domain.Amount) amounts}</li>
	 * <li>{@link Action Actions}</li>
	 * </ul>
	 * 
	 * @param alertId alert ID
	 * @return the alert
	 * @throws ServiceException
	 *             thrown if the alert could not be found
	 */
	Alert getAlert(String alertId) throws ServiceException;	
	
	/**
	 * returns a list of the alerts serviced by the current user since login
	 * 
	 * @return a list of the alerts serviced by the current user since login
	 * @throws ServiceException
	 */
	List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException;	
	
	/**
	 * saves the specified action. If the action has a
	 * {@link Action#JUSTIFICATION_STATUS_REQUIRED required} status, and the
	 * action place the alert in a closed queue, then this method will update the
	 * related issue's justification status as well.
	 * 
	 * @param action the action to save
	 * @throws ServiceException thrown if an unexpected error occurs
	 * @throws OptimisticLockException when this alert Id has been recently modified.
	 */
	void saveAction(Action action) throws ServiceException, OptimisticLockException;

	/**
	 * saves the specified action. If the action has a
	 * {@link Action#JUSTIFICATION_STATUS_REQUIRED required} status, and the
	 * action place the alert in a closed queue, then this method will update the
	 * related issue's justification status as well.
	 * 
	 * @param action the action to save
	 * @param conversations
	 * 			A map with a key of the transaction id and a value of the conversation id
	 * @param srcSystems
	 * 			A map with a key of the transaction id and a value of the source system
	 * @throws ServiceException thrown if an unexpected error occurs
	 * @throws OptimisticLockException when this alert Id has been recently modified.
	 */
	void saveActionAndTransactions(Action action, Map<String,String> conversations, Map<String,String> srcSystems) 
			throws ServiceException, OptimisticLockException;

	/**
	 * Creates an alert associated with the supplied primary entity, parent
	 * entity, and optional transaction.
	 * 
	 * @param primaryEntityType
	 *            the type of the primary entity associated with the new alert
	 * @param primaryEntityId
	 *            the ID of the primary entity associated with the new alert
	 * @param parentEntityName
	 *            the name of the parent entity associated with the new alert
	 * @param parentEntityType
	 *            the type of the parent entity associated with the new alert
	 * @param parentEntityId
	 *            the ID of the parent entity associated with the new alert
	 * @param contactType
	 *            the type of the contact entity associated with the new alert
	 * @param contactId
	 *            the ID of the contact entity associated with the new alert
	 * @param orgNodeName
	 *            the organization node name for which the entities should be
	 *            fetched
	 * @param queueId
	 *            the ID of the queue that should be associated with the new
	 *            alert
	 * @return a new Alert object, ready for presentation
	 * @throws ServiceException
	 *             thrown if an unexpected error occurs
	 */
	Alert createManualAlert(EntityType primaryEntityType,
			String primaryEntityId,
			String parentEntityName,
			EntityType parentEntityType,
			String parentEntityId,
			EntityType contactType,			
			String contactId,
			String orgNodeName,
			Long queueId)
			throws ServiceException;
	
	/**
	 * returns a list of the currently checked out alerts
	 * 
	 * @return a list of the currently checked out alerts
	 * @throws ServiceException
	 */
	List<DataTransferMap<String, Object>> getCheckedOutAlerts() throws ServiceException;
	
	/**
	 * gets a list of the alert text-based proofs that are definitions in the
	 * format <code>name=value</code>
	 * 
	 * @param locale the locale used to retrieve labels
	 * @return a parsed list of the alert text proofs
	 * @throws ServiceException thrown if an unexpected error occurs
	 */
	List<DataTransferMap<String, Object>> getTextProofs(Locale locale) throws ServiceException;
	
	/**
	 * Checks to make sure manual alert creation will be processed. Checks include:
	 * <ul>
	 * <li>Qualifying user profile for current user</li>
	 * </ul>
	 * 
	 * @throws ServiceException if any of the above qualifications fail
	 */
	public void validateManualAlertCreation(Entity entity) throws ServiceException;

	/**
	 * creates a manual alert based on the supplied transaction
	 * 
	 * @param transactionId the tranaction number
	 * @param labelId the label ID
	 * @param contactType the contact owner type
	 * @param alert an alert containing alert-level information for the new
	 *        alert
	 * @return a new alert
	 * @throws ServiceException if an unexpected error occurs
	 */
	Alert createAlertFromTransaction(Long transactionId, String labelId, EntityType contactType, Alert alert) throws ServiceException;
}
