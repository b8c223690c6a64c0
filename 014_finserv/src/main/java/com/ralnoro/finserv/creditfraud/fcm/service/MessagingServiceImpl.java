/*
 * Implements MessagingService on top of the DAO and authorization manager inherited from the base
 * service classes, storing every message kind as a Message row told apart by a type code. Creation
 * builds a Message with a localized default name plus a timestamp; createMessage then stamps the
 * user and locale and inserts it. Deletion removes the message's strategy rows before the message
 * itself. Saving checks that the name is present and not held by another message before updating.
 * Each DAO call here except the delete of strategy rows and the call-script variable query passes
 * the current user's id as "userid".
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessagingServiceImpl extends BaseService implements MessagingService {
	
	private Logger log = LogManager.getLogger(getClass());
	
	/**
	 * Every new message gets this fixed US locale, whatever locales the creating request carries.
	 */
	private static final Locale DEFALUT_LOCALE = Locale.US;
	
	public MessagingServiceImpl(){
		super();
	}
	
	/* Memo Message Vernacular **********************************************************************************************************/
	
	public Message createMemo(Long bu, HttpServletRequest req) throws ServiceException {
		Message m = new Message();
		// The name is the localized label chosen from the request's preferred locales, followed by
		// the current UTC milliseconds in parentheses, e.g. label + " (123456)". The timestamp
		// keeps names created in quick succession distinct enough to pass the duplicate check in
		// saveMessage.
		m.setName(getResourceBundleUtil().getString("fcm.templates.memo.new.memo.txt", Collections.list(req.getLocales())) + " (" + com.ralnoro.finserv.creditfraud.common.util.DateUtil.currentTimeInMillisUTC() + ")");
		m.setTypeCode("TPM");
		m.setBusinessUnit(bu);
		return this.createMessage(m);
	}
	
	public Message createSMS(Long bu, HttpServletRequest req) throws ServiceException {
		Message sms = new Message();
		sms.setName(getResourceBundleUtil().getString("fcm.templates.sms.new.memo.txt", Collections.list(req.getLocales())) + " (" + com.ralnoro.finserv.creditfraud.common.util.DateUtil.currentTimeInMillisUTC() + ")");
		sms.setTypeCode("SMS");
		sms.setBusinessUnit(bu);
		return this.createMessage(sms);
	}
	
	public Message createEmail(Long bu, HttpServletRequest req) throws ServiceException {
		Message email = new Message();
		email.setName(getResourceBundleUtil().getString("fcm.templates.eml.new.memo.txt", Collections.list(req.getLocales())) + " (" + com.ralnoro.finserv.creditfraud.common.util.DateUtil.currentTimeInMillisUTC() + ")");
		email.setTypeCode("EML");
		email.setBusinessUnit(bu);
		return this.createMessage(email);
	}
	
	public Message createLetter(Long bu, HttpServletRequest req) throws ServiceException {
		Message ltr = new Message();
		ltr.setName(getResourceBundleUtil().getString("fcm.templates.ltr.new.memo.txt", Collections.list(req.getLocales())) + " (" + com.ralnoro.finserv.creditfraud.common.util.DateUtil.currentTimeInMillisUTC() + ")");
		ltr.setTypeCode("LTR");
		ltr.setBusinessUnit(bu);
		return this.createMessage(ltr);
	}
	
	public Message createCallScript(Long bu,HttpServletRequest req) throws ServiceException {
		Message callScript = new Message();
		callScript.setName(getResourceBundleUtil().getString("fcm.templates.callScript.new.memo.txt", Collections.list(req.getLocales())) + " (" + com.ralnoro.finserv.creditfraud.common.util.DateUtil.currentTimeInMillisUTC() + ")");
		callScript.setTypeCode("CLS");
		callScript.setBusinessUnit(bu);
		return this.createMessage(callScript);
	}
	
	/**
	 * Shared insert path for all five create methods. Callers set the name, type code and business
	 * unit; this method adds the user, locale and default text.
	 */
	private Message createMessage(Message m) throws ServiceException{
		m.setLastUpdateUser(_authorizationManager.getUsername());
		m.setLocale(DEFALUT_LOCALE.toString());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid",_authorizationManager.getUserID());
		// A missing text becomes an empty string before the insert, so a new message never carries
		// null text.
		if ( m.getText() == null ) m.setText("");
		params.put("m", m);
		this._dao.create("createMessage", params);
		// The logged id is whatever the insert left on m, and m is also what the create methods
		// return.
		log.debug("Newly inserted template key: " + m.getId());
		return m;
	}
	
	/**  Correspondence ************************************************************************************************/
	
	public void deleteSMS(Message m) throws ServiceException, OptimisticLockException{
		this.deleteMessage(m);
	}
	
	public void deleteEmail(Message m) throws ServiceException, OptimisticLockException{
		this.deleteMessage(m);
	}
	
	public void deleteLetter(Message m) throws ServiceException, OptimisticLockException{
		this.deleteMessage(m);
	}
	
	public void deleteMemo(Message m) throws ServiceException, OptimisticLockException{
		this.deleteMessage(m);
	}
	
	public void deleteCallScript(Message m) throws ServiceException, OptimisticLockException{
		this.deleteMessage(m);
	}
	
	/**  general ************************************************************************************************/
	
	private void deleteMessage(Message m) throws ServiceException, OptimisticLockException{
		
		// This call sits outside the try, so only a no-row failure of the message delete becomes
		// OptimisticLockException. Strategy rows go first so that none are left pointing at a
		// deleted message.
		deleteAllStrategiesForMessage(m);
		
		try {
			m.setLastUpdateUser(_authorizationManager.getUsername());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("m", m);
			params.put("userid",_authorizationManager.getUserID());
			this._dao.delete("deleteMessage",params);
			
			log.debug("Message Deleted.");
			
		} catch (NoRecordsUpdatedException dar) {
	        // Raised when the delete matched no row, for example when another user has already
	        // removed or changed the message.
	        throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.deleteMessage.notDeleted.txt"));
	    }
	}
	
	private int deleteAllStrategiesForMessage(Message t){
		// Returns the number of strategy rows removed; deleteMessage ignores this count.
		return _dao.deleteMultiple("deleteAllStrategiesForMessage", new Long(t.getId()));
	}
	
	
	public Message getCallScript(String name) throws ServiceException{
		// Name lookups pass no business unit, so they share the name-based query with the
		// duplicate check in messageNameExists.
		Message m = this.getMessage(name, null);
		return m;
	}
	public Message getMemo(String name) throws ServiceException{
		Message m = this.getMessage(name, null);
		return m;
	}
	public Message getCallScript(Long id) throws ServiceException{
		Message m = this.getMessage(id, null);
		return m;
	}
	public Message getMemo(Long id) throws ServiceException{
		Message m = this.getMessage(id, null);
		return m;
	}
	
	public Message getEmail(Long id) throws ServiceException{
		Message m = this.getMessage(id, null);
		return m;
	}
	public Message getSms(Long id) throws ServiceException{
		Message m = this.getMessage(id, null);
		return m;
	}
	public Message getLetter(Long id) throws ServiceException{
		Message m = this.getMessage(id, null);
		return m;
	}
	
	/**
	 * Both overloads put the business unit under "businessUnits"; every public getter here passes
	 * null.
	 */
	private Message getMessage(Long id, Long bu) throws ServiceException{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageID", id);
		params.put("businessUnits", bu);
		params.put("userid", _authorizationManager.getUserID());
		Message m = (Message)this._dao.get("getMessage", params, Message.class);
		return m;
	}
	
	
	private Message getMessage(String name, Long bu) throws ServiceException{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("businessUnits", bu);
		params.put("userid", _authorizationManager.getUserID());
		Message m = (Message)this._dao.get("getMessageByName", params, Message.class);
		return m;
	}
	
	
	
	/* Message lists **********************************************************************************************************/
	
	
	public List getCallScripts(Long bu) throws ServiceException {
		return this.getMessages("CLS", bu);
	}
	
	
	public List getMemos(Long bu) throws ServiceException {
		return this.getMessages("TPM", bu);
	}
	
	
	public List getEmails(Long bu) throws ServiceException {
		return this.getMessages("EML", bu);
	}
	
	
	public List getLetters(Long bu) throws ServiceException {
		return this.getMessages("LTR", bu);
	}
	
	
	public List getSmss(Long bu) throws ServiceException {
		return this.getMessages("SMS", bu);
	}
	
	public List getEmails() throws ServiceException {
		return this.getMessages("EML", null);
	}
	
	
	public List getLetters() throws ServiceException {
		return this.getMessages("LTR", null);
	}
	
	
	public List getSmss() throws ServiceException {
		return this.getMessages("SMS", null);
	}
	
	
	/**
	 * Only the type code and business unit vary between the list methods; the no-argument variants
	 * pass a null bu.
	 */
	private List<?> getMessages(String messageType, Long bu) throws ServiceException{
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageType", messageType);
		params.put("bu", bu);
		params.put("userid", _authorizationManager.getUserID());
		// Rows are requested as Object, which matches the raw List type of the interface.
		return this._dao.getAll("getMessages", params, Object.class);
	}
	
	
	/*  saveMessage **********************************************************************************************************************/
	
	public void saveMemo(Message m) throws ServiceException, OptimisticLockException {
		this.saveMessage(m);
	}
	
	 public void saveCallScript(Message m) throws ServiceException, OptimisticLockException {
		 this.saveMessage(m);
	}
	
	public void saveSMS(Message m, String smsType) throws ServiceException, OptimisticLockException {
		this.saveMessage(m);
	}
	
	private void saveMessage(Message m) throws ServiceException, OptimisticLockException{
		// The empty-name check comes first, so the name lookup below never runs for a blank name.
		if ( StringUtil.isEmpty(m.getName()) ) throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameMissing.txt"));
		// Passing the message's own id lets a message keep its current name when saved without
		// tripping the duplicate check.
		if ( this.messageNameExists(m.getName(), m.getId()) ) throw new ServiceException(new ResourceEntry("fcm.templates.service.saveMessage.nameExists.txt"));
		
		m.setLastUpdateUser(_authorizationManager.getUsername());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("m", m);
		params.put("userid", _authorizationManager.getUserID());
		try {
			// The update's match condition is inside the "updateMessage" statement; a no-row
			// result is reported as a lock conflict below.
			this._dao.update("updateMessage", params);
		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("fcm.templates.service.saveMessage.notsaved.txt"));
		}
		
		log.debug("Message updated.");
	}
	
	/**
	 * Returns true only when a message with this name exists and has a different id. For example,
	 * saving id 7 named "A" gives false if "A" belongs to id 7 and true if it belongs to id 9.
	 */
	private boolean messageNameExists(String name, long id) throws ServiceException{
		// An empty name counts as not taken, without a lookup.
		if ( StringUtil.isEmpty(name) ) return false;
		Message t = this.getMessage(name, null);
		if ( t !=null && t.getId() != id ) return true;
		return false;
	}
	
	/**  Call Script Variables   ************************************************************************************************/
	
	/**
	 * 
	 * @return Returns the call script variables as a list of maps
	 */
	public List<Map<String, String>> getCallScriptVariables() throws ServiceException {
		// The query takes no parameters; each row comes back as a map of string to string.
		return this._dao.getAll("getCallScriptVariables", null, ITypeLiteral.MAP_SS.refClass()) ;
	}
}
