/*
 * Schedules an auto fulfillment listener on a ScheduledExecutorService at a fixed rate. init()
 * must run before schedule(): it reads the period in minutes from configuration and builds the
 * system user's principal, which each new listener receives. If the user is blank or cannot be
 * resolved, init() emails a failure notice and drops the executor, which turns schedule() into a
 * no-op. Delay and period are kept in minutes and converted to milliseconds when scheduling.
 * stop() cancels the task and shuts down the executor.
 */
package com.ralnoro.finserv.creditfraud.ivr.timer;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.creditfraud.fcm.timer.DelegatingTimerManager;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailSender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AutoFulfillmentTimerManager implements DelegatingTimerManager {

    /**
     * Email template used for sending the startup failure notification.
     */
    private static final String EMAIL_TMPLT = "com/ralnoro/finserv/creditfraud/ivr/autoFulfillmentTimerStartup-failure";

    // Logging
    private static final Log log = LogFactory.getLog(AutoFulfillmentTimerManager.class);

    /**
     * This is null when no executor was injected, when a startup failure cleared it, or after
     * stop(). In each case schedule() does nothing.
     */
    private ScheduledExecutorService _scheduledExecutorService;

    private ConfigurationService _configService;

    private AuthorizationManager _authorizationManager;

    /**
     * Handle of the current task, kept so that stopTimer() can cancel it before a reschedule.
     */
    private ScheduledFuture _scheduledFuture;

    /**
     * Nothing in this class changes it, so the first run starts at once.
     */
    private Integer _delay = 0;

    /**
     * Minutes between runs. init() replaces a null, zero or negative configured value with 30.
     */
    private Integer _period;

    /**
     * Stays null until init() resolves the system user. It is copied into each listener built by
     * getTimerListener().
     */
    private AuthorizedPrincipal _principal;

    private EmailSender _emailSender;

    /**
     * Reads the timer period and creates the principal for the system user.
     */
    public final void init() {
        final String username = this._configService.getSystemPropertyValue("webapp.systemUser");
        this._period = this._configService.getSystemPropertyValueAsInteger("autoFulfillment.timer.period");
        // A missing value, 0 or -5 all become 30 minutes. The period is set even when the executor
        // is absent.
        if (this._period == null || this._period <= 0) {
            AutoFulfillmentTimerManager.log.warn("Period cannot be null or less than one, using default:  30 minutes ");
            this._period = 30;
        }
        // With no executor there is nothing to schedule, so principal creation and the failure
        // email are skipped.
        if (this._scheduledExecutorService == null) {
            AutoFulfillmentTimerManager.log.debug("Timer manager is not available");
            return;
        } else {
            try {
                if (StringUtils.isBlank(username)) {
                    throw new AuthorizationException(
                            "Webapp system user is not specified. Auto fulfillment cannot function without system user.");
                }
                // The username is trimmed so that spaces around the property value do not affect
                // the lookup.
                this._principal = this._authorizationManager.createPrincipal(username.trim(), false);
                if (this._principal == null) {
                    throw new AuthorizationException(
                            String.format(
                                    "Unable to get principal for system user [%1$s]. Auto fulfillment cannot function without a valid system user.",
                                    username));
                }
            } catch (final AuthorizationException e) {
                // Both failure cases end here. The email helper also clears the executor, so this
                // startup never schedules.
                e.printStackTrace();
                sendEmailNotification(e);
            }
        }
    }

    /**
     * Sends an email notification when the auto fulfillment timer cannot start, and disables the
     * ScheduledExecutorService.
     * @param t a Throwable
     */
    private void sendEmailNotification(final Throwable t) {
        try {
            final String subject = "Auto Fulfillment Timer Manager Failed To Start";
            final Map<String, Object> templateModel = new HashMap<String, Object>();
            templateModel.put("errorMessage", t.getMessage());
            // If this property is missing, the SimpleDateFormat constructor throws. The catch
            // below logs that, and the executor is still cleared.
            final String timestampFormat = this._configService.getSystemPropertyValue("webapp.date.time.format");
            final SimpleDateFormat timestampFormatter = new SimpleDateFormat(timestampFormat);
            templateModel.put("timestamp", timestampFormatter.format(new Date()));
            this._emailSender.sendEmail(subject, AutoFulfillmentTimerManager.EMAIL_TMPLT, templateModel);
        } catch (final Exception e) {
            AutoFulfillmentTimerManager.log.error("Failed to send email notification : " + e.getMessage());
            e.printStackTrace();
        }
        // This runs whether or not the email succeeded, which keeps a failed startup from
        // scheduling.
        this._scheduledExecutorService = null;
    }

    /**
     * @return Runnable
     */
    private Runnable getTimerListener() {
        // The subclass supplies the listener. This method adds only the principal and the period.
        final AutoFulfillmentTimerListener timerListener = createTimerListener();
        timerListener.setAuthorizedPrincipal(this._principal);
        // Minutes are converted to milliseconds for the listener, so 30 becomes 1,800,000. The
        // product is int arithmetic and stays exact up to 35,791 minutes.
        timerListener.setPeriod(this._period * 60000);
        return timerListener;
    }

    /**
     * @return a new timer listener
     */
    protected abstract AutoFulfillmentTimerListener createTimerListener();

    /**
     * @return the _delay
     */
    public Integer getDelay() {
        return this._delay;
    }

    /**
     * @return the _period
     */
    public Integer getPeriod() {
        return this._period;
    }

    /**
     * Cancels the scheduled task, if any.
     */
    public void stopTimer() {
        // The null check and reset mean a second call in a row does nothing.
        if (this._scheduledFuture != null) {
            // Passing false lets a run already in progress finish instead of interrupting it.
            this._scheduledFuture.cancel(false);
            this._scheduledFuture = null;
        }
    }

    /**
     * Schedules the timer listener at a fixed rate; delay and period are in minutes.
     */
    @Override
    public void schedule() {
        if (this._scheduledExecutorService != null) {
            // Cancelling first means repeated schedule() calls leave only one task active.
            stopTimer();
            // With delay 0 and period 30, the first run starts immediately and later runs come
            // every 1,800,000 ms. At a fixed rate, a run that overruns delays the next one rather
            // than overlapping it.
            this._scheduledFuture =
                    this._scheduledExecutorService.scheduleAtFixedRate(getTimerListener(),
                            this._delay * 60000, this._period * 60000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the timer and shuts down the ScheduledExecutorService.
     */
    @Override
    public void stop() {
        stopTimer();
        if (this._scheduledExecutorService != null) {
            this._scheduledExecutorService.shutdown();
            // Clearing the field makes any later schedule() call a no-op.
            this._scheduledExecutorService = null;
        }
    }

    /**
     * @param emailSender the emailSender to set
     */
    public void setEmailSender(final EmailSender emailSender) {
        this._emailSender = emailSender;
    }

    /**
     * @param timerManager the _scheduledExecutorService to set
     */
    public void setScheduledExecutorService(final ScheduledExecutorService timerManager) {
        this._scheduledExecutorService = timerManager;
    }

    /**
     * @param configService the configuration service used to read system properties
     */
    public void setConfigService(final ConfigurationService configService) {
        this._configService = configService;
    }

    /**
     * @param authorizationManager the authorizationManager to set
     */
    public void setAuthorizationManager(final AuthorizationManager authorizationManager) {
        this._authorizationManager = authorizationManager;
    }
}
