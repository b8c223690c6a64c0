package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supplies a build with rules, variables, parameter tables, metadata and dictionaries. Most
 * lookups declare ServiceException.
 */
public interface Builder
{
	List getVarsToReadFromInput() throws ServiceException;

	List getAdditionalVarsToPass() throws ServiceException;

	List getAdditionalVarsToArchive() throws ServiceException;

	/**
	 * Returns a map of field names (keys) and all of the values being added to them via components (values).
	 * Map will look something like this if only 2 components are being added to each of two fields:
	 * <PRE>
	 * <TT>
	 * fieldA: [valX, val Y]
	 * fieldB: [valZ, valFoo]
	 * </TT>
	 * </PRE>
	 */
	Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException;
	
	String getExecutorCode() throws ServiceException;
	
	
	String getCreateUser();
	/**
	 * Boxed, so callers should allow for null.
	 */
	Integer getID();
	Integer getBuildNumber();
	/**
	 * @return <SegmentID,List<Map<FieldName, Acronym>>>
	 */
	Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms();
	
	Date getCreateTimestamp();
	/**
	 * Overload taking a rule type; the no-argument form appears further down. In both, the list
	 * order is the execution order.
	 */
	List getDeployableRulesInExecutionOrder(RuleType ruleType)throws ServiceException;
	String getJobHeaderCode() throws ServiceException;
	
	String getJobTrailerCode() throws ServiceException;
	
	List getParmValues(String tableName) throws ServiceException;
	void hasBeenBuilt(RuleItem rule);
	
	boolean justTesting();
	
	/**
	 * @return a Map of xref metadata
	 * <br>Map<[xref table entity 1],[Map metadata native to entity]>
	 * <br>Map<[Field_Name,[Map<[metadata_cd],[value_txt]>]>>
	 */
	Map<String,Map<String,Object>> getFieldMetadata();
	
	/**
	 * @return a Map of xref metadata
	 * <br>Map<[xref table entity 1],[Map metadata native to entity]>
	 * <br>Map<[Field_Name,[Map<[metadata_cd],[value_txt]>]>>
	 */
	Map<String,Map<String,Object>> getSegmentMetadata();
	
	/**
	 * @return a Map of xref metadata
	 * <br>Map<[xref table entity 1],[Map metadata native to entity]>
	 * <br>Map<[entity_value_txt,[Map<[metadata_cd],[value_txt]>]>>
	 */
	Map<String,Map<String,Object>> getComponentMetadata();
	
	List getMessageApiDictionary(String subSystemCode) throws ServiceException;
	
	List getMultiOrgDictionary() throws ServiceException;

	
	/**
	 * Determines if only a stub file is to be built.
	 */
	boolean isStubFile();



	/**
	 * Returns whatever setTenantRootMultiOrgNode last stored; the two calls come as a pair.
	 */
	MultiOrgNode getTenantRootMultiOrgNode();

	void setTenantRootMultiOrgNode(MultiOrgNode root);
	
	List getDeployableRulesInExecutionOrder() throws ServiceException;
	
	List<BuildItem> getHistoricalRules(RuleType rt);

	/**
	 * Determines if the transaction sample is used for the rule fired bits.
	 */
	boolean useTransactionSampleForRuleFiredBits();


	/**
	 * If outputting simulated model archive segment
	 */
	boolean useSimulatedMEH();

	/**
	 * List of the system models
	 */
	List<String> getModelsDictionary() throws ServiceException;

	/**
	 * List of the user variables
	 */
	LinkedHashMap getDeployableUserVariables() throws ServiceException;
}
