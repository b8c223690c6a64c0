package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.util.TransactionEntityStatus;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AlertService defines the service interface for serving and acting upon alerts
 * that are to be serviced by case managers.
 *
 */
public interface AlertService
{
	/**
	 * The identifier for the AlertService service bean in the application
	 * context.
	 */
	public static final String BEAN_NAME = "alertService";


	/**
	 * Service call to checkout the specified alert for the authenticated user (case manager).
	 *
	 * @param alertId The alert ID or the alert that is to be checked out to a user
	 * @param forceCheckout Checkout the alert even if it has already checked out to another case manager
	 */
	public Alert checkoutAlert(Long alertId, boolean forceCheckout) throws ServiceException, OptimisticLockException;


	/**
	 * Service call to return a list of fields to be proofed.
	 *
	 * @param locale The locale that will be used to return the localized property values
	 * @return A list of field values to be compared against the customer's field values.
	 * @throws ServiceException any validation or back-end service errors.
	 */
	public List<DataTransferMap<String, Object>> getTextProofs(Locale locale) throws ServiceException;


	/**
	 * Service call to get the next highest-prioritized unserviced alert from the user&rsquo;s queue and check
	 * it out to the authenticated user.
	 *
	 * @return A checked out alert with child relationships, to include transaction, accounts,
	 * customers, notes, events, and actions.
	 * @throws NoMoreAlertsException if the queue is empty
	 */
	public Alert getNextAlert() throws ServiceException, NoMoreAlertsException;

	/**
	 * Service call to get the next highest-prioritized unserviced alert from the user&rsquo;s queue and check
	 * it out to the authenticated user.
	 *
	 *@param queueId
	 * @return A checked out alert with child relationships, to include transaction, accounts,
	 * customers, notes, events, and actions.
	 * @throws ServiceException , NoMoreAlertsException if the queue is empty
	 */
	public Alert getNextAlert(Long queueId) throws ServiceException, NoMoreAlertsException;


	/**
	 * Service call to return serviced alerts for the authenticated user.
	 */
	public List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException;

	/**
	 * Service call to save a serviced alert.
	 *
	 * @param action The Action to be inserted and/or updated upon.
	 */
	public void saveAction(Action action)
	throws ServiceException, OptimisticLockException;

	/**
	 * Service call to save a serviced alert and specify whether to notify the case managers or not.
	 *
	 * @param action The Action to be inserted and/or updated upon.
	 * @param notifyManagersDuringClose A parameter to control whether the user's case managers shall
	 * be notified of a Close-and-Recommend action.
	 */
	public void saveAction(Action action, boolean notifyManagersDuringClose)
	throws ServiceException, OptimisticLockException;

	/**
	 * Service call to save a serviced alert plus any image or text proofs
	 * to the Action associated with the serviced alert.
	 *
	 * @param action The Action to be updated.
	 * @param imageProofs A list of image proofs (if any).
	 * @param textProofs A list of text proofs (if any).
	 */
	public void saveActionAndTransactions(Action action, Map<String, String> imageProofs, Map<String, String> textProofs)
	throws ServiceException, OptimisticLockException;

	/**
	 * Service call to save a serviced alert plus any image or text proofs
	 * to the Action associated with the serviced alert, and specify whether to notify the case managers or not.
	 *
	 * @param action The Action to be updated.
	 * @param imageProofs A list of image proofs (if any).
	 * @param textProofs A list of text proofs (if any).
	 * @param notifyManagersDuringClose A parameter to control whether the user's case managers shall be notified of a Close-and-Recommend action.
	 */
	public void saveActionAndTransactions(Action action, Map<String, String> imageProofs, Map<String, String> textProofs,
	boolean notifyManagersDuringClose)
	throws ServiceException, OptimisticLockException;


	/**
	 * Service call to validate profile fields and manually create an alert.
	 *
	 * @param newCustomerId
	 * @param newCustomerSorCode
	 * @param existingCustomerId
	 * @param existingCustomerSorCode
	 * @param accountId
	 * @param accountSorCode
	 * @param transactionId
	 * @param transactionSorCode
	 * @param queueId
	 */
	public Alert createManualAlert(EntityType newCustomerId,
			String newCustomerSorCode, String existingCustomerId,
			EntityType existingCustomerSorCode, String accountId,
			EntityType accountSorCode, String transactionId,
			String transactionSorCode, Long queueId)
	throws ServiceException;

	/**
	 * Creates an alert for a transaction identified by its external ID, type code and source
	 * entity type. This overload takes a caller-supplied Alert alongside that key and returns an
	 * Alert. Any failure is reported as ServiceException.
	 */
	public Alert createAlertFromTransaction(Long transactionExternalId, String transactionTypeCode, EntityType transactionSOURCE, Alert alert)
	throws ServiceException;

	/**
	 * Takes the same transaction key as the overload above, but with a queue ID in place of an
	 * Alert. Callers that have only a queue ID use this form. It also returns an Alert and reports
	 * failures as ServiceException.
	 */
	public Alert createAlertFromTransaction(Long transactionExternalId, String transactionTypeCode, EntityType transactionSOURCE, Long queueId)
	throws ServiceException;

	/**
	 * Pre-check to make sure that a manual alert has enough information to be created.
	 *
	 * @param customerRecord
	 * @throws ServiceException if the alert cannot be created.
	 */
	public void validateManualAlertCreation(Entity customerRecord)
	throws ServiceException;

	/**
	 * Service call to get alert record information.
	 *
	 * @param alertId The ID of the alert to get information from.
	 * @return A map of column name and values for the alert ID
	 */
	DataTransferMap<String, Object> getAlertPreCheckoutInfo(Long alertId)
	throws ServiceException;

	/**
	 * Service call to get the alerts that are in a Checked Out status.
	 *
	 * @return A List of maps, containing column names and values for the checked out alerts.
	 */
	public List<DataTransferMap<String, Object>> getCheckedOutAlerts()
	throws ServiceException;


	/**
	 * Service call to un-check out the specified alert
	 *
	 * @param alertId The alert ID or the alert that is to be checked out to a user
	 */
	public void uncheckoutAlert(Long alertId) throws ServiceException, OptimisticLockException;


	/**
	 * Service call to unsuspend a contact
	 *
	 * @param entityType The type of entity
	 * @param code
	 * @param number
	 */
	public void unsuspendContact(EntityType entityType, String code, Integer number) throws ServiceException;

	/**
	 * Service call to unsuspend all contacts
	 *
	 */
	public void unsuspendAll() throws ServiceException;

	/**
	 * Service call to get the alertId by transactionEntityId
	 *
	 * @param transactionEntityId
	 * @param transactionId
	 * @param transactionTypeCode
	 */
	public Long getAlertIdByEntity(EntityType transactionEntityId, String transactionId, String transactionTypeCode) throws ServiceException;


	/**
	 * Service call to indicate if the transaction type is supported by credit fraud manager
	 *
	 * @param transactionTypeCode
	 * @return indicates if the transaction type code is supported or not
	 */
	public boolean isTransactionTypeSupported(String transactionTypeCode);


	/**
	 *  Service call to get a list of the data to be displayed in entity alerted status popup window
	 *
	 * @param transactionId
	 * @param transactionTypeCode
	 * @return list of data to be displayed in entity alerted status popup
	 */
	public List<TransactionEntityStatus> getEntityAlertedStatusOnTransaction(Long transactionId, String transactionTypeCode) throws ServiceException;

}
