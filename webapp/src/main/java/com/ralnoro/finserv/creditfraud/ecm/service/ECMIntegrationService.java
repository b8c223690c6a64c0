package com.ralnoro.finserv.creditfraud.ecm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;

/**
 * Pushes alert data to ECM when an alert is checked out or checked in. Each call is governed by an
 * ECMEventSetting, which can turn sending off entirely.
 */
public interface ECMIntegrationService {

    String BEAN_NAME = "ecmIntegrationService";

    /**
     * Sends an alert with data used for processing by ECM once the alert is checked out by a user.
     * @param alert an <code>Alert</code> to send to ECM
     * @param setting an <code>ECMEventSetting</code> for integration
     */
    void sendAlertForCheckout(Alert alert, ECMEventSetting setting) throws ServiceException, OptimisticLockException;

    /**
     * Sends an alert with data used for processing by ECM once a user has checked in an ECM alert.
     * @param action an <code>Action</code> specifying the alert status for processing by ECM
     * @param setting an <code>ECMEventSetting</code> for integration
     */
    void sendAlertForCheckin(Action action, ECMEventSetting setting) throws ServiceException, OptimisticLockException;

}
