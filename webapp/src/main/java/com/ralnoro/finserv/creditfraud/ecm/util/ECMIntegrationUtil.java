package com.ralnoro.finserv.creditfraud.ecm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Queue;

/**
 * Utility class for determining whether the ECM Integration is enabled or not,
 * and for sending email notifications about ECMI failures.
 */
public class ECMIntegrationUtil
{
    /** Email template local path and file name. */
    private static final String EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/ecm/ecmi-failure";
    /** IOC-loaded instance of the email frequency controller to send the email. */
    private static final EmailFrequencyController _emailController;

    /*
     * Static initializer to maintain a reference to the IOC-loaded controller
     */
    static
    {
        // Resolved once, when the class loads. If the lookup throws here, class initialization
        // fails and every later use of this class throws NoClassDefFoundError.
        _emailController = (EmailFrequencyController)AppRegistryFactory.getAppRegistry().getBean ("emailFrequencyController");
    }

    /**
     * Convenience method to let the calling code enable or disable
     * messaging controls based on the non-existence of the ECMI queues.
     * The ECMI send destination is an {@link UnavailableQueue} when the
     * queue is not configured.
     *
     * @return boolean flag indicating whether the ECMI components are enabled.
     */
    public static boolean isEnabled()
    {
        // Looked up on every call rather than cached, so the result follows the registry's current
        // bean.
        Queue queue = (Queue)AppRegistryFactory.getAppRegistry().getBean ("ECMISendDest");
        return (!(queue instanceof UnavailableQueue));
    }

    /**
     * Sends an email notification for an ECMI-generated exception on an Action.
     *
     * @param event the type of event executing the ECMI process.
     * @param action the Action that the ECMI Service is operating against.
     * @param exception the Exception thrown by the ECMI Service.
     */
    public static void sendEmailNotification (String event, Action action, Exception exception)
    {
        Map<String,Object> templateModel = new HashMap<String,Object>();

        templateModel.put ("event", event);
        templateModel.put ("alertID", action.getAlertID());
        templateModel.put ("actionID", action.getActionID());
        templateModel.put ("username", action.getUsername());
        sendEmailNotification (templateModel, exception);
    }

    /**
     * Sends an email notification for an ECMI-generated exception on an Alert.
     *
     * @param event the type of event executing the ECMI process.
     * @param alert the Alert that the ECMI Service is operating against.
     * @param exception the Exception thrown by the ECMI Service.
     */
    public static void sendEmailNotification (String event, Alert alert, Exception exception)
    {
        Map<String,Object> templateModel = new HashMap<String,Object>();

        templateModel.put ("event", event);
        templateModel.put ("alertID", alert.getId());
        // An alert-level failure has no action, so 0 fills the slot and the template always
        // receives the same keys.
        templateModel.put ("actionID", Long.valueOf (0L));
        templateModel.put ("username", alert.getLastUpdateUser());
        sendEmailNotification (templateModel, exception);
    }

    /**
     * Completes the process of sending an email notification.
     * @param templateModel the model for the parameters in the email.
     * @param exception the Exception thrown by the ECMI Service.
     */
    private static void sendEmailNotification (Map<String,Object> templateModel, Exception exception)
    {
        String subject = "ECMI Message Creation Failure";

        // Use the lowest-level exception's message, if available, or fall back to the
        // exception class name.
        Throwable cause = exception;
        // Walks the cause chain to its deepest throwable, so the message reported is the root
        // failure rather than a wrapper's. The exception must not be null.
        while (cause.getCause() != null)
            cause = cause.getCause();
        // A message-less root, such as a bare NullPointerException, is reported as
        // "java.lang.NullPointerException".
        String errorMessage = (cause.getMessage() == null) ? cause.getClass().getName() : cause.getMessage();
        // This writes into the map passed in, which both public overloads always create fresh.
        templateModel.put ("errorMessage", errorMessage);

        // Obtain the current date/time
        String timestampFormat = getConfigurationService().getSystemPropertyValue ("webapp.date.time.format");
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. A null
        // pattern from configuration throws NullPointerException, and a malformed one throws
        // IllegalArgumentException.
        SimpleDateFormat timestampFormatter = new SimpleDateFormat (timestampFormat);
        templateModel.put ("timestamp", timestampFormatter.format (new Date()));

        _emailController.sendEmail (subject, EMAIL_TEMPLATE, templateModel);
    }

    /**
     * Obtains a reference to the {@link ConfigurationService} instance loaded by IOC.
     *
     * @return the {@link ConfigurationService} instance loaded by IOC.
     */
    private static ConfigurationService getConfigurationService()
    {
        return (ConfigurationService)AppRegistryFactory.getAppRegistry().getBean ("configurationService");
    }

    /**
     * Outlaw direct instantiation of this class.
     */
    private ECMIntegrationUtil()
    {
    }
}
