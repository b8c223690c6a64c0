package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Messaging Mgmt Service.
 */
public interface MessagingService {

     /** Bean name for this service so the factory can load it.  Value = "messagingService" */
     public static final String BEAN_NAME = "messagingService";

     
 	/**
 	 * Lists memos (type code TPM) for one business unit; the implementation passes parentOrg as
 	 * the business-unit filter.
 	 */
 	public List getMemos(Long parentOrg) throws ServiceException;
 	
 	/**
 	 * The lookup takes only the id, so any message's id returns that message.
 	 */
 	public Message getMemo(Long memoID) throws ServiceException;
 	
 	 /** 
     * Fetch the memo based on that name.
     * @param memoName Memo name.
     * @return A memo instance for the given name
     */
	public Message getMemo(String memoName) throws ServiceException;
 	
 	/**
 	 * Lists call scripts (type code CLS) for one business unit.
 	 */
 	public List getCallScripts(Long parentOrg) throws ServiceException;
 	
 	public Message getCallScript(Long callScriptID) throws ServiceException;
 	
 	 /**
     * Fetch a call script by name
     * @param callScriptName  The name of the callscript to fetch
     * @return Message  The fcm call script
     * @throws ServiceException
     */    
 	public Message getCallScript(String callScriptName) throws ServiceException;
 	
 	/**
 	 * Creates a new memo for a business unit.
 	 * @param parentOrg  Business Unit
 	 * @return  A new Message
 	 */
 	public Message createMemo(Long parentOrg, HttpServletRequest req) throws ServiceException;

 	/**
 	 * Creates a new callscript for a business unit.
 	 * @param parentOrg  Business Unit
 	 * @return  A new Message
 	 */
 	public Message createCallScript(Long parentOrg, HttpServletRequest req) throws ServiceException;

 	/**
 	 * Save changes to a fcm callScript Templates.
 	 * @param callScript  The callScript to save information about
 	 */
 	public void saveCallScript(Message callScript) throws ServiceException, OptimisticLockException;

 	
 	/**
 	 * Save changes to an existing memo.
 	 * @param memo  The memo to save information about
 	 */
 	public void saveMemo(Message memo) throws ServiceException, OptimisticLockException;

 	/**
	 * Remove a call script
	 * @param callScript  The callScript to remove
	 */
	public void deleteCallScript(Message callScript) throws ServiceException, OptimisticLockException;

	
	/**
	 * Remove a memo
	 * @param memo  The memo to remove
	 */
	public void deleteMemo(Message memo) throws ServiceException, OptimisticLockException;
	
	
	/**
	 * Lists every email; the implementation passes a null business-unit filter.
	 */
	public List getEmails() throws ServiceException;
	
	public List getLetters() throws ServiceException;
	
	public List getSmss() throws ServiceException;
	
	/**
	 * Same as getEmails() but limited to parentOrg.
	 */
	public List getEmails(Long parentOrg) throws ServiceException;
	
	public List getSmss(Long parentOrg) throws ServiceException;
	
	public List getLetters(Long parentOrg) throws ServiceException;
	
	public Message getEmail(Long emailID) throws ServiceException;
	
	public Message getSms(Long smsID) throws ServiceException;
	
	public Message getLetter(Long ltrID) throws ServiceException;
	
	/**
	 * Goes through the same checks as saveMemo: the name must be non-empty and not used by any
	 * other message.
	 */
	public void saveSMS(Message sms, String type) throws ServiceException, OptimisticLockException;
	
	/**
	 * The new letter is inserted immediately and gets a generated name that is localized for the
	 * request.
	 */
	public Message createLetter(Long parentOrg, HttpServletRequest req) throws ServiceException;
	
	public Message createEmail(Long parentOrg, HttpServletRequest req) throws ServiceException;
 	
 	public Message createSMS(Long parentOrg, HttpServletRequest req) throws ServiceException;
 	
 	/**
 	 * Also removes the message's strategy associations before deleting it.
 	 */
 	public void deleteLetter(Message ltr) throws ServiceException, OptimisticLockException;
 	
 	public void deleteEmail(Message email) throws ServiceException, OptimisticLockException;
 	
 	public void deleteSMS(Message sms) throws ServiceException, OptimisticLockException;
 	
 	/**
 	 * Each map describes one variable a call script may use.
 	 */
 	public List<Map<String,String>>getCallScriptVariables() throws ServiceException;
}
