/*
 * Throttles email notifications to a configurable count per one-hour window and drops requests
 * over the limit without queuing them. Both sendEmail overloads check and update the same counter
 * and window start under the instance lock, then delegate to the injected EmailSender.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailFrequencyController
{
    private static final Log log = LogFactory.getLog(EmailFrequencyController.class);

    // Unit of time for counting email notifications:
    //    3600000 = 1 hour (in milliseconds)
    private final long _emailNotificationsUnitOfTime = 3600000;
    private int _maxEmailNotificationsPerUnitOfTime = 1;
    private int _numEmailNotificationsPerUnitOfTime = 0;
    /**
     * Zero makes the first check see an expired window, so the first call starts the window at its
     * own time.
     */
    private long _firstEmailNotificationTimestamp = 0L;
    private EmailSender _emailSender;

    private void incrementEmailCounter()
    {
        if (log.isDebugEnabled())
        {
            log.debug("Incrementing email counter.");
        }
        _numEmailNotificationsPerUnitOfTime++;
    }

    private void resetEmailCounter()
    {
        if (log.isDebugEnabled())
        {
            log.debug("Resetting email counter.");
        }
        _numEmailNotificationsPerUnitOfTime = 0;
        _firstEmailNotificationTimestamp = System.currentTimeMillis();
    }

    private boolean isEmailNotificationPermitted()
    {
        long currentTime = System.currentTimeMillis();
        long windowOfTime = _firstEmailNotificationTimestamp + _emailNotificationsUnitOfTime;
        // Windows start at the first call after the previous window expired, not on clock hours.
        // With a limit of 2, sends at 10:00 and 10:20 pass, 10:40 is dropped, and 11:01 resets the
        // window and passes.
        if (currentTime > windowOfTime)
        {
            resetEmailCounter();
        }
        return (_numEmailNotificationsPerUnitOfTime < _maxEmailNotificationsPerUnitOfTime);
    }

    public synchronized void setMaxEmailNotifications(int maxEmailNotifications)
    {
        // A value of zero or less blocks every email, since the count starts at zero.
        _maxEmailNotificationsPerUnitOfTime = maxEmailNotifications;
    }
    
    public synchronized void sendEmail(String subject, String templateLocation, Map<String, Object> templateModel)
    {
        if (!isEmailNotificationPermitted())
        {
            return;
        }
        _emailSender.sendEmail(subject, templateLocation, templateModel);
        // The send is counted only after the sender returns, so a send that throws does not use up
        // the quota.
        incrementEmailCounter();
    }

    public synchronized void sendEmail(String to, String from, String subject, String templateLocation, Map<String, Object> templateModel)
    {
        if (!isEmailNotificationPermitted())
        {
            return;
        }
        _emailSender.sendEmail(to, from, subject, templateLocation, templateModel);
        incrementEmailCounter();
    }

    public void setEmailSender(EmailSender emailSender)
    {
        _emailSender = emailSender;
    }
}
