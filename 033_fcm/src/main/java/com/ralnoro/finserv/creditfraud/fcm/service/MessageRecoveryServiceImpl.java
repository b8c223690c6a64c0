/*
 * Records failures of outbound messages, lets a user retry or ignore them, and reports failure
 * lists and counts per message type. Each operation builds its DAO statement name by appending the
 * type's label from MESSAGE_TYPE_LABEL to a fixed prefix. Because of string concatenation, a type
 * missing from that map gives a name ending in "null". Saving a failure runs three independent
 * steps (failure row, exception log row, email), each caught so a failure in one does not stop the
 * next. Retry and ignore turn NoRecordsUpdatedException into OptimisticLockException with a
 * type-specific resource key.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.EmailFrequencyController;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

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

public class MessageRecoveryServiceImpl extends BaseService implements MessageRecoveryService {

	/**
	 * Template name handed to the email controller when a failure notification is sent.
	 */
	private static final String EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/fcm/message-failure";

	// Label used to build the DAO statement names for each message type
	private static final Map<MessageType, String> MESSAGE_TYPE_LABEL = new HashMap<MessageType, String>();

	static {
		// Only these two types have labels, so only they map to real statement names.
		MESSAGE_TYPE_LABEL.put(MessageType.FULFILLMENT, "FULFILLMENT");
		MESSAGE_TYPE_LABEL.put(MessageType.ECMI, "ECMI");
	}

	/**
	 * Property names looked up in sendEmailNotification; the value of this one is used as a
	 * SimpleDateFormat pattern for the email timestamp.
	 */
	protected String[] _systemProperties = { "webapp.date.time.format" };

	private static final Log log = LogFactory.getLog(MessageRecoveryServiceImpl.class);

	/**
	 * Injected through setEmailFrequencyController. If it is never set, the exception raised while
	 * sending is caught in saveMessageFailure and only printed.
	 */
	private EmailFrequencyController _emailController;

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public List<DataTransferMap<String, Object>> getMessageFailures(MessageType messageType) throws ServiceException {
		// For FULFILLMENT this runs "getMessageFailuresForFULFILLMENT" with no parameter.
		return (List<DataTransferMap<String, Object>>) _dao.retrieveList("getMessageFailuresFor" + MESSAGE_TYPE_LABEL.get(messageType), null);
	}

	public void retryMessage(MessageType messageType, Long messageID) throws ServiceException, OptimisticLockException {
		// Don't let them pass null in
		if (messageID == null) {
			// A null ID is ignored silently: no lookup, no update and no exception.
			return;
		}

		// Loads the stored message text for the ID; a null result means there is nothing to
		// resend.
		String message = (String) _dao.retrieve("getMessagesWithFailureFor" + MESSAGE_TYPE_LABEL.get(messageType),
		        messageID);
		String username = _authorizationManager.getUsername();

		// We need to make sure there is a message to send!
		// If there isn't, throw an exception
		if (message == null) {
			if (log.isDebugEnabled()) {
				log.debug("No message exists");
			}

			String msgStr = "";
			if (messageType == MessageType.FULFILLMENT) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg1.txt";
			}
			if (messageType == MessageType.ECMI) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg1.txt";
			}

			// The msg1 keys report that no message was found to retry.
			throw new ServiceException(new ResourceEntry(msgStr));
		}

		// Set up the params
		try {
			// The retry update gets the text read above along with the ID, user name and the
			// sendMessage flag, all in one parameter map.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("messageID", messageID);
			params.put("username", username);
			params.put("message", message);
			params.put("sendMessage", Boolean.TRUE);

			_dao.update("retryMessageFor" + MESSAGE_TYPE_LABEL.get(messageType), params);
		} catch (NoRecordsUpdatedException dae) {
			String msgStr = "";
			if (messageType == MessageType.FULFILLMENT) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg2.txt";
			}
			if (messageType == MessageType.ECMI) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
			}

			// Zero rows updated is reported to the caller as an optimistic lock conflict using the
			// msg2 key.
			throw new OptimisticLockException(new ResourceEntry(msgStr));
		}
	}

	/**
	 * Used to link a messageID to a message failure.
	 * 
	 * @param messageID
	 * @param errorCode
	 * @param errorMessage
	 * @throws ServiceException
	 */
	public void saveMessageFailure(MessageRecoveryService.MessageType messageType, Long messageID, Long alertID,
	        String errorCode, String errorMessage) throws ServiceException {
		// Delegates with a null event, so both overloads share one save path.
		this.saveMessageFailure(messageType, messageID, alertID, null, errorCode, errorMessage);
	}

	public void saveMessageFailure(MessageRecoveryService.MessageType messageType, Long messageID, Long alertID,
	        String event, String errorCode, String errorMessage) throws ServiceException {

		if (log.isWarnEnabled()) {
			log.warn(messageType + " failed for message ID " + messageID + " on alert " + alertID);
		}

		Map<String, Object> param = new HashMap<String, Object>();
		// Truncates to 20 and 255 characters; for example, a 30-character code keeps its first 20.
		param.put("errorCode", StringUtils.left(errorCode, 20));
		param.put("errorMessage", StringUtils.left(errorMessage, 255));
		param.put("username", _authorizationManager.getUsername());
		param.put("messageID", messageID);
		param.put("event", event);
		param.put("alertID", alertID);
		// The enum itself is stored; its string form later starts the email subject.
		param.put("msgType", messageType);

		// Errors here are only logged, so the exception-log step and the email still run.
		try {
			_dao.update("saveMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType), param);
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Unable to save message failure:  " + e);
			}
		}

		// Always record the message failure in the exception log, if possible
		try {
			// Reuses the same parameter map as the failure row above.
			_dao.update("saveMessageExceptionFor" + MESSAGE_TYPE_LABEL.get(messageType), param);
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Unable to save the message failure.");
				// Log the original message failure, not the exception that kept it from being saved
				log.debug("******* START Original Message Failure Exception *********");
				log.debug("Error Code: " + errorCode + ". Error Message:  " + errorMessage);
				log.debug("******* END Original Message Failure Exception *********");
				log.debug("Reason for not saving message failure:  " + e.getMessage());
			}
		}

		// Send the email notification last; failures here are only logged
		try {
			// The same map becomes the email model. Errors are printed, never rethrown, so callers
			// never see a failure from this step.
			this.sendEmailNotification(param);
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Email could not be sent.");
			}
			e.printStackTrace();
		}
	}

	/**
	 * Sends an email notification when a message fails.
	 *
	 * @param param
	 */
	protected void sendEmailNotification(Map<String, Object> param) throws ServiceException {

		// Get system property value for date format
		DataTransferMap<String, String> dtm = getConfigurationService()
				.getSystemPropertyValuesByName(Arrays.asList(_systemProperties));

		// Copies param so adding the timestamp leaves the caller's map unchanged.
		Map<String, Object> templateModel = new HashMap<String, Object>(param);
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(dtm.get("webapp.date.time.format"));
		// Timestamps are rendered in GMT, whatever the server's default zone is.
		dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		templateModel.put("timestamp", dateTimeFormatter.format(new Date()));

		// Builds a subject such as the type followed by " Message Send Failure".
		String subject = param.get("msgType") + " " + "Message Send Failure";

		_emailController.sendEmail(subject, EMAIL_TEMPLATE, templateModel);
	}

	public void ignoreMessageFailure(MessageType messageType, Long messageID) throws ServiceException,
	        OptimisticLockException {

		// Don't let them pass null in
		if (messageID == null) {
			// A null ID returns without any update, just as in retryMessage.
			return;
		}

		try {
			// Set up the params
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("messageID", messageID);
			params.put("username", _authorizationManager.getUsername());

			_dao.update("ignoreMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType), params);
		} catch (NoRecordsUpdatedException dae) {

			String msgStr = "";
			if (messageType == MessageType.FULFILLMENT) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg2.txt";
			}
			if (messageType == MessageType.ECMI) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
			}

			// Uses the same msg2 keys as retryMessage for an update that changed no rows.
			throw new OptimisticLockException(new ResourceEntry(msgStr));
		}
	}

	public Integer ignoreMessageFailure(MessageType messageType, List<Long> messageIDList) throws ServiceException,
	        OptimisticLockException {
		// Don't let them pass null or empty messageIDList in
		if (ListUtil.isEmpty(messageIDList)) {
			// When ListUtil.isEmpty reports the list empty, returns 0 without calling the DAO.
			return 0;
		}
		try {
			// Set up the params
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("messageIDList", messageIDList);
			params.put("username", _authorizationManager.getUsername());

			// Uses the same statement name as the single-ID overload, but passes the whole list;
			// returns the count from updateMultiple.
			return _dao.updateMultiple("ignoreMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType), params);
		} catch (NoRecordsUpdatedException dae) {
			String msgStr = "";
			if (messageType == MessageType.FULFILLMENT) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryFulfillment.msg2.txt";
			}
			if (messageType == MessageType.ECMI) {
				msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
			}

			throw new OptimisticLockException(new ResourceEntry(msgStr));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.MessageRecoveryService#getMessageFailuresCount(MessageType)
	 */
	public Integer getMessageFailuresCount(MessageType messageType) throws ServiceException, OptimisticLockException {
		// Passes a null parameter and casts the retrieved value to Integer.
		return (Integer) _dao.retrieve("getMessageFailureCountFor" + MESSAGE_TYPE_LABEL.get(messageType), null);
	}

	public void setEmailFrequencyController(EmailFrequencyController emailController) {
		// Must be called before any failure is saved for the email step to succeed.
		_emailController = emailController;
	}

}
