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
 * This interface defines the service interface to the IVR system.
 */
public interface IVRService {

  public static final String BEAN_NAME = "ivrService";

  /**
   * Get list of new alerts assigned to a group with possible filtering of assigned-to, entity, and/or priority filters
   *
   * @param options IVR options to control how the alert retrieval occurs
   * @return a list of alerts which are new and/or not owned
   * @throws com.ralnoro.finserv.common.service.ServiceException e
   */
  List<IVRAlert> getNewAlerts(NewAlertOptions options) throws ServiceException;

  /**
   * Get the list of alerts identified in the list of alertNumbers.
   *
   * @param alertNumbers list of alert numbers to retrieve
   * @return list of alerts which are still in New or Held state
   * @throws com.ralnoro.finserv.common.service.ServiceException e
   */
  List<IVRAlert> getAlerts(List<Long> alertNumbers) throws ServiceException;

  /**
   * Retrieve the status of available, held or gone alerts from a list of alert Ids.
   *
   * @param alertNumbers list of alert numbers to retrieve
   * @return availability of the requested alerts
   * @throws com.ralnoro.finserv.common.service.ServiceException e
   */
  List<IVRAlertAvailability> getAvailabilityOfAlerts(List<Long> alertNumbers) throws ServiceException;


  /**
   * save the status of the alerts.  This should hold the alerts for further action
   * by the IVR system.  It will remove any alert which has a status of cancel
   * or confirm
   */
  public IVRAlertsUpdateResult saveAlerts(List<IVRAction> alerts);
  
  /**
   * save the status of the alerts.  This should hold the alerts for further action
   * by the IVR system.  It will remove any alert which has a status of cancel
   * or confirm
   *
   * @param actions
   */
  void updateAlerts(List<IVRAction> actions) throws IVRAlertsUpdateException;

  /**
   * remove the alert from service.
   *
   * @param alertId
   */
  void removeIVRServicedAlerts(List<Long> alertId);
  
  /**
   * Extend the hold time
   *
   * @param alertId unique ID of alert to extend the hold time
   * @return boolean value for hold extended
   * @throws com.ralnoro.finserv.common.service.ServiceException e
   */
  boolean extendHoldAlert(Long alertId) throws ServiceException;

  /**
   * Retrieve a list of orders based on the fraud alert processing criteria
   */
  List<IVRFulfillment> sendAutoFulfillments() throws ServiceException;
  
  /**
   * This method is used to determine if a fulfillment can proceed for a particular alert, based on
   * IVR-based criteria (fraud status, risk score, historical purchase amount, etc...).
   * 
   * @param alertID
   * @return boolean value
   * @throws ServiceException
   */
  Boolean canProceedWithAutoFulfillments(Long alertID) throws ServiceException;

  /**
   * Get the alert grid id for the default grid.
   * @return grid id of the default alert grid.
   */
  Long getDefaultGridTemplate() throws ServiceException;

  /**
   * Get a count of alerts.
   * @return count of Alerts.
   */
  Long getAlertCount() throws ServiceException;

  /**
   * Send an auto fulfillment order.  This method is used to manage the sending
   * of orders beyond the duration of the sendAutoFulfillment call.
   *
   * @param action auto fulfillment information
   * @return an action that was fulfilled.
   */
  Action sendAutoFulfillment(Action action) throws ServiceException, OptimisticLockException;

  /**
   * This defines the range of values for the alert fraud score bucket.  In other words,
   * the number of integers between 0 and 100 that will be grouped together
   * @return integer to group the fraud score buckets
   */
  Integer getFraudScoreBucketSize();
  
  Integer getMaxAlertAuthorizations();
}
