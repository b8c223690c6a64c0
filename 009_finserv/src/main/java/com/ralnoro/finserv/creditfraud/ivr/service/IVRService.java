package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;

import java.util.List;

public interface IVRService {
	String BEAN_NAME = "ivrService";
	
	/**
	 * Retrieves new alerts, subject to the options that have been provided.
	 * @param newAlertOptions Options that signal which alerts are new.
	 * @return a list of new alerts.
	 */
	List<IVRAlert> getNewAlerts(NewAlertOptions newAlertOptions) throws ServiceException;

	/**
	 * Retrieves a list of alerts.
	 * @param alertIds A list of alert ids.
	 * @return a list of alerts.
	 */
	List<IVRAlert> getAlerts(List<Long> alertIds) throws ServiceException;
	
	/**
	 * Retrieves the availability of a list of alerts.
	 * @param alertIds A list of alert ids.
	 * @return a list of alert availabilities.
	 */
	List<IVRAlertAvailability> getAvailabilityOfAlerts(List<Long> alertIds) throws ServiceException;
	
	/**
	 * Saves alerts.
	 * @param alerts A list of alert actions.
	 * @return the update results, including failures.
	 */
	IVRAlertsUpdateResult saveAlerts(List<IVRAction> alerts);

	/**
	 * Updates alerts.
	 * @param alerts A list of alert actions.
	 */
	void updateAlerts(List<IVRAction> alerts) throws IVRAlertsUpdateException;
	
	/**
	 * Sends automatic IVR fulfillments.
	 * @return a list of fulfillments that have been sent.
	 */
	List<IVRFulfillment> sendAutoFulfillments() throws ServiceException;
	
	/**
	 * Determines whether auto fulfillments for the specified 
	 * alert may proceed.
	 * @return True if auto fulfillments may proceed.
	 */
	Boolean canProceedWithAutoFulfillments(Long alertId) throws ServiceException;
	
	/**
	 * Gets the default grid template.
	 */
	Long getDefaultGridTemplate() throws ServiceException;
	
	/**
	 * Gets a count of alerts.
	 */
	Long getAlertCount() throws ServiceException;

	/**
	 * BaseIVRService reads this from ivr.fraudScoreBucketSize, with a default of 20.
	 */
	Integer getFraudScoreBucketSize();
	
	/**
	 * BaseIVRService reads this from ivr.maxTransactions, with a default of 5.
	 */
	Integer getMaxAlertAuthorizations();

	/**
	 * OptimisticLockException is declared apart from ServiceException, so callers can handle a
	 * concurrent update separately from other failures.
	 */
	Action sendAutoFulfillment(Action alert) throws ServiceException, OptimisticLockException;
}
