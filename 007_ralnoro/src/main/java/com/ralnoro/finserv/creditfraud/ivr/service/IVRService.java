package com.ralnoro.finserv.creditfraud.ivr.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAction;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;

import java.util.List;

/**
 * Defines the API of the service used by the Interactive Voice Response
 * modules.
 */
public interface IVRService
{
	/** The bean name of the service. */
	String BEAN_NAME = "ivrService";

	/**
	 * Retrieves alert data for the new alerts.
	 *
	 * @param options
	 *        Options that contain parameters used to retrieve the new alerts.
	 *
	 * @return A list of alert data.
	 *
	 * @throws ServiceException
	 */
	List<IVRAlert> getNewAlerts( NewAlertOptions options ) throws ServiceException;

	/**
	 * Retrieves alert data for the provided entity ids.
	 *
	 * @param entityIds
	 *        The entity ids whose alert data will be retrieved.
	 *
	 * @return A list of alert data.
	 *
	 * @throws ServiceException
	 */
	List<IVRAlert> getAlerts( List<Long> entityIds ) throws ServiceException;

	/**
	 * Retrieves availability data for the provided entity ids: whether
	 * the alert is available to be handled.
	 *
	 * @param entityIds
	 *        The entity ids whose availability data will be retrieved.
	 *
	 * @return A list of alert availability data.
	 *
	 * @throws ServiceException
	 */
	List<IVRAlertAvailability> getAvailabilityOfAlerts( List<Long> entityIds ) throws ServiceException;

	/**
	 * Saves alert data.
	 *
	 * @param saveAlertRequest
	 *        The actions to save.
	 *
	 * @throws IVRAlertsUpdateException
	 */
	void saveAlerts( List<IVRAction> saveAlertRequest ) throws IVRAlertsUpdateException;

	/**
	 * Updates alert data.
	 *
	 * @param updateAlertRequest
	 *        The actions to update.
	 * @throws IVRAlertsUpdateException
	 */
	void updateAlerts( List<IVRAction> updateAlertRequest ) throws IVRAlertsUpdateException;

	/**
	 * Sends auto fulfillments.
	 *
	 * @return A list of IVR Fulfillments
	 *
	 * @throws ServiceException
	 */
	List<IVRFulfillment> sendAutoFulfillments() throws ServiceException;

	/**
	 * Check if a fulfillment can be created and sent for the specified alert.
	 *
	 * @param alertId
	 *        The alert id used to check whether to proceed with creating and sending a fulfillment.
	 *
	 * @return A Boolean indicating whether to proceed with sending a fulfillment.
	 *
	 * @throws ServiceException
	 */
	Boolean canProceedWithAutoFulfillments( Long alertId ) throws ServiceException;

	/**
	 * Retrieves the default grid template.
	 *
	 * @return The id of the default grid template.
	 *
	 * @throws ServiceException
	 */
	Long getDefaultGridTemplate() throws ServiceException;

	/**
	 * Retrieves the count of alerts.
	 *
	 * @return Number of alerts.
	 *
	 * @throws ServiceException
	 */
	Long getAlertCount() throws ServiceException;

	/**
	 * Sends an automatic fulfillment.
	 *
	 * @param action
	 *        The action to send.
	 * @return The resulting action.
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	Action sendAutoFulfillment( Action action ) throws ServiceException, OptimisticLockException;
}
