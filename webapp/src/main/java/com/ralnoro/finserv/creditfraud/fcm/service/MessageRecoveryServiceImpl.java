/*
 * Records, lists, counts, retries and ignores failed outbound messages of the ECMI and FULFILLMENT
 * types. Each DAO statement name is a fixed prefix plus the type's label, for example
 * "retryMessageFor" + "ECMI". saveMessageFailure writes a failure row and an exception row and
 * then sends an email, catching and logging any exception at each step so it never fails its
 * caller. Retry and ignore turn a NoRecordsUpdatedException into an OptimisticLockException. The
 * email controller must be injected through its setter; without it, the email step fails and that
 * failure is only logged.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.EmailFrequencyController;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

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
   * The email controller receives this as the template name when rendering the notification body.
   */
  private static final String EMAIL_TEMPLATE = "com/ralnoro/finserv/creditfraud/fcm/message-failure";

  /**
   * The labels become statement-name suffixes, so every MessageType needs an entry or the name
   * ends in "null".
   */
  private final static Map<MessageType, String> MESSAGE_TYPE_LABEL = new HashMap<MessageType, String>();
  static {
    MESSAGE_TYPE_LABEL.put(MessageType.ECMI, "ECMI");
    MESSAGE_TYPE_LABEL.put(MessageType.FULFILLMENT, "FULFILLMENT");
  };
  
  /**
   * sendEmailNotification looks these property names up to get the timestamp format.
   */
  protected String[] _systemProperties = {
    "webapp.date.time.format"
  };
  
  private static final Log log = LogFactory.getLog(MessageRecoveryServiceImpl.class);
  
  private EmailFrequencyController _emailController; 
  
  @Override
  @SuppressWarnings("unchecked")
  public List<DataTransferMap<String, Object>> getMessageFailures(MessageType messageType) throws ServiceException {
    // For FULFILLMENT, the query run is "getMessageFailuresForFULFILLMENT".
    return _dao.getAll(("getMessageFailuresFor" + MESSAGE_TYPE_LABEL.get(messageType)), null, ITypeLiteral.DTMSO.refClass());
  }
  
  @Override
  public void retryMessage(MessageType messageType, Long messageFailureID) throws ServiceException, OptimisticLockException {
    // A null id does nothing and returns without an error.
    if (messageFailureID == null) {
      return;
    }
    //Get the stored message
    String message = _dao.get(("getMessagesWithFailureFor" + MESSAGE_TYPE_LABEL.get(messageType)), messageFailureID, String.class);
    String username = _authorizationManager.getUsername();
    // If no stored message is found, the retry fails; only ECMI supplies a resource key, so
    // FULFILLMENT gets an empty key.
    if (message == null) {
      if (log.isDebugEnabled())
        log.debug("No message exists");
      String msgStr="";
      if(messageType==MessageType.ECMI){
        msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg1.txt";
      }      
      throw new ServiceException(new ResourceEntry(msgStr));
    }
    try {
      Map<String,Object> params = new HashMap<String,Object>();
      params.put("messageID", messageFailureID);
      params.put("username", username);
      params.put("message", message);
      // The stored message text is sent back with the retry, together with a sendMessage flag set
      // to TRUE.
      params.put("sendMessage", Boolean.TRUE);
      _dao.update(("retryMessageFor" + MESSAGE_TYPE_LABEL.get(messageType)), params);
    } catch (NoRecordsUpdatedException dae) {
      String msgStr="";
      if(messageType==MessageType.ECMI){
        msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
      }      
      throw new OptimisticLockException(new ResourceEntry(msgStr));
    }
    
  }
  
  @Override
  public void saveMessageFailure(MessageType messageType, Long messageID, Long alert_id, String errorCode, String errorMsg) throws ServiceException {
    // Delegates with a null event id.
    saveMessageFailure(messageType, messageID, alert_id, null, errorCode, errorMsg);
  }
  
  @Override
  public void saveMessageFailure(MessageType messageType, Long messageID, Long alert_id, String event_id, String errorCode, String errorMsg) throws ServiceException {
    if (MessageRecoveryServiceImpl.log.isWarnEnabled()) {
      MessageRecoveryServiceImpl.log.warn(messageType + " failed for message ID " + messageID + " on alert " + alert_id);
    }
    Map<String,Object> param = new HashMap<String,Object>();
    // Codes are cut to 20 characters and messages to 255; for example, a 300-character message
    // keeps its first 255.
    param.put("errorCode", StringUtils.left(errorCode, 20));
    param.put("errorMessage", StringUtils.left(errorMsg, 255));
    param.put("username", _authorizationManager.getUsername());
    param.put("messageID", messageID);
    param.put("event", event_id);
    param.put("alertID", alert_id);
    // The enum itself is stored here, and the email subject later prints it as ECMI or
    // FULFILLMENT.
    param.put("msgType", messageType);

    // Each step has its own try, so a failed failure insert still lets the exception row and the
    // email go ahead.
    try {
      _dao.update(("saveMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType)), param);
    } catch (Exception e) {
      if (MessageRecoveryServiceImpl.log.isErrorEnabled()) {
        MessageRecoveryServiceImpl.log.error("Unable to save message failure:  " + e);
      }
    }
    
    //if exception saving message failure, we don't want to bubble that up
    try {
      // Runs even when the previous insert threw, using the same parameter map.
      _dao.update(("saveMessageExceptionFor" + MESSAGE_TYPE_LABEL.get(messageType)), param);
    } catch (Exception e) {
      if (MessageRecoveryServiceImpl.log.isDebugEnabled()) {
        MessageRecoveryServiceImpl.log.debug("Unable to save the message failure.");
        MessageRecoveryServiceImpl.log.debug("******* START Original Message Failure Exception *********");
        MessageRecoveryServiceImpl.log.debug("Error Code: " + errorCode + ". Error Message:  " + errorMsg);
        MessageRecoveryServiceImpl.log.debug("******* END Original Message Failure Exception *********");
        MessageRecoveryServiceImpl.log.debug("Reason for not saving message failure:  " + e.getMessage());
      }
    }
    
    try {
      sendEmailNotification(param);
    } catch (Exception e) {
      if (MessageRecoveryServiceImpl.log.isDebugEnabled()) {
        MessageRecoveryServiceImpl.log.debug("Email could not be sent.");
      }
      // The stack trace is printed whatever the log level is.
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the email model from the failure parameters plus a GMT timestamp in the configured
   * format, with a subject such as "ECMI Message Send Failure".
   */
  protected void sendEmailNotification(Map<String,Object> param) throws ServiceException {
    @SuppressWarnings("unchecked")
    DataTransferMap<String,String> dtm = getConfigurationService().getSystemPropertyValuesByName(Arrays.asList(_systemProperties));
    // The model is a copy, so adding the timestamp leaves the caller's map unchanged.
    Map<String,Object> templateModel = new HashMap<String,Object>(param);
    SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(dtm.get("webapp.date.time.format"));
    dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    templateModel.put("timestamp", dateTimeFormatter.format(new Date()));
    String subject = new StringBuilder().append(param.get("msgType")).append(" ").append("Message Send Failure").toString();
    _emailController.sendEmail(subject, EMAIL_TEMPLATE, templateModel);
  }
  
  /**
   * This single-id variant is not part of MessageRecoveryService; a null id does nothing.
   */
  public void ignoreMessageFailure(MessageType messageType, Long messageID) throws ServiceException, OptimisticLockException {
    if(messageID == null) {
      return;
    }
    try {
      Map<String,Object> params = new HashMap<String,Object>();
      params.put("messageID", messageID);
      params.put("username", _authorizationManager.getUsername());
      _dao.update(("ignoreMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType)), params);
    } catch (NoRecordsUpdatedException dae) {
      String msgStr="";
      if(messageType==MessageType.ECMI){
        msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
      }      
      throw new OptimisticLockException(new ResourceEntry(msgStr));
    }
  }
  
  @Override
  public Integer ignoreMessageFailure(MessageType messageType, List<Long> messageIDList) throws ServiceException, OptimisticLockException {
    // An empty list returns 0 without calling the database.
    if(ListUtil.isEmpty(messageIDList)) {
      return 0;
    }
    try {
      Map<String,Object> params = new HashMap<String,Object>();
      params.put("messageIDList", messageIDList);
      params.put("username", _authorizationManager.getUsername());
      // Uses the same statement name as the single-id variant but passes the whole id list, and
      // returns the row count from updateMultiple.
      return _dao.updateMultiple(("ignoreMessageFailureFor" + MESSAGE_TYPE_LABEL.get(messageType)), params);
    } catch (NoRecordsUpdatedException dae) {
      String msgStr="";
      if(messageType==MessageType.ECMI){
        msgStr = "fcm.exp.MessageRecoveryServiceImpl.retryECM.msg2.txt";
      }      
      throw new OptimisticLockException(new ResourceEntry(msgStr));
    }
  }

 @Override
  public Integer getMessageFailuresCount(MessageType messageType) throws ServiceException, OptimisticLockException{
    // Returns the Integer from the per-type count query; there are no parameters.
    return _dao.get(("getMessageFailureCountFor" + MESSAGE_TYPE_LABEL.get(messageType)), null, Integer.class);
  }
  
  public void setEmailFrequencyController(EmailFrequencyController emailController) {
    // Needed before any failure email can be sent.
    this._emailController = emailController;
  }
  
}
