package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;

/**
 * Interface for Analyst Audit Trail Service
 * 
 */
public interface AnalystAuditTrailService {

    /**
     * Name under which the implementation is registered as a bean.
     */
    public static final String BEAN_NAME = "analystAuditTrailService";

    /**
     * Create a new auditing record for a user login.
     * 
     * @return The ID of the login specifying the login record.
     * @throws ServiceException
     */
    public Long login() throws ServiceException;

    /**
     * Updates the auditing record for a given user when he logs out.
     * 
     * @param loginId
     *            The ID of a user login record
     * @return The ID of the login specifying the login record.
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public Long logout(Long loginId) throws ServiceException, OptimisticLockException;

    /**
     * Create a new auditing record for a user entering a specified strategy and
     * return the ID of the entry
     * 
     * @param strategyId
     *            The ID of the strategy the user is entering
     * @return The ID of the audit entry for this strategy entry.
     * @throws ServiceException
     */
    public Long enterStrategy(Long strategyId) throws ServiceException;

    /**
     * Update the auditing record of the specified strategy entry to signify a
     * user leaving a strategy.
     * 
     * @param auditId
     *            The ID of the specified strategy entry to be updated
     * @param strategyId
     *            The ID of the strategy the user is leaving
     * @return The ID of the audit entry for this strategy entry.
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public Long leaveStrategy(Long auditId, Long strategyId) throws ServiceException,
            OptimisticLockException;

    /**
     * Fails with OptimisticLockException when the version passed no longer matches the stored
     * alert.
     */
    public void pauseAlert(Long alertId, int version) throws ServiceException, OptimisticLockException;

    /**
     * Same version check as pauseAlert; returns the alert's version after the update, to be used
     * in the next versioned call.
     */
    public int unpauseAlert(Long alertId, int version) throws ServiceException, OptimisticLockException;
}
