package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.util.TransactionEntityStatus;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Alert operations: checkout, actions, manual and transaction-based alert creation, notes and
 * closing. Methods that write an alert declare OptimisticLockException, which callers must handle
 * when a concurrent change rejects the write.
 */
public interface AlertService {
	/**
	 * The name of this Spring bean.
	 */
	public static final String BEAN_NAME = "alertService";

	/**
	 * Checks out the alert with the given id, with a cancel flag, and returns the alert. Declares
	 * OptimisticLockException, so a concurrent change to the same alert can refuse the checkout.
	 */
	public Alert checkoutAlert(Long alertIdToCheckout, boolean cancel) throws ServiceException, OptimisticLockException;
	/**
	 * Gets the next alert for the current user.
	 * @return
	 * @throws ServiceException
	 * @throws NoMoreAlertsException
	 */
	public Alert getNextAlert() throws ServiceException, NoMoreAlertsException;
	/**
	 * Gets the next alert for the current user, excluding the alert that is passed in.
	 * @param alertIdToExclude
	 * @return
	 * @throws ServiceException
	 * @throws NoMoreAlertsException
	 */
	public Alert getNextAlert(Long alertIdToExclude) throws ServiceException, NoMoreAlertsException;
	/**
	 * Gets an alert to be checked out, without determining whether it is checked out.
	 * @param alertId The id of the alert to find.
	 * @return The alert.
	 * @throws ServiceException
	 */
	public Alert getAlert(Long alertId) throws ServiceException;
	/**
	 * Gets a list of alerts that have been serviced by the current user.
	 * @return
	 * @throws ServiceException
	 */
	public List<DataTransferMap<String, Object>> getAlertsServiced() throws ServiceException;
	/**
	 * Save an action. This is used for save, cancel, complete and suspend actions.
	 * @param action The action to save.
	 * @param alert The alert to which the action applies.
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveAction(Action action, Alert alert) throws ServiceException, OptimisticLockException;
	/**
	 * Save an action. This is used for save, cancel, complete and suspend actions.
	 * @param action The action to save.
	 * @param alert The alert to which the action applies.
	 * @param bypassPolicy
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveAction(Action action, Alert alert, boolean bypassPolicy) throws ServiceException, OptimisticLockException;
	/**
	 * Save an action with new transactions. This is used for authorize and decline actions. The alert is checked in 'Pending' status.
	 * @param action The action for the pending alert.
	 * @param alert The alert to which the action applies.
	 * @param transactionData Data for the transaction.
	 * @param entityData Data for the primary entity.
	 */
	void saveActionAndTransactions(Action action, Alert alert, Map<String, String> transactionData, Map<String, String> entityData) throws ServiceException, OptimisticLockException;
	/**
	 * Save an action with new transactions. This is used for authorize and decline actions. The alert is checked in 'Pending' status.
	 * @param action The action for the pending alert.
	 * @param alert The alert to which the action applies.
	 * @param transactionData Data for the transaction.
	 * @param entityData Data for the primary entity.
	 * @param bypassPolicy
	 */
	void saveActionAndTransactions(Action action, Alert alert, Map<String, String> transactionData, Map<String, String> entityData, boolean bypassPolicy) throws ServiceException, OptimisticLockException;
	/**
	 * @param primaryEntityType
	 * @param primaryEntityValue
	 * @param transactionIdentifier
	 * @param secondaryEntityType
	 * @param secondaryEntityValue
	 * @param tertiaryEntityType
	 * @param tertiaryEntityValue
	 * @param alertMemo
	 * @param transactionPortfolioId
	 * @param alertStatus Used if the alert status is not going to be 'Pending Alert'.
	 * @return
	 * @throws ServiceException
	 */
	public Alert createManualAlert(EntityType primaryEntityType, String primaryEntityValue,
			String transactionIdentifier, EntityType secondaryEntityType, String secondaryEntityValue, EntityType tertiaryEntityType, String tertiaryEntityValue,
			String alertMemo, Long transactionPortfolioId, String alertStatus) throws ServiceException;
	/**
	 * Gets a map of the alert information for the pre-checkout screen.
	 * @param alertId Alert id.
	 * @return A map containing the results of the query.
	 * @throws ServiceException
	 */
	DataTransferMap<String, Object> getAlertPreCheckoutInfo(Long alertId)
			throws ServiceException;
	/**
	 * Get a list of all checked out alerts. This service is restricted to users for whom portfolioManagement option is permitted.
	 * @return A list of alerts and the users who have them checked out.
	 * @throws ServiceException
	 */
	List<DataTransferMap<String, Object>> getCheckedOutAlerts() throws ServiceException;
	/**
	 * Gets a list of all text proofs.
	 * @return A list of all text proofs.
	 * @throws ServiceException
	 */
	List<DataTransferMap<String, Object>> getTextProofs(Locale locale) throws ServiceException;
	/**
	 * Validates that a manual alert can be created for the given criteria. In particular,
	 * entities related to the ones specified can optionally be checked to make sure an
	 * opt_out or do_not_contact condition doesn't exist. Also, validation can include checking
	 * to make sure an alert memo has been provided.
	 * @param entity The entity to validate.
	 * @throws ServiceException
	 */
	void validateManualAlertCreation(Entity entity) throws ServiceException;
	/**
	 * Creates an alert from the given transaction type for the given entity. This will be an authentication alert.
	 * @param transactionId The transaction Id.
	 * @param entityType The entity type.
	 * @return The alert.
	 * @throws ServiceException
	 */
	Alert createAlertFromTransaction(Long transactionId, String isoTransactionType, EntityType entityType, Alert alert, String currencyCode) throws ServiceException;
	/**
	 * This is the same as {@link #createAlertFromTransaction(Long, String, EntityType, Alert, String)} except this takes an alertId in lieu
	 * of an Alert entity. This method will load the alert based on the alertId provided.
	 */
	Alert createAlertFromTransaction(Long transactionId, String isoTransactionType, EntityType entityType, Long alertId, String currencyCode) throws ServiceException;
	/**
	 * Counterpart to checkoutAlert. It declares the same OptimisticLockException, so it can also
	 * be refused by a concurrent change.
	 */
	void uncheckoutAlert(Long alertIdToUncheckout) throws ServiceException, OptimisticLockException;
	/**
	 * Applies to one entity value on one channel, unlike unsuspendAll, which takes no arguments.
	 */
	void unsuspendContact(EntityType entityType, String value, Integer channelId) throws ServiceException;
	/**
	 * Takes no arguments.
	 */
	void unsuspendAll() throws ServiceException;
	/**
	 * The date arrives as a String, so its expected format is set by the implementation, not by
	 * this signature.
	 */
	Long getAlertIdByEntity(EntityType entityType, String entityName,
			String date) throws ServiceException;
	/**
	 * Takes the same ISO transaction type string as createAlertFromTransaction. It is the only
	 * method here that declares no checked exception.
	 */
	boolean isTransactionTypeSupported(String isoTransactionType);
	/**
	 * Get the alert Status of a tranaction's particular entities if there is an alert involving a particular transaction it will return NOT_ALERT, ALERTED or NOT_GOOD
	 * Note that entityType is determined in the back-end 
	 * @param transactionId of the transacion which to search for entities to determine the alert status on
	 * @param userLanguage The user's current locale language
	 *  @return list of obejcts of entityType, entityValue and AlertStatus mapping together an entity to it's alert status on the passed in transaction Id 
	 **/
	List<TransactionEntityStatus> getEntityAlertedStatusOnTransaction(Long transactionId,
			String userLanguage) throws ServiceException;
	
	/**
	 * Inserts Note with the passed in noteReasonId and note in a new Action determined to represent that you are inserting a note
	 * @param note The Action insert on
	 */
	Boolean insertAlertNote(Action note) throws ServiceException;
	/**
	 * @return True on success, False on failure
	 */
	public Boolean closeAlert(Alert alert, Long closeReasonId, Date currentDate) throws ServiceException;
	/**
	 * Returns a raw List, so the element type is set by the implementation. One call covers many
	 * alert transaction ids.
	 */
	public List getActionMemoContents(List<Long> alertTransactionIds) throws ServiceException;
	
}
