package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service layer class used to create, fetch, save and delete message
 * templates (memos, call scripts, emails, letters and SMSs).
 */
public class MessagingServiceImpl extends BaseService implements MessagingService {
	
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Every created message is stored with this locale. The request's locales only choose the
	 * language of the default name.
	 */
	private static final Locale DEFALUT_LOCALE = Locale.US;
	
	/**
	 * Creates a new memo for a business unit.
	 * @param parentOrg  Business Unit
	 * @return  A new Message
	 */
	public Message createMemo(Long parentOrg, HttpServletRequest req) throws ServiceException {
		Message memo = new Message();
		// The default name is the localized text plus the current UTC time in milliseconds in
		// parentheses. Memos created in different milliseconds therefore get different names. This
		// matters because saveMessage rejects a name that another message already uses.
		memo.setName(ResourceBundleUtil.getString("fcm.templates.memo.new.memo.txt", Collections.list(req.getLocales()))+" (" +DateUtil.currentTimeInMillisUTC()+ ")");
		// getMemos filters on the TPM code.
		memo.setTypeCode("TPM");
		memo.setBusinessUnit(parentOrg);
		return createMessage(memo);
	}
	
	/**
	 * Creates a new sms for a business unit.
	 * @param parentOrg  Business Unit
	 * @return  A new Message
	 */
	public Message createSMS(Long parentOrg, HttpServletRequest req) throws ServiceException {
		Message sms = new Message();
		sms.setName(ResourceBundleUtil.getString("fcm.templates.sms.new.memo.txt", Collections.list(req.getLocales()))+" (" +DateUtil.currentTimeInMillisUTC()+ ")");
		// getSmss filters on the SMS code.
		sms.setTypeCode("SMS");
		sms.setBusinessUnit(parentOrg);
		return createMessage(sms);
	}
	/**
	 * Creates a new email for a business unit.
	 * @param parentOrg  Business Unit
	 * @return  A new Message
	 */
	public Message createEmail(Long parentOrg,HttpServletRequest req) throws ServiceException {
		Message email = new Message();
		email.setName(ResourceBundleUtil.getString("fcm.templates.eml.new.memo.txt",  Collections.list(req.getLocales()))+" (" +DateUtil.currentTimeInMillisUTC()+ ")");
		// getEmails filters on the EML code.
		email.setTypeCode("EML");
		email.setBusinessUnit(parentOrg);
		return createMessage(email);
	}
	/**
	 * Creates a new letter for a business unit.
	 * @param parentOrg  Business Unit
	 * @return  A new Message
	 */
	public Message createLetter(Long parentOrg,HttpServletRequest req) throws ServiceException {
		Message ltr = new Message();
		ltr.setName(ResourceBundleUtil.getString("fcm.templates.ltr.new.memo.txt", Collections.list(req.getLocales()))+" (" +DateUtil.currentTimeInMillisUTC()+ ")");
		// getLetters filters on the LTR code.
		ltr.setTypeCode("LTR");
		ltr.setBusinessUnit(parentOrg);
		return createMessage(ltr);
	}

	/**
	 * Creates a new callscript for a business unit.
	 * @param parentOrg  Business Unit
	 * @return  A new Message
	 */
	public Message createCallScript(Long parentOrg, HttpServletRequest req) throws ServiceException {
		Message callScript = new Message();
		callScript.setName(ResourceBundleUtil.getString("fcm.templates.callScript.new.memo.txt",  Collections.list(req.getLocales()))+" (" +DateUtil.currentTimeInMillisUTC()+ ")");
		// getCallScripts filters on the CLS code.
		callScript.setTypeCode("CLS");
		callScript.setBusinessUnit(parentOrg);
		return createMessage(callScript);
	}
	
	/**
	 * Persists a new message.
	 * @param message  The message to insert
	 * @return  The inserted Message
	 */
	private Message createMessage(Message message) throws ServiceException{
		// Every create path ends here, so the audit user and the locale are always set on insert.
		message.setLastUpdateUser(_authorizationManager.getUsername());
		message.setLocale(DEFALUT_LOCALE.toString());
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("userid", _authorizationManager.getUserID());
		// An absent text is stored as an empty string rather than null.
		if (message.getText() == null) message.setText("");
		params.put("m", message);
		_dao.create("createMessage", params);
		// The id is read back from the same object after the insert.
		log.debug("Newly inserted template key: "+message.getId());
		return message;
	}

	/**
	 * Remove an sms
	 * @param sms  The sms to remove
	 */
	public void deleteSMS(Message sms) throws ServiceException, OptimisticLockException{
		deleteMessage(sms);
	}
	
	public void deleteEmail(Message email) throws ServiceException, OptimisticLockException{
		deleteMessage(email);
	}
	
	public void deleteLetter(Message ltr) throws ServiceException, OptimisticLockException{
		deleteMessage(ltr);
	}
	
	/**
	 * Remove a call script
	 * @param callScript  The callScript to remove
	 */
	public void deleteCallScript(Message callScript) throws ServiceException, OptimisticLockException{
		deleteMessage(callScript);
	}

	/**
	 * Remove a memo
	 * @param memo  The memo to remove
	 */
	public void deleteMemo(Message memo) throws ServiceException, OptimisticLockException{
		deleteMessage(memo);
	}
	
	/**
	 * Deletes a message
	 * @param message The message to delete
	 * @throws ServiceException
	 */
	private void deleteMessage(Message message) throws ServiceException, OptimisticLockException {
		// This runs before the try block and before the message delete. Its failures are not
		// turned into an OptimisticLockException, and the associations are already gone if the
		// message delete then finds no row.
		deleteAllStrategiesForMessage(message);
		try {
			message.setLastUpdateUser(_authorizationManager.getUsername());
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("m", message);
			params.put("userid", _authorizationManager.getUserID());
			// A delete that affects no row arrives as NoRecordsUpdatedException and is handled
			// below.
			_dao.delete("deleteMessage",params);
			log.debug("Message Deleted.");
		} 
		catch (NoRecordsUpdatedException dar) {
			// Translate the no records updated exception to a OLE so that the UI can provide an informative message.
			throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.deleteMessage.notDeleted.txt"));
		}
	}

	/**
	 * Remove all the strategy associations of a message.
	 * @param message	 Message whose id is used as delete filter
	 */
	private int deleteAllStrategiesForMessage(Message message) {	
		// Returns the number of associations removed. A message with none is valid and returns 0.
		return  _dao.deleteMultiple("deleteAllStrategiesForMessage", new Long(message.getId()));
	}

	/**
	 * Fetch the callscript based on that name.
	 * @param callScriptName  CallScript name.
	 * @return A callscript instance for the given name
	 */
	public Message getCallScript(String callScriptName) throws ServiceException {
		// The name lookup passes no type code, so this can return a message of any type;
		// getMemo(String) runs the same query.
		Message message = getMessage(callScriptName ,null);
		return message;
	}

	/**
	 * Fetch the memo based on that name.
	 * @param memoName Memo name.
	 * @return A memo instance for the given name
	 */
	public Message getMemo(String memoName) throws ServiceException {
		Message message = getMessage(memoName ,null);
		return message;
	}

	/**
	 * Fetch the call script based on that id.
	 * @param callScriptID The callscript to fetch.
	 * @return A call script instance for the given id
	 */
	public Message getCallScript(Long callScriptID) throws ServiceException {
		Message message = getMessage(callScriptID ,null);
		return message;
	}

	/**
	 * Fetch the memo based on that id.
	 * @param memoID  Memo to fetch.
	 * @return A memo instance for the given id
	 */
	public Message getMemo(Long memoID) throws ServiceException {
		Message message = getMessage(memoID ,null);
		return message;
	}
	
	/**
	 * Retrieves a specific email.
	 * @param emailId ID of the email to retrieve.
	 */
	public Message getEmail(Long emailId) throws ServiceException {
		Message message = getMessage(emailId , null);
		return message;
	}
	/**
	 * Retrieves a specific sms.
	 * @param smsID ID of the sms to retrieve.
	 */
	public Message getSms(Long smsID) throws ServiceException {
		Message message = getMessage(smsID , null);
		return message;
	}
	/**
	 * Retrieves a specific letter.
	 * @param letterId ID of the letter to retrieve.
	 */
	public Message getLetter(Long letterId) throws ServiceException {
		Message message = getMessage(letterId , null);
		return message;
	}

	/**
	 * Retrieves a message by id.
	 * @param messageID ID of the Message definition.
	 * @return A Message instance.
	 * @throws ServiceException
	 */
	private Message getMessage(Long messageID, Long bu) throws ServiceException {
		// A null bu adds no business-unit restriction. The user id is always sent with the query.
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("messageID", messageID);
		params.put("businessUnits", bu);
		params.put("userid", _authorizationManager.getUserID());
		Message message = (Message) _dao.retrieve("getMessage",params);
		return message;
	}
	
	/**
	 * messageNameExists also uses this lookup to check names for uniqueness.
	 */
	private Message getMessage(String name, Long bu) throws ServiceException {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("name", name);
		params.put("businessUnits", bu);
		params.put("userid", _authorizationManager.getUserID());
		Message message =(Message)_dao.retrieve("getMessageByName",params);
		return message;
	}

	/**
	 * Retrieves the call scripts
	 * @param bu business units accessible by the current user. 
	 * @return A List of call scripts.
	 * @throws ServiceException
	 */
	public List getCallScripts(Long bu) throws ServiceException {
		return getMessages("CLS", bu);
	}

	/**
	 * Retrieves the Memos
	 * @param bu business units accessible by the current user. 
	 * @return A List of memos.
	 * @throws ServiceException
	 */
	public List getMemos(Long bu) throws ServiceException {
		return getMessages("TPM", bu);
	}
	
	/**
	 * Retrieves all the Emails for a given business unit.
	 * @param bu
	 * @throws ServiceException
	 */
	public List getEmails(Long bu) throws ServiceException {
		return getMessages("EML", bu);
	}
	
	/**
	 * Retrieves all the Letters for a given business unit.
	 * @param bu
	 * @throws ServiceException
	 */
	public List getLetters(Long bu) throws ServiceException {
		return getMessages("LTR", bu);
	}
	
	/**
	 * Retrieves all the SMSs for a given business unit.
	 * @param bu
	 * @throws ServiceException
	 */
	public List getSmss(Long bu) throws ServiceException {
		return getMessages("SMS", bu);
	}
	
	/**
	 * Retrieves all the Emails
	 * @throws ServiceException
	 */
	public List getEmails() throws ServiceException {
		return getMessages("EML",null);
	}
	
	/**
	 * Retrieves all the Letters
	 * @throws ServiceException
	 */
	public List getLetters() throws ServiceException {
		return getMessages("LTR",null);
	}
	
	/**
	 * Retrieves all the SMSs
	 * @throws ServiceException
	 */
	public List getSmss() throws ServiceException {
		return getMessages("SMS",null);
	}
	
	/**
	 * Retrieves the messages
	 * @param messageType Message type code
	 * @param bu Business unit filter
	 * @return A List of messages.
	 * @throws ServiceException
	 */
	private List getMessages(String messageType, Long bu) throws ServiceException {
	    // A null bu returns the given type for all business units, as the no-argument list methods
	    // do.
	    Map<String,Object> params = new HashMap<String,Object>();
	    params.put("messageType", messageType);
	    params.put("bu",bu);
	    params.put("userid", _authorizationManager.getUserID());
		List messages = _dao.retrieveList("getMessages",params);
		return messages;
	}

	/**
	 * Save changes to an existing memo.
	 * @param memo  The memo to save information about
	 */
	public void saveMemo(Message memo) throws ServiceException, OptimisticLockException {
		saveMessage(memo);
	}
	
	/**
	 * Save changes to a fcm callScript Templates.
	 * @param callScript  The callScript to save information about
	 */
	public void saveCallScript(Message callScript) throws ServiceException, OptimisticLockException {
		saveMessage(callScript);
	}
	
	/**
	 * Save changes to an existing message
	 * @param sms  The message to save information about
	 */
	public void saveSMS(Message sms, String type) throws ServiceException, OptimisticLockException {
		saveMessage(sms);
	}
	
	/**
	 * Save changes to an existing message
	 * @param message  The message to save information about
	 */
	private void saveMessage(Message message) throws ServiceException, OptimisticLockException {
		// An empty name is rejected before any query runs.
		if (StringUtil.isEmpty(message.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameMissing.txt"));
		}
		// Uniqueness covers all types and business units, because the lookup is by name only with
		// a null bu.
		if (messageNameExists(message.getName(), message.getId())){
			throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameExists.txt"));
		}
		message.setLastUpdateUser(_authorizationManager.getUsername());
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("m",message);
		params.put("userid", _authorizationManager.getUserID());
		try {
			// The update runs only after both name checks have passed.
			_dao.update("updateMessage",params);
		}
		catch(NoRecordsUpdatedException dar){
			// Note the return of a OLE for translation up to the UI.
			throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.saveMessage.notsaved.txt"));
		}
		log.debug("Message updated.");
	}

	/**
	 * Returns true only when another message, with a different id, has this name. The message's
	 * own row does not count, so saving it with its current name succeeds.
	 */
	private boolean messageNameExists(String name, long id) throws ServiceException {
		if( StringUtil.isEmpty(name) ){
			return false;
		}
		Message template = getMessage(name, null);
		if( template != null && template.getId() != id ){
			return true;
		}
		return false;
	}
	
	/**
	 * Gets variables that can be used in a call script.
	 */
	public List<Map<String,String>>getCallScriptVariables() throws ServiceException {
		// The query takes no parameters. The cast is unchecked, so the row type depends on the
		// query's result mapping.
		return (List<Map<String,String>>)_dao.retrieveList("getCallScriptVariables",null);
	}
}
