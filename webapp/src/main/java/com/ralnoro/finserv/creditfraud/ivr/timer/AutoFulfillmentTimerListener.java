package com.ralnoro.finserv.creditfraud.ivr.timer;

import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is run by a ScheduledExecutorService to send auto fulfillments.
 */
public class AutoFulfillmentTimerListener implements Runnable {
    // Logging
    private static final Log log = LogFactory.getLog(AutoFulfillmentTimerListener.class);
    /**
     * DEBUG and INFO are read once when the class loads, so a log level changed at runtime has no
     * effect on this class until it is loaded again.
     */
    private static final boolean DEBUG = AutoFulfillmentTimerListener.log.isDebugEnabled();
    private static final boolean INFO = AutoFulfillmentTimerListener.log.isInfoEnabled();

    private AuthorizationManager _authorizationManager;

    private AuthorizedPrincipal _principal;

    private IVRService _ivrService;

    private EmailFrequencyController _emailController;

    private ConfigurationService _configService;

    private long _period;

    /**
     * This method will run in a thread in a ScheduledExecutorService.
     */
    @Override
    public void run() {

        final long startTime = System.currentTimeMillis();

        if (AutoFulfillmentTimerListener.DEBUG) {
            AutoFulfillmentTimerListener.log.debug("Auto fulfillment timer task started");
        }

        try {
            // The system principal is set before any IVRService call so that the checks and the
            // fulfillments run as the configured system user.
            this._authorizationManager.setPrincipal(this._principal);

            // _period is in milliseconds here. The manager passes its minute value times 60000, so
            // 30 minutes arrives as 1,800,000.
            boolean proceed = this._ivrService.canProceedWithAutoFulfillments(this._period);
            if (proceed) {
                this._ivrService.sendAutoFulfillments();
            } else {
                if (AutoFulfillmentTimerListener.INFO) {
                    AutoFulfillmentTimerListener.log
                            .info("Auto fulfillment processing is not required on this server at this time");
                }
            }

        } catch (final Exception e) {
            // Any Exception is caught and reported by email rather than rethrown. An exception
            // escaping run() would stop all later runs of a fixed-rate task.
            e.printStackTrace();
            sendEmailNotification(e);
        }

        // The principal is cleared after normal completion or a caught Exception, so the pooled
        // thread does not keep the system user between runs.
        this._authorizationManager.setPrincipal(null);

        final long endTime = System.currentTimeMillis();

        if (AutoFulfillmentTimerListener.DEBUG) {
            AutoFulfillmentTimerListener.log.debug("Auto action timer task completed");
            AutoFulfillmentTimerListener.log.debug("Total execution time:  " + (endTime - startTime) + " ms");
        }
    }

    /**
     * Builds the errorMessage and timestamp model for the failure template. Any failure here is
     * only logged, so nothing thrown escapes run().
     */
    private void sendEmailNotification(final Throwable t) {
        try {
            final Map<String, Object> templateModel = new HashMap<String, Object>();
            templateModel.put("errorMessage", t.getMessage());
            // The value is used as a SimpleDateFormat pattern. A null or invalid pattern throws,
            // which the catch below logs.
            final String timestampFormat = this._configService.getSystemPropertyValue("webapp.date.time.format");
            final SimpleDateFormat timestampFormatter = new SimpleDateFormat(timestampFormat);
            templateModel.put("timestamp", timestampFormatter.format(new Date()));
            this._emailController.sendEmail("Auto fulfillments could not be sent",
                    "com/ralnoro/finserv/creditfraud/ivr/autofulfillment-failure", templateModel);
        } catch (final Exception e) {
            AutoFulfillmentTimerListener.log.error("Failed to send email notification : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets the AuthorizationManager used to set up the principal for the thread.
     * @param authorizationManager the AuthorizationManager that goes to the thread.
     */
    public void setAuthorizationManager(final AuthorizationManager authorizationManager) {
        this._authorizationManager = authorizationManager;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.ivr.service.IVRService
     * @param ivrService the IVRService that handles the auto fulfillment functionality.
     */
    public void setIvrService(final IVRService ivrService) {
        this._ivrService = ivrService;
    }

    /**
     * @see com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal
     * @param principal an AuthorizedPrincipal for the configured web application system user.
     */
    public void setAuthorizedPrincipal(final AuthorizedPrincipal principal) {
        this._principal = principal;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController
     * @param emailController an EmailFrequencyController to send email notification on error condition.
     */
    public void setEmailFrequencyController(final EmailFrequencyController emailController) {
        this._emailController = emailController;
    }

    /**
     * @param configService the configuration service used to read system properties
     */
    public void setConfigService(final ConfigurationService configService) {
        this._configService = configService;
    }

    /**
     * @param period the period to set, in milliseconds
     */
    public void setPeriod(final long period) {
        this._period = period;
    }

}
