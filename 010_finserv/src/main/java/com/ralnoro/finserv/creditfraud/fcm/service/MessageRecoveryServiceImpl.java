/*
 * Records failed fulfillment and ECMI message sends, lets users list, count, retry or ignore those
 * failures, and emails a notice when a failure is saved. Every operation builds a DAO statement
 * name by appending the label from MESSAGE_TYPE_LABEL to a fixed prefix, so the message type picks
 * which statement runs. saveMessageFailure runs three steps in turn: a failure update, an
 * exception insert and the email. Each step sits in its own try block, so an error in one does not
 * stop the next. Retry and ignore turn a zero-row update into an OptimisticLockException that
 * carries a resource key chosen by message type.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Save the failure of the fulfillment or the ECM to the database.  Email administrator if required.
 * 
 */
public class MessageRecoveryServiceImpl extends BaseService implements MessageRecoveryService {
    /**
     * Template path handed to the email controller together with the model built in
     * sendEmailNotification.
     */
    private static final String EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/fcm/message-failure";
    
    /**
     * Maps each message type to the suffix used in DAO statement names. For example, FULFILLMENT
     * with the prefix getMessageFailuresFor selects the statement
     * getMessageFailuresForFULFILLMENT. Only the two types put in the static block have a label.
     */
    private static final Map<MessageType, String> MESSAGE_TYPE_LABEL = new HashMap<MessageType, String>();

    static {
        MESSAGE_TYPE_LABEL.put(MessageType.FULFILLMENT, "FULFILLMENT");
        MESSAGE_TYPE_LABEL.put(MessageType.ECMI, "ECMI");
    }
    
    /**
     * Names of the system properties fetched for the notification email; the date-time format read
     * from them decides how the timestamp is written.
     */
    protected String[] _systemProperties = {"webapp.date.time.format"};

    private static final Log log = LogFactory.getLog(MessageRecoveryServiceImpl.class);
    /**
     * Injected through setEmailFrequencyController and used only by sendEmailNotification. If it
     * is unset, the resulting exception is caught in saveMessageFailure and the email is skipped.
     */
    private EmailFrequencyController _emailController;

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#getMessageFailures(MessageRecoveryService.MessageType)
     */
    @Override
    public List<DataTransferMap<String, Object>> getMessageFailures(MessageType messageType) throws ServiceException {
        // Passes no parameter object, so the statement chosen by the type label alone decides
        // which failures come back.
        return _dao.retrieveList("getMessageFailuresFor" + MESSAGE_TYPE_LABEL.get(messageType), null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#retryMessage(MessageRecoveryService.MessageType,
     *      java.lang.Long)
     */
    @Override
    public void retryMessage(MessageType messageType, Long messageID) throws ServiceException, OptimisticLockException {
        // A null ID is ignored without touching the database or raising an error.
        if (messageID == null) {
            return;
        }

        // Loads the stored message text for the failed record; the retry update below writes this
        // text back.
        String message = (String) _dao.retrieve("getMessagesWithFailureFor" + MESSAGE_TYPE_LABEL.get(messageType), messageID);

        String username = _authorizationManager.getUsername();

        // No text means there is no failed message for this ID, which is reported as a
        // ServiceException whose resource key depends on the type.
        if (message == null) {
            if (log.isDebugEnabled()) {
                log.debug("No message exists");
            }

            String msgStr = "";
            if (messageType == MessageType.FULFILLMENT) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg1.txt";
            } if (messageType == MessageType.ECMI) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg1.txt";
            }

            throw new ServiceException(new ResourceEntry(msgStr));
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageID", messageID);
            params.put("username", username);
            params.put("message", message);
            // Flags the record so the message is sent again, and records the username of the user
            // who asked for the retry.
            params.put("sendMessage", Boolean.TRUE);
            _dao.update("retryMessageFor" + MESSAGE_TYPE_LABEL.get(messageType), params);
        } catch (NoRecordsUpdatedException dae) {
            String msgStr = "";
            if (messageType == MessageType.FULFILLMENT) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg2.txt";
            } if (messageType == MessageType.ECMI) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
            }

            throw new OptimisticLockException(new ResourceEntry(msgStr));
        }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#
     *      saveMessageFailure(MessageRecoveryService.MessageType, Long, Long, String, java.lang.String)
     */
    @Override
    public void saveMessageFailure(MessageType messageType, Long messageID, Long alertID, String errorCode, String errorMessage)
    throws ServiceException {
        // Delegates with a null event, so both overloads share one path.
        saveMessageFailure(messageType, messageID, alertID, null, errorCode, errorMessage);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#
     *      saveMessageFailure(MessageRecoveryService.MessageType, Long, Long, String, String, java.lang.String)
     */
    @Override
    public void saveMessageFailure(MessageType messageType, Long messageID, Long alertID, String event, String errorCode,
                                   String errorMessage) throws ServiceException {
        if (log.isWarnEnabled()) {
            log.warn(messageType + " failed for message ID " + messageID + " on alert " + alertID);
        }

        Map<String, Object> param = new HashMap<String, Object>();
        // Trims the code to at most 20 characters and the message to at most 255 before they reach
        // the database; StringUtils.left keeps null as null.
        param.put("errorCode", StringUtils.left(errorCode, 20));
        param.put("errorMessage", StringUtils.left(errorMessage, 255));
        param.put("username", _authorizationManager.getUsername());
        param.put("messageID", messageID);
        param.put("event", event);
        param.put("alertID", alertID);
        // The same map feeds both DAO statements and, once copied, the email template model, so
        // every key here is visible to all three steps.
        param.put("msgType", messageType);

        // try to update the record
        try {
            // Errors are logged and swallowed so the exception insert and the email below still
            // run.
            _dao.update("saveMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType), param);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Unable to save message failure:  " + e);
            }
        }

        // Runs even when the update above failed. Its own failure is logged only at debug level,
        // together with the original error code and message.
        try {
            // to save the entry.
            _dao.update("saveMessageExceptionFor" + MESSAGE_TYPE_LABEL.get(messageType), param);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to save the message failure.");
                log.debug("******* START Original Message Failure Exception *********");
                log.debug("Error Code: " + errorCode + ". Error Message:  " + errorMessage);
                log.debug("******* END Original Message Failure Exception *********");
                log.debug("Reason for not saving message failure:  " + e.getMessage());
            }
        }

        // Email failures are caught here, so saveMessageFailure does not throw from any of its
        // three steps.
        try {
            sendEmailNotification(param);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Email could not be sent.");
            }

            e.printStackTrace();
        }
    }

    protected void sendEmailNotification(Map<String, Object> param) throws ServiceException {
        // Reads the configured date-time format on each call, so a change to the property takes
        // effect with the next email.
        DataTransferMap<String, String> dtm = getConfigurationService().getSystemPropertyValuesByName(Arrays.asList(_systemProperties));
        // Copies param so that adding the timestamp does not alter the caller's map.
        Map<String, Object> templateModel = new HashMap<String, Object>(param);
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(dtm.get("webapp.date.time.format"));
        // The timestamp is always rendered in GMT, whatever the server's zone.
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        templateModel.put("timestamp", dateTimeFormatter.format(new Date()));
        // The subject is the msgType value followed by a space and Message Send Failure.
        String subject = new StringBuilder().append(param.get("msgType")).append(" ").append("Message Send Failure").toString();
        _emailController.sendEmail(subject, EMAIL_TEMPLATE, templateModel);
    }
    
    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#ignoreMessageFailure(
     *      MessageRecoveryService.MessageType, java.lang.Long)
     */
    public void ignoreMessageFailure(MessageType messageType, Long messageID) throws ServiceException, OptimisticLockException {
        if (messageID == null) {
            return;
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageID", messageID);
            params.put("username", _authorizationManager.getUsername());

            // Follows the same zero-row rule as retryMessage: NoRecordsUpdatedException is mapped
            // to OptimisticLockException using the retry msg2 keys.
            _dao.update("ignoreMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType), params);

        } catch (NoRecordsUpdatedException dae) {
            String msgStr = "";
            if (messageType == MessageType.FULFILLMENT) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg2.txt";
            } if (messageType == MessageType.ECMI) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
            }

            throw new OptimisticLockException(new ResourceEntry(msgStr));
        }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#ignoreMessageFailure(
     *      MessageRecoveryService.MessageType, java.util.List)
     */
    @Override
    public Integer ignoreMessageFailure(MessageType messageType, List<Long> messageIDList) 
    throws ServiceException, OptimisticLockException
    {
        // An empty list returns 0 without a database call.
        if(ListUtil.isEmpty(messageIDList)) {
            return 0;
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageIDList", messageIDList);
            params.put("username", _authorizationManager.getUsername());

            // Returns the number of rows the statement updated. The whole ID list goes in as one
            // parameter, so all IDs are handled in a single call.
            return _dao.updateMultiple("ignoreMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType), params);

        } catch (NoRecordsUpdatedException dae) {
            String msgStr = "";
            if (messageType == MessageType.FULFILLMENT) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg2.txt";
            } if (messageType == MessageType.ECMI) {
                msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
            }

            throw new OptimisticLockException(new ResourceEntry(msgStr));
        }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#getMessageFailuresCount(MessageRecoveryService.MessageType)
     */
    @Override
    public Integer getMessageFailuresCount(MessageType messageType) throws ServiceException, OptimisticLockException {
        // The cast assumes the count statement yields an Integer.
        return (Integer) _dao.retrieve("getMessageFailureCountFor" + MESSAGE_TYPE_LABEL.get(messageType), null);
    }
    
    public void setEmailFrequencyController(EmailFrequencyController emailController) {
        _emailController = emailController;
    }
}
