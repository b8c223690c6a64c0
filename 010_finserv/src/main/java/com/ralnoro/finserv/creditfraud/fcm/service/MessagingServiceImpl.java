/*
 * Creates, reads, lists, saves and deletes message templates of five kinds: memo, SMS, email,
 * letter and call script. All five share one Message type and differ only in the type code TPM,
 * SMS, EML, LTR or CLS. The public methods for each kind are thin wrappers that either set the
 * code or pass an ID or name to a shared private helper. Each helper packs a parameter map for a
 * named DAO statement, always including the current user ID under userid. Saves and deletes report
 * a zero-row change as OptimisticLockException, and saves first reject empty or duplicate names.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagingServiceImpl extends BaseService implements MessagingService {

    /**
     * The logger is bound to the runtime class, so a subclass logs under its own name.
     */
    private Log log = LogFactory.getLog(getClass());
    /**
     * Every created message gets this locale's string form, en_US.
     */
    private static final Locale DEFALUT_LOCALE = Locale.US;

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#createMemo(java.lang.Long)
     */
    @Override
    @SuppressWarnings("boxing")
    public Message createMemo(Long businessUnit) throws ServiceException {
        Message memo = new Message();
        // The default name carries the current UTC time in milliseconds, for example New Memo
        // (1700000000000), so memos created in different milliseconds get different names.
        memo.setName("New Memo (" + DateUtil.currentTimeInMillisUTC() + ")");
        // TPM is the code getMemos later filters on, so the two must match.
        memo.setTypeCode("TPM");
        memo.setBusinessUnit(businessUnit);
        return createMessage(memo);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#createSMS(java.lang.Long)
     */
    @Override
    @SuppressWarnings("boxing")
    public Message createSMS(Long businessUnit) throws ServiceException {
        Message sms = new Message();
        sms.setName("New SMS (" + DateUtil.currentTimeInMillisUTC() + ")");
        // The SMS code ties this record to the getSmss listings.
        sms.setTypeCode("SMS");
        sms.setBusinessUnit(businessUnit);
        return createMessage(sms);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#createEmail(java.lang.Long)
     */
    @Override
    @SuppressWarnings("boxing")
    public Message createEmail(Long businessUnit) throws ServiceException {
        Message email = new Message();
        email.setName("New Email (" + DateUtil.currentTimeInMillisUTC() + ")");
        // EML matches the code the getEmails listings filter on.
        email.setTypeCode("EML");
        email.setBusinessUnit(businessUnit);
        return createMessage(email);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#createLetter(java.lang.Long)
     */
    @Override
    @SuppressWarnings("boxing")
    public Message createLetter(Long businessUnit) throws ServiceException {
        Message ltr = new Message();
        ltr.setName("New Letter (" + DateUtil.currentTimeInMillisUTC() + ")");
        // LTR matches the code the getLetters listings filter on.
        ltr.setTypeCode("LTR");
        ltr.setBusinessUnit(businessUnit);
        return createMessage(ltr);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#createCallScript(java.lang.Long)
     */
    @Override
    @SuppressWarnings("boxing")
    public Message createCallScript(Long businessUnit) throws ServiceException {
        Message callScript = new Message();
        callScript.setName("New Call Script (" + DateUtil.currentTimeInMillisUTC() + ")");
        // CLS matches the code getCallScripts filters on.
        callScript.setTypeCode("CLS");
        callScript.setBusinessUnit(businessUnit);
        return createMessage(callScript);
    }

    private Message createMessage(Message message) throws ServiceException {
        // Stamps the creating user and the fixed locale before the insert, so callers never set
        // them.
        message.setLastUpdateUser(_authorizationManager.getUsername());
        message.setLocale(DEFALUT_LOCALE.toString());
        Map<String, Object> params = new HashMap<String, Object>();
        // The current user's ID goes alongside the message; every statement in this class receives
        // it.
        params.put("userid", _authorizationManager.getUserID());

        // A null text becomes an empty string before the insert.
        if (message.getText() == null) {
        	message.setText("");
        }
        params.put("m", message);

        // The message object itself goes to the insert, and the id logged next is read from that
        // same object.
        _dao.create("createMessage", params);
        log.debug("Newly inserted template key: " + message.getId());

        // Returns the same instance that was passed in.
        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#deleteSMS(com.ralnoro.finserv.creditfraud.fcm.domain.Message)
     */
    @Override
    public void deleteSMS(Message sms) throws ServiceException, OptimisticLockException {
        // All five delete methods call deleteMessage without a type check, so any Message is
        // removed the same way.
        deleteMessage(sms);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#deleteEmail(com.ralnoro.finserv.creditfraud.fcm.domain.Message)
     */
    @Override
    public void deleteEmail(Message email) throws ServiceException, OptimisticLockException {
        deleteMessage(email);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#deleteLetter(com.ralnoro.finserv.creditfraud.fcm.domain.Message)
     */
    @Override
    public void deleteLetter(Message ltr) throws ServiceException, OptimisticLockException {
        deleteMessage(ltr);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#deleteMemo(com.ralnoro.finserv.creditfraud.fcm.domain.Message)
     */
    @Override
    public void deleteMemo(Message memo) throws ServiceException, OptimisticLockException {
        deleteMessage(memo);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#deleteCallScript(com.ralnoro.finserv.creditfraud.fcm.domain.Message)
     */
    @Override
    public void deleteCallScript(Message callScript) throws ServiceException, OptimisticLockException {
        deleteMessage(callScript);
    }

    private void deleteMessage(Message message) throws ServiceException, OptimisticLockException {
        // Strategy links for the message are removed first and outside the try block, so they stay
        // deleted even if the message delete below then finds no row.
        deleteAllStrategiesForMessage(message);

        try {
            message.setLastUpdateUser(_authorizationManager.getUsername());
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("m", message);
            params.put("userid", _authorizationManager.getUserID());
            // The lastUpdateUser set just above travels with the message into the delete
            // statement.
            _dao.delete("deleteMessage", params);
            log.debug("Message Deleted.");
        } catch (NoRecordsUpdatedException dar) {
            throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.deleteMessage.notDeleted.txt"));
        }
    }

    private int deleteAllStrategiesForMessage(Message message) {
        // Boxes the id for the statement. The count of removed links is returned, but
        // deleteMessage ignores it.
        return _dao.deleteMultiple("deleteAllStrategiesForMessage", new Long(message.getId()));
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getCallScript(java.lang.String)
     */
    @Override
    public Message getCallScript(String callScriptName) throws ServiceException {
        // Name lookups, like every getter here, pass a null business unit.
        Message message = getMessage(callScriptName, null);
        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getMemo(java.lang.String)
     */
    @Override
    public Message getMemo(String memoName) throws ServiceException {
        Message message = getMessage(memoName, null);
        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getCallScript(java.lang.Long)
     */
    @Override
    public Message getCallScript(Long callScriptId) throws ServiceException {
        Message message = getMessage(callScriptId, null);
        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getMemo(java.lang.Long)
     */
    @Override
    public Message getMemo(Long memoID) throws ServiceException {
        Message message = getMessage(memoID, null);
        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getEmail(java.lang.Long)
     */
    @Override
    public Message getEmail(Long emailId) throws ServiceException {
        Message message = getMessage(emailId, null);
        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getSms(java.lang.Long)
     */
    @Override
    public Message getSms(Long smsID) throws ServiceException {
        Message message = getMessage(smsID, null);
        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getLetter(java.lang.Long)
     */
    @Override
    public Message getLetter(Long letterId) throws ServiceException {
        Message message = getMessage(letterId, null);
        return message;
    }

    private Message getMessage(Long messageID, Long bu) throws ServiceException {
        Message message;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("messageID", messageID);
        params.put("businessUnits", bu);
        params.put("userid", _authorizationManager.getUserID());

        message = (Message) _dao.retrieve("getMessage", params);

        return message;
    }

    /**
     * The name-based counterpart of the ID lookup, using getMessageByName; messageNameExists also
     * relies on it.
     */
    private Message getMessage(String name, Long bu) throws ServiceException {
        Message message;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("businessUnits", bu);
        params.put("userid", _authorizationManager.getUserID());

        message = (Message) _dao.retrieve("getMessageByName", params);

        return message;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getCallScripts(java.lang.Long)
     */
    @Override
    public List getCallScripts(Long bu) throws ServiceException {
        // The type codes here must match those set in the create methods, for example CLS for call
        // scripts.
        return getMessages("CLS", bu);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getMemos(java.lang.Long)
     */
    @Override
    public List getMemos(Long bu) throws ServiceException {
        return getMessages("TPM", bu);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getEmails(java.lang.Long)
     */
    @Override
    public List getEmails(Long bu) throws ServiceException {
        return getMessages("EML", bu);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getLetters(java.lang.Long)
     */
    @Override
    public List getLetters(Long bu) throws ServiceException {
        return getMessages("LTR", bu);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getSmss(java.lang.Long)
     */
    @Override
    public List getSmss(Long bu) throws ServiceException {
        return getMessages("SMS", bu);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getEmails()
     */
    @Override
    public List getEmails() throws ServiceException {
        // The overloads without arguments pass a null business unit to getMessages.
        return getMessages("EML", null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getLetters()
     */
    @Override
    public List getLetters() throws ServiceException {
        return getMessages("LTR", null);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getSmss()
     */
    @Override
    public List getSmss() throws ServiceException {
        return getMessages("SMS", null);
    }

    @SuppressWarnings("unchecked")
    private List getMessages(String messageType, Long bu) throws ServiceException {
        List messages;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("messageType", messageType);
        params.put("bu", bu);
        params.put("userid", _authorizationManager.getUserID());
        messages = _dao.retrieveList("getMessages", params);
        return messages;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#saveMemo(com.ralnoro.finserv.creditfraud.fcm.domain.Message)
     */
    @Override
    public void saveMemo(Message memo) throws ServiceException, OptimisticLockException {
        saveMessage(memo);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#saveCallScript(
     *      com.ralnoro.finserv.creditfraud.fcm.domain.Message)
     */
    @Override
    public void saveCallScript(Message callScript) throws ServiceException, OptimisticLockException {
        saveMessage(callScript);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#saveSMS(com.ralnoro.finserv.creditfraud.fcm.domain.Message,
     *      java.lang.String)
     */
    @Override
    public void saveSMS(Message sms, String type) throws ServiceException, OptimisticLockException {
        // Every save method funnels into saveMessage, so memo, call script and SMS saves follow
        // identical rules.
        saveMessage(sms);
    }

    private void saveMessage(Message message) throws ServiceException, OptimisticLockException {
        // The name is checked before uniqueness, so messageNameExists never sees an empty name
        // from here.
        if (StringUtil.isEmpty(message.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameMissing.txt"));
        }

        // For example, saving message 7 as Welcome fails when message 9 already has that name, but
        // passes when the lookup returns message 7 itself.
        if (messageNameExists(message.getName(), message.getId())) {
            throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameExists.txt"));
        }

        // The user is stamped only after both checks pass.
        message.setLastUpdateUser(_authorizationManager.getUsername());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("m", message);
        params.put("userid", _authorizationManager.getUserID());

        try {
            // Zero rows updated becomes an OptimisticLockException, meaning the row was changed or
            // removed after it was loaded.
            _dao.update("updateMessage", params);
        } catch (NoRecordsUpdatedException dar) {
            throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.saveMessage.notsaved.txt"));
        }

        log.debug("Message updated.");
    }

    /**
     * Looks the name up with a null business unit and counts a hit as a duplicate only when its id
     * differs from the one being saved; an empty name never counts as existing.
     */
    private boolean messageNameExists(String name, long id) throws ServiceException {
        if (StringUtil.isEmpty(name)) {
            return false;
        }

        Message template = getMessage(name, null);
        if ((template != null ) && (template.getId() != id)){
            return true;
        }

        return false;
    }

    /**
     * @throws ServiceException
     * @see com.ralnoro.finserv.creditfraud.fcm.service.MessagingService#getCallScriptVariables()
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getCallScriptVariables() throws ServiceException {
        // Passes no parameters and casts the raw list to a list of string maps.
        return (List<Map<String, String>>) _dao.retrieveList("getCallScriptVariables", null);

    }
}
