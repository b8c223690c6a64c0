package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Service used to integrate with the Rules Engine.*/
public interface RulesServiceCommon {
	/** Name to use when creating bean in a spring context. */
	public static final String BEAN_NAME = "rulesService";
	
	/**
	 * Retrieves the corresponding rulesets for a specified qid
	 * @param qId qid for which to lookup rulesets
	 * @return List of Rules models
	 * @throws ServiceException if there are any errors retrieving the rules.
	 */
	public Collection getRulesForQueueId(Integer qId) throws ServiceException;	
	
	/**
	 *    Adds the specified content to the specified lookup list
	 * @param lookupListId The ID of the lookup list
	 * @param lookupListContent New content to add to the lookup list
	 * @throws ServiceException
	 * @throws LookupListUpdateContentException 
	 */
	public boolean addLookupListContentFromTrx(Integer lookupListId, String lookupListName, String lookupListContent) throws ServiceException, LookupListUpdateContentException ;

	/**
	 *    Remove the specified content from the specified lookup list
	 * @param lookupListId The ID of the lookup list
	 * @param lookupListContent The existing content to be removed
	 * @throws ServiceException
	 * @throws LookupListUpdateContentException 
	 */
	public boolean deleteLookupListContentFromTrx(Integer lookupListId, String lookupListName, String lookupListContent) throws ServiceException, LookupListUpdateContentException ;

	/**
	 * Returns a list of any of the contextMaps provided that exist in the lookup list content
	 * @param lookupListId
	 * @param contextMaps
	 * @throws ServiceException
	 */
	public List<String> existsInLookupListContent(Integer lookupListId, List<Map> contextMaps) throws ServiceException;

}
