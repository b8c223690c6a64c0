/*
 * Creates, deletes, reads and saves message templates of five type codes (TPM, SMS, EML, LTR, CLS)
 * through named statements on the _dao field. The public per-type methods only pick a type code,
 * or pass straight through, and hand off to one private helper per operation. Each write and read
 * adds the current user ID from _authorizationManager to its parameter map. Deleting removes the
 * message's strategy links before the message row, and saving checks the name before updating. A
 * NoRecordsUpdatedException from a delete or update is turned into an OptimisticLockException
 * carrying a resource key.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Messaging service implementation.
 * 
 */
public class MessagingServiceImpl extends BaseService implements MessagingService {

    // A logging handler
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Every created message gets this locale ("en_US") whatever the request's locales are; those
     * locales only choose the text of the default name.
     */
    private static final Locale DEFALUT_LOCALE = Locale.US;

    /** {@inheritDoc} */
    public Message createMemo(Long businessUnit, HttpServletRequest req) throws ServiceException {
        Message memo = new Message();
        // The default name is the bundle text looked up against the request's locale list,
        // followed by the current UTC time in milliseconds in brackets. For example, bundle text
        // "New Memo" at time 12345 gives "New Memo (12345)", so calls made in different
        // milliseconds get different names.
        memo.setName(getResourceBundleUtil().getString("fcm.templates.memo.new.memo.txt",
                                                       Collections.list(req.getLocales()))
                + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // "TPM" is the code getMemos later filters on, so memos created here show up in that list.
        memo.setTypeCode("TPM");
        memo.setBusinessUnit(businessUnit);
        return createMessage(memo);
    }

    /** {@inheritDoc} */
    public Message createSMS(Long businessUnit, HttpServletRequest req) throws ServiceException {
        Message sms = new Message();
        sms.setName(getResourceBundleUtil().getString("fcm.templates.sms.new.memo.txt",
                                                      Collections.list(req.getLocales()))
                + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // Must match the "SMS" code used by getSmss for the new row to be listed there.
        sms.setTypeCode("SMS");
        sms.setBusinessUnit(businessUnit);
        return createMessage(sms);
    }

    /** {@inheritDoc} */
    public Message createEmail(Long businessUnit, HttpServletRequest req) throws ServiceException {
        Message email = new Message();
        email.setName(getResourceBundleUtil().getString("fcm.templates.eml.new.memo.txt",
                                                        Collections.list(req.getLocales()))
                + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // Must match the "EML" code used by both getEmails overloads.
        email.setTypeCode("EML");
        email.setBusinessUnit(businessUnit);
        return createMessage(email);
    }

    /** {@inheritDoc} */
    public Message createLetter(Long businessUnit, HttpServletRequest req) throws ServiceException {
        Message ltr = new Message();
        ltr.setName(getResourceBundleUtil().getString("fcm.templates.ltr.new.memo.txt",
                                                      Collections.list(req.getLocales()))
                + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // Must match the "LTR" code used by both getLetters overloads.
        ltr.setTypeCode("LTR");
        ltr.setBusinessUnit(businessUnit);
        return createMessage(ltr);
    }

    /**
     * {@inheritDoc}
     */
    public Message createCallScript(Long businessUnit, HttpServletRequest req) throws ServiceException {
        Message callScript = new Message();
        callScript.setName(getResourceBundleUtil().getString("fcm.templates.callScript.new.memo.txt",
                                                             Collections.list(req.getLocales()))
                + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // Must match the "CLS" code used by getCallScripts.
        callScript.setTypeCode("CLS");
        callScript.setBusinessUnit(businessUnit);
        return createMessage(callScript);
    }

    /**
     * Create a message
     * @param message the message to be created
     * @return Message the newly created message
     */
    private Message createMessage(Message message) throws ServiceException {
        // Stamps the acting user's name on the message, and its ID goes into the map alongside it,
        // so the create statement receives both the user name and the user ID.
        message.setLastUpdateUser(_authorizationManager.getUsername());
        message.setLocale(DEFALUT_LOCALE.toString());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", _authorizationManager.getUserID());
        // store an empty text rather than null
        if (message.getText() == null) {
            message.setText("");
        }
        // The message object itself goes into the map under "m", so the caller gets back whatever
        // values the create statement sets on it, such as the key logged below.
        params.put("m", message);
        _dao.create("createMessage", params);

        log.debug("Newly inserted template key: " + message.getId());
        return message;
    }

    /** {@inheritDoc} */
    public void deleteSMS(Message sms) throws ServiceException, OptimisticLockException {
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
     * Delete a message
     * @param message the message to be deleted
     */
    private void deleteMessage(Message message) throws ServiceException, OptimisticLockException {
        // Strategy links are removed first and outside the try, so a failure there is not turned
        // into an OptimisticLockException.
        deleteAllStrategiesForMessage(message);
        try {
            message.setLastUpdateUser(_authorizationManager.getUsername());
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("m", message);
            params.put("userid", _authorizationManager.getUserID());
            _dao.delete("deleteMessage", params);
            log.debug("Message Deleted.");
        } catch (NoRecordsUpdatedException dar) {
            // No affected row means the message was not found as given, for example because
            // another transaction changed or removed it, so this is reported as a lock conflict
            // rather than a plain service error.
            throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.deleteMessage.notDeleted.txt"));
        }
    }

    /**
     * Delete the relationships of a message from all strategies
     * @param message the message
     * @return int number of relationships deleted
     */
    private int deleteAllStrategiesForMessage(Message message) {
        // The message's primitive ID is boxed for the statement, and the returned count of removed
        // links is ignored by deleteMessage.
        return _dao.deleteMultiple("deleteAllStrategiesForMessage", new Long(message.getId()));
    }

    /** {@inheritDoc} */
    public Message getCallScript(String callScriptName) throws ServiceException {
        // Lookups by name are not limited by business unit, because null is passed as the unit.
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
        // All get-by-ID variants share one statement and pass no business unit, so the type code
        // is not checked here.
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
     * Retrieve a message by its ID
     * @param messageID the message ID
     * @param bu business unit
     * @return the message
     */
    private Message getMessage(Long messageID, Long bu) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("messageID", messageID);
        // The unit goes under "businessUnits" for single lookups, while the list query in
        // getMessages uses the key "bu".
        params.put("businessUnits", bu);
        params.put("userid", _authorizationManager.getUserID());
        return _dao.get("getMessage", params, Message.class);
    }

    /**
     * Retrieve a message by its name
     * @param name the message name
     * @param bu business unit
     * @return the message
     */
    private Message getMessage(String name, Long bu) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("businessUnits", bu);
        params.put("userid", _authorizationManager.getUserID());
        return _dao.get("getMessageByName", params, Message.class);
    }

    /** {@inheritDoc} */
    public List getCallScripts(Long bu) throws ServiceException {
        // Each list getter maps to getMessages with its type code, and the one-argument forms pass
        // the caller's unit through.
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
        // The no-argument variants pass a null unit, so any filtering by unit is left to the
        // "getMessages" statement.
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
     * Retrieve the messages of the given type
     * @param messageType message type code
     * @param bu business unit
     * @return the messages
     */
    private List<?> getMessages(String messageType, Long bu) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("messageType", messageType);
        params.put("bu", bu);
        params.put("userid", _authorizationManager.getUserID());
        // Rows are requested as Object and cast to List<?>, and the public getters return this as
        // a raw List.
        return (List<?>) _dao.getAll("getMessages", params, Object.class);
    }

    /** {@inheritDoc} */
    public void saveMemo(Message memo) throws ServiceException, OptimisticLockException {
        saveMessage(memo);
    }

    /** {@inheritDoc} */
    public void saveCallScript(Message callScript) throws ServiceException, OptimisticLockException {
        saveMessage(callScript);
    }

    /** {@inheritDoc} */
    public void saveSMS(Message sms, String type) throws ServiceException, OptimisticLockException {
        // The type argument is not used, so SMS messages are saved exactly like memos and call
        // scripts.
        saveMessage(sms);
    }

    /**
     * Save the message
     * @param message the Message to be dealt with
     */
    private void saveMessage(Message message) throws ServiceException, OptimisticLockException {

        // check to make sure name not empty
        if (StringUtil.isEmpty(message.getName())) {
            // The name is checked before the uniqueness query, so a message with an empty name
            // never reaches the database.
            throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameMissing.txt"));
        }

        // check to make sure that name not duplicate
        if (messageNameExists(message.getName(), message.getId())) {
            // A clash with a different message's name stops the save before any user stamp or
            // update happens.
            throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameExists.txt"));
        }

        message.setLastUpdateUser(_authorizationManager.getUsername());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("m", message);
        params.put("userid", _authorizationManager.getUserID());

        // save message
        try {
            // Only an update is issued, so the message must already exist, normally through one of
            // the create methods.
            _dao.update("updateMessage", params);
        } catch (NoRecordsUpdatedException dar) {
            // An update that touches no row is reported as a lock conflict, the same way
            // deleteMessage handles it.
            throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.saveMessage.notsaved.txt"));
        }
        log.debug("Message updated.");
    }

    /**
     * Verify the Message name and if not unique already in database
     * @param name the message name
     * @param id surrogate key value
     * @return boolean true if name already exists in database, false if not
     * @throws ServiceException
     */
    private boolean messageNameExists(String name, long id) throws ServiceException {
        // An empty name is never treated as a duplicate.
        if (StringUtil.isEmpty(name)) {
            return false;
        }
        // The name lookup ignores business unit, so names must be unique across all units and all
        // type codes.
        Message template = getMessage(name, null);
        // A match only counts when it is a different row. For example, if message 7 is named "A",
        // saving message 7 as "A" returns false, while saving message 9 as "A" returns true. No
        // match (null) also returns false.
        if (template != null && template.getId() != id) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves a list of available call script variables
     * @return list of call script variables
     * @throws ServiceException  service exception occurred
     */
    public List<Map<String, String>> getCallScriptVariables() throws ServiceException {
        // The statement takes no parameters and no user ID, and each row comes back as a map of
        // string to string.
        return _dao.<Map<String, String>> getAll("getCallScriptVariables", null,
                                                 ITypeLiteral.MAP_SS.refClass());
    }
}
