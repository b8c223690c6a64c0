/*
 * Declares the service for message templates of five kinds: memos, call scripts, emails, SMS and
 * letters. Each kind can be created from the current HTTP request, fetched by id, listed per
 * business unit and deleted. Lookup by name exists only for memos and call scripts, and saving
 * only for memos, call scripts and SMS. Emails, letters and SMS also have lists with no
 * business-unit argument, and call-script variables come back as a list of string maps.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

public interface MessagingService {
	
    /**
     * Constant bean name that callers can use to look the service up by name.
     */
    public static final String BEAN_NAME = "messagingService";
    
    /**
     * Lists are raw; the element type is set by the implementation's query, not by this interface.
     */
    public List getMemos(Long bu) throws ServiceException;
    public Message getMemo(Long messageId) throws ServiceException;
    public Message getMemo(String messageName) throws ServiceException;
    
    public List getCallScripts(Long bu) throws ServiceException;
    public Message getCallScript(Long id) throws ServiceException;
    public Message getCallScript(String name) throws ServiceException;
    
    /**
     * The request supplies the caller's locales, which are used to localize the default name given
     * to a new message.
     */
    public Message createMemo(Long bu, HttpServletRequest req) throws ServiceException;
    public Message createCallScript(Long bu, HttpServletRequest req) throws ServiceException;
    /**
     * OptimisticLockException signals that the update or delete matched no stored row.
     */
    public void saveCallScript(Message m) throws ServiceException, OptimisticLockException;
    public void saveMemo(Message m) throws ServiceException, OptimisticLockException;
    public void deleteCallScript(Message template) throws ServiceException, OptimisticLockException;
    public void deleteMemo(Message template) throws ServiceException, OptimisticLockException;
    
    // correspondence
    public List getEmails() throws ServiceException;
    /**
     * The no-argument list methods pass no business unit to the query, unlike the overloads below
     * that take one.
     */
    public List getLetters() throws ServiceException;
    public List getSmss() throws ServiceException;
    
    public List getEmails(Long bu) throws ServiceException;
    public List getSmss(Long bu) throws ServiceException;
    public List getLetters(Long bu) throws ServiceException;
    
    public Message getEmail(Long id) throws ServiceException;
    public Message getSms(Long id) throws ServiceException;
    public Message getLetter(Long id) throws ServiceException;
    
    public void saveSMS(Message m, String smsType) throws ServiceException, OptimisticLockException;
    
    public Message createLetter(Long bu, HttpServletRequest req) throws ServiceException;
    public Message createEmail(Long bu, HttpServletRequest req) throws ServiceException;
    public Message createSMS(Long bu, HttpServletRequest req) throws ServiceException;
    public void deleteLetter(Message m) throws ServiceException, OptimisticLockException;
    public void deleteEmail(Message m) throws ServiceException, OptimisticLockException;
    public void deleteSMS(Message m) throws ServiceException, OptimisticLockException;
    
    /**
     * Each map pairs string keys with string values for one variable.
     */
    public List<Map<String, String>> getCallScriptVariables() throws ServiceException;
    
}
