package com.ralnoro.finserv.creditfraud.common.util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class for sending emails that will not send emails more often than a predetermined frequency.
 * <p>
 * This is meant to prevent an email inbox from being flooded.
 * <p>
 * The frequency of allowed emails is the maximum number of emails within a unit of time of one hour.
 * For instance, with a maximum of three, at most three emails are sent per hour.
 */
public class EmailFrequencyController {
    private static final Log log = LogFactory.getLog(EmailFrequencyController.class);

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private final long _emailNotificationsUnitOfTime = 3600000; // one hour in milliseconds
                                                                 
    /**
     * Default allows one email per hour. Zero or a negative value blocks every email.
     */
    private int _maxEmailNotificationsPerUnitOfTime = 1;
    private int _numEmailNotificationsPerUnitOfTime = 0;
    /**
     * Zero makes the first check always open a fresh window, because now is greater than 0 plus
     * one hour.
     */
    private long _firstEmailNotificationTimestamp = 0;

    private void incrementEmailCounter() {
        if (log.isDebugEnabled()) {
            log.debug("Incrementing email counter.");
        }
        _numEmailNotificationsPerUnitOfTime++;
    }

    private void resetEmailCounter() {
        if (log.isDebugEnabled()) {
            log.debug("Resetting email counter.");
        }
        _numEmailNotificationsPerUnitOfTime = 0;
        // A window starts at the first check after the previous window expires, not at the first
        // send.
        _firstEmailNotificationTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns <code>true</code> if an email notification can be permitted based on the maximum setting.
     * <p>
     * If the {@link #_emailNotificationsUnitOfTime} has ended, then this method will reset the {@link
     * #_firstEmailNotificationTimestamp} and {@link #_numEmailNotificationsPerUnitOfTime}
     */
    private boolean isEmailNotificationPermitted() {
        long currentTime = System.currentTimeMillis();

        // See if a new unit of time should be started.
        long windowOfTime = _firstEmailNotificationTimestamp + _emailNotificationsUnitOfTime;
        // Strict comparison: at exactly windowOfTime the old window and its count still apply.
        if (currentTime > windowOfTime) {
            resetEmailCounter();
        }

        // Can an email be sent based off of the number of emails sent
        return _numEmailNotificationsPerUnitOfTime < _maxEmailNotificationsPerUnitOfTime;
    }

    /**
     * Sets the maximum number of notifications to be permitted during each unit of time.
     * <p>
     * Example, calling this method with 3 would mean that a maximum of three (3) emails could be sent during the
     * unit of time.
     */
    public synchronized void setMaxEmailNotifications(int maxEmailNotifications) {
        // Takes effect on the next check. The count is not reset, so a maximum at or below the
        // current count blocks the rest of the window.
        _maxEmailNotificationsPerUnitOfTime = maxEmailNotifications;
    }

    public synchronized void sendEmail(String subject, String templateLocation, Map<String, Object> templateModel) {
        // Every public method is synchronized, so check, send and increment happen as one step per
        // instance.
        if (!isEmailNotificationPermitted()) {
            return;
        }

        EmailUtil.sendEmail(subject, templateLocation, templateModel);

        // Counted only after EmailUtil returns. A send that throws is not counted.
        incrementEmailCounter();
    }

    public synchronized void sendEmail(String to, String from, String subject, String templateLocation,
                                       Map<String, Object> templateModel) {
        // Both overloads share one counter and one window.
        if (!isEmailNotificationPermitted()) {
            return;
        }

        EmailUtil.sendEmail(to, from, subject, templateLocation, templateModel);

        incrementEmailCounter();
    }
}
