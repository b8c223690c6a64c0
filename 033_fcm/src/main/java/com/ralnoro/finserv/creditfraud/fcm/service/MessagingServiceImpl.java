package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P><H4>Description</H4>
 * <DL>
 *   <DT><B>Intent</B>:
 *   <DD>To manage messages (i.e. memos and call scripts).
 * </DL>
 * </P>
 * <P><DL>
 *   <DT><B>Processes</B>
 *   <DD>None.
 * </DL></P>
 * <P><DL>
 *   <DT><B>Relationships</B>
 *   <DD>This class implements the MessagingService interface.
 * </DL></P>
 * <P><DL>
 *   <DT><B>Additional Documentation</B>
 *   <DD>None.
 * </DL></P>
 * <P>
 *   <DL>
 *   <DT><B>Known Issues</B>
 *   <DD>None.
 *   </DL>
 * </P>
 */

public class MessagingServiceImpl extends BaseService implements MessagingService {

  /***********************************************************************************************
   *
   * PRIVATE INSTANCE DATA
   *
   **********************************************************************************************/
  private Log log = LogFactory.getLog( getClass() );
  /**
   * Every message created here is stored with this locale's string form, "en_US". None of the
   * create methods takes a locale argument.
   */
  private static final java.util.Locale DEFALUT_LOCALE = Locale.US;


  /////////////////////////////////////////////////////////////////////////////////////////////
  //
  //
  //
  //            BEGIN:  MessagingService interface implementation
  //
  //
  //
  /////////////////////////////////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Message createMemo(Long businessUnit) throws ServiceException {
    // Each create method builds a new Message, stamps a default name, type code and business unit,
    // and hands it to createMessage for the insert.
    Message memo = new Message();
    // The UTC millisecond timestamp keeps default names apart between calls, e.g. "New Memo
    // (1700000000000)". Names are distinct only across different milliseconds, and createMessage
    // does no name check of its own.
    memo.setName("New Memo (" + DateUtil.currentTimeInMillisUTC() +")");
    // getMemos lists by this same type code, so the two must stay in step or new memos will not
    // appear in that list.
    memo.setTypeCode("TPM");
    memo.setBusinessUnit(businessUnit);
    return createMessage(memo);
  }

  /** {@inheritDoc} */
  public Message createSMS(Long businessUnit) throws ServiceException {
    Message sms = new Message();
    sms.setName("New SMS (" + DateUtil.currentTimeInMillisUTC() +")");
    // getSmss lists by this same type code, so the two must stay in step.
    sms.setTypeCode("SMS");
    sms.setBusinessUnit(businessUnit);
    return createMessage(sms);
  }

  /** {@inheritDoc} */
  public Message createEmail(Long businessUnit) throws ServiceException {
    Message email = new Message();
    email.setName("New Email (" + DateUtil.currentTimeInMillisUTC() +")");
    // getEmails lists by this same type code, so the two must stay in step.
    email.setTypeCode("EML");
    email.setBusinessUnit(businessUnit);
    return createMessage(email);
  }

  /** {@inheritDoc} */
  public Message createLetter(Long businessUnit) throws ServiceException {
    Message ltr = new Message();
    ltr.setName("New Letter (" + DateUtil.currentTimeInMillisUTC() +")");
    // getLetters lists by this same type code, so the two must stay in step.
    ltr.setTypeCode("LTR");
    ltr.setBusinessUnit(businessUnit);
    return createMessage(ltr);
  }

  /** {@inheritDoc} */
  public Message createCallScript(Long businessUnit) throws ServiceException {
    Message callScript = new Message();
    callScript.setName("New Call Script (" + DateUtil.currentTimeInMillisUTC() +")");
    // getCallScripts lists by this same type code, so the two must stay in step.
    callScript.setTypeCode("CLS");
    callScript.setBusinessUnit(businessUnit);
    return createMessage(callScript);
  }


  /**
   * This method is used to insert a message into the database.   Note that a message
   * can be any type of message, including a memo, a call script, an email, an sms, etc.
   * @param message   the message that is to be inserted into the database.
   * @return the new message with the id of the inserted message as the primary key.
   * @throws ServiceException If something goes wrong when adding the message to the database.
   */
  private Message createMessage(Message message) throws ServiceException {
    // The stored row records the current user as last updater, so this must be set before the
    // insert.
    message.setLastUpdateUser(_authorizationManager.getUsername());
    message.setLocale(MessagingServiceImpl.DEFALUT_LOCALE.toString());
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userid", _authorizationManager.getUserID());
    // Missing text is stored as an empty string, so a newly created message never carries null
    // text.
    if(message.getText()==null){
      message.setText("");
    }

    // The mapped statement reads the message under "m" and the user under "userid". These keys
    // must match the statement named "createMessage".
    params.put("m", message);
    Key key = _dao.create("createMessage", params);
    // The object passed in is itself updated with the generated key and returned, so the caller's
    // reference carries the new id.
    message.setId(key.longValue());
    log.debug("Newly inserted template key: " + key);
    return message;
  }


  /** {@inheritDoc} */
  public void deleteSMS(Message sms) throws ServiceException, OptimisticLockException {
    // All five delete methods share one path. The message type is not checked, so any message
    // passed in is deleted.
    deleteMessage(sms);
  }

  /** {@inheritDoc} */
  public void deleteEmail(Message email) throws ServiceException, OptimisticLockException {
    deleteMessage(email);
  }

  /** {@inheritDoc} */
  public void deleteLetter(Message ltr) throws ServiceException, OptimisticLockException {
    deleteMessage(ltr);
  }

  /** {@inheritDoc} */
  public void deleteMemo(Message memo) throws ServiceException, OptimisticLockException {
    deleteMessage(memo);
  }

  /** {@inheritDoc} */
  public void deleteCallScript(Message callScript) throws ServiceException, OptimisticLockException {
    deleteMessage(callScript);
  }

  /**
   * This method is used to delete a message from the database.   Note that a message
   * can be any type of message, including a memo, a call script, an email, an sms, etc.
   * @param message  the message that is to be removed from the database.
   * @throws ServiceException If something goes wrong when deleting the message from the database.
   * @throws OptimisticLockException If no message record was deleted.
   */
  private void deleteMessage(Message message) throws ServiceException, OptimisticLockException {
    // Strategy references to this message are removed before the message itself.
    this.deleteAllStrategiesForMessage(message);

    // If the delete touches no rows, the NoRecordsUpdatedException is reported as an
    // OptimisticLockException, not as a ServiceException.
    try {
      message.setLastUpdateUser(_authorizationManager.getUsername());
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("m", message);
      params.put("userid", _authorizationManager.getUserID());
      _dao.delete("deleteMessage", params);
      log.debug("Message Deleted.");
    } catch( NoRecordsUpdatedException dar ){
      throw new OptimisticLockException(
          new ResourceEntry("fcm.templates.service.deleteMessage.notDeleted.txt") );
    }
  }


  /**
   * This method is used to delete all strategy references to a message.
   * @param message the message that is to be deleted.
   * @return the number of deleted references.
   */
  private int deleteAllStrategiesForMessage(Message message){
    // Deletes every strategy reference for this message id. deleteMessage ignores the returned
    // count.
    return
        _dao.deleteMultiple("deleteAllStrategiesForMessage",
            new Long(message.getId()));
  }


  /** {@inheritDoc} */
  public Message getCallScript(String callScriptName) throws ServiceException {
    // Only a name and a null business unit are passed, with no type, so nothing here limits the
    // result to call scripts.
    Message message = getMessage(callScriptName, null);
    return message;
  }

  /** {@inheritDoc} */
  public Message getMemo(String memoName) throws ServiceException {
    Message message = getMessage(memoName, null);
    return message;
  }

  /** {@inheritDoc} */
  public Message getCallScript(Long callScriptId) throws ServiceException {
    // Only an id and a null business unit are passed, with no type, so nothing here limits the
    // result to call scripts.
    Message message = getMessage(callScriptId, null);
    return message;
  }

  /** {@inheritDoc} */
  public Message getMemo(Long memoID) throws ServiceException {
    Message message = getMessage(memoID, null);
    return message;
  }

  /** {@inheritDoc} */
  public Message getEmail(Long emailId) throws ServiceException {
    Message message = getMessage(emailId, null);
    return message;
  }

  /** {@inheritDoc} */
  public Message getSms(Long smsID) throws ServiceException {
    Message message = getMessage(smsID, null);
    return message;
  }

  /** {@inheritDoc} */
  public Message getLetter(Long letterId) throws ServiceException {
    Message message = getMessage(letterId, null);
    return message;
  }


  /**
   * This method is used to obtain a message from the database.   Note that a message
   * can be any type of message, including a memo, a call script, an email, an sms, etc.
   * @param  messageID  the id of the message that is to be retrieved from the database.
   * @param  bu  the business unit that the template must belong to.
   * @return the message matching the messageID value passed in.
   * @throws ServiceException If something goes wrong when retrieving the message from the database.
   */
  private Message getMessage(Long messageID, Long bu) throws ServiceException {
    // The bu argument is sent under "businessUnits". Every caller in this class passes null.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("messageID", messageID);
    params.put("businessUnits", bu);
    params.put("userid", _authorizationManager.getUserID());
    Message message =
      (Message) _dao.retrieve("getMessage", params);
    return message;
  }

  /**
   * This method is used to obtain a message from the database.   Note that a message
   * can be any type of message, including a memo, a call script, an email, an sms, etc.
   * @param  name  the message name
   * @param  bu  the business unit that the template must belong to.
   * @return the message matching the name value passed in.
   * @throws ServiceException If something goes wrong when retrieving the message from the database.
   */
  private Message getMessage(String name, Long bu) throws ServiceException {
    // Same parameter layout as the id lookup. saveMessage also uses this lookup for its
    // duplicate-name check.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", name);
    params.put("businessUnits", bu);
    params.put("userid", _authorizationManager.getUserID());
    Message message =
      (Message) _dao.retrieve("getMessageByName", params);
    return message;
  }

  /** {@inheritDoc} */
  public List getCallScripts(Long bu) throws ServiceException {
    // The type code here must match the one set in the matching create method, or created messages
    // will not be listed.
    return getMessages("CLS", bu);
  }

  /** {@inheritDoc} */
  public List getMemos(Long bu) throws ServiceException {
    return getMessages("TPM", bu);
  }

  /** {@inheritDoc} */
  public List getEmails(Long bu) throws ServiceException {
    return getMessages("EML", bu);
  }

  /** {@inheritDoc} */
  public List getLetters(Long bu) throws ServiceException {
    return getMessages("LTR", bu);
  }

  /** {@inheritDoc} */
  public List getSmss(Long bu) throws ServiceException {
    return getMessages("SMS", bu);
  }

  /** {@inheritDoc} */
  public List getEmails() throws ServiceException {
    // The no-argument forms pass a null business unit, the same as calling the Long forms with
    // null.
    return getMessages("EML", null);
  }

  /** {@inheritDoc} */
  public List getLetters() throws ServiceException {
    return getMessages("LTR", null);
  }

  /** {@inheritDoc} */
  public List getSmss() throws ServiceException {
    return getMessages("SMS", null);
  }



  /**
   * This method is used to retrieve a list of messages from the database depending upon
   * the messageType and the bu values that are passed into the method.
   * Note that a message may have one of the following message types:
   * memo, call script, email, sms, or letter.
   * @param messageType  the type of messages to retrieve from the database
   *                       (ie.... TPM, CLS, EML, LTR, etc).
   * @param bu  the business unit that the messages must belong to.
   * @return   the list of messages that meet the messageType and bu criteria.
   * @throws   ServiceException If something goes wrong when retrieving the list of messages.
   */
  private List getMessages(String messageType, Long bu) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("messageType", messageType);
    params.put("bu", bu);
    params.put("userid", _authorizationManager.getUserID());
    List messages = _dao.retrieveList("getMessages", params);
    return messages;
  }


  /** {@inheritDoc} */
  public void saveMemo(Message memo) throws ServiceException, OptimisticLockException {
    // All save methods share saveMessage, so one set of name rules applies to every message type.
    saveMessage(memo);
  }

  /** {@inheritDoc} */
  public void saveCallScript(Message callScript) throws ServiceException, OptimisticLockException {
    saveMessage(callScript);
  }

  /** {@inheritDoc} */
  public void saveSMS(Message sms, String type) throws ServiceException, OptimisticLockException {
    saveMessage(sms);
  }

  /**
   * This method is used to save a message in the database.  A message can be any type
   * of message including a memo, a call script, an email, an sms, or a letter.
   * @param message  the message to save to the database.
   * @throws OptimisticLockException If no message record was updated.
   * @throws ServiceException If the name is missing or already used by another message.
   */
  private void saveMessage(Message message) throws ServiceException, OptimisticLockException {
    // Both name checks run before any write, so a rejected name leaves the database untouched.
    if( StringUtil.isEmpty(message.getName()) ){
      throw new ServiceException(
          new ResourceEntry("fcm.templates.service.saveMessage.nameMissing.txt") );
    }
    // The lookup carries no type, so a memo cannot take a name already held by an email or by any
    // other message.
    if( messageNameExists(message.getName(), message.getId()) ){
      throw new ServiceException(
          new ResourceEntry("fcm.templates.service.saveMessage.nameExists.txt") );
    }

    // Set after validation so that rejected saves never touch the message object.
    message.setLastUpdateUser(_authorizationManager.getUsername());

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("m", message);
    params.put("userid", _authorizationManager.getUserID());

    // An update that touches no rows is reported as an OptimisticLockException, not as a
    // ServiceException.
    try{
      _dao.update("updateMessage", params);
    } catch( NoRecordsUpdatedException dar ){
      throw new OptimisticLockException(
          new ResourceEntry("fcm.templates.service.saveMessage.notsaved.txt") );
    }

    log.debug("Message updated.");

  }

  /**
   * This method tests that whether a message name already exists in the database or not.
   * Note that this test includes all types of messages including
   * memo, call script, email, sms, letter, etc.
   * @param name   the name of the message to look for.
   * @param id    the id of the message whose name is being tested.
   * @return   true if a message already exists in the database with the same name
   * and a different id, false otherwise.
   * @throws ServiceException If something goes wrong when checking to see if the message name exists.
   */
  private boolean messageNameExists(String name, long id) throws ServiceException {
    // An empty name is never reported as taken. saveMessage rejects an empty name before this
    // check is reached.
    if( StringUtil.isEmpty(name) ){
      return false;
    }
    Message template = getMessage(name, null);
    // A match with the same id is the message itself, so re-saving without renaming passes. Saving
    // id 7 under a name held by id 7 gives false; under a name held by id 9 it gives true.
    if( template!=null && template.getId()!=id ){
      return true;
    } else {
      return false;
    }
  }

  /** {@inheritDoc} */
  public List<Map<String, String>> getCallScriptVariables() throws ServiceException {
    // Unlike the other queries in this class, no parameters are passed, not even the user id.
    return _dao.retrieveList("getCallScriptVariables", null);
  }


  /////////////////////////////////////////////////////////////////////////////////////////////
  //
  //
  //
  //            END:  MessagingService interface implementation
  //
  //
  //
  /////////////////////////////////////////////////////////////////////////////////////////////



}
