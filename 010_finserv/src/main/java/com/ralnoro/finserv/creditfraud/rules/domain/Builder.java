package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Builder knows how to identify data needed by the jobs that
 * arrange for the engine to evaluate a single transaction.
 */
public interface Builder 
{
	/**
	 * Data getters throw the checked ServiceException. The identity getters (user, ID, build
	 * number, timestamp) and the two metadata maps do not.
	 */
	public List getVarsToReadFromInput() throws ServiceException;

	public List getAdditionalVarsToPass() throws ServiceException;

	public List getAdditionalVarsToArchive() throws ServiceException;
	
	/**
	 * Each value is a Set, so a key holds each distinct string at most once.
	 */
	public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException;

	public String getExecutorCode() throws ServiceException;

	public String getCreateUser();
	
	public Integer getID();
	
	public Integer getBuildNumber();

	public Date getCreateTimestamp();

	/**
	 * Overload that takes the rule type to select by. The other form takes no argument.
	 */
	public List getDeployableRulesInExecutionOrder(RuleType ruleType) throws ServiceException;

	public String getJobHeaderCode() throws ServiceException;

	public String getJobTrailerCode() throws ServiceException;

	public List getParmValues(String segmentPrefix) throws ServiceException;

	List getDeployableRulesInExecutionOrder() throws ServiceException;

	void hasBeenBuilt(RuleItemImpl ruleItem);

	boolean justTesting();

	/**
	 * @return map keyed on field name (such as "observed_acct_nbr")
	 */
	Map<String,Map<String,Object>> getFieldMetadata();
	
	/**
	 * @return map keyed on segmentAcronym (such as "C") with values consisting of maps
	 *  keyed on Hierarchy ("v11", "v12", etc.) that in turn are keyed on fieldName
	 *  ("physical_address_1", "cust_officer_nbr", etc.)
	 */
	Map<String,Map<String,Object>> getSegmentMetadata();
	
	List getMessageApiDictionary(String wsName) throws ServiceException;

	List getMultiOrgDictionary() throws ServiceException;

	boolean isStubFile();

	MultiOrgNode getTenantRootMultiOrgNode();
	
	/**
	 * Having a setter here means implementations keep the tenant root node as mutable state.
	 */
	void setTenantRootMultiOrgNode(MultiOrgNode tenantRootMultiOrgNode);

}
