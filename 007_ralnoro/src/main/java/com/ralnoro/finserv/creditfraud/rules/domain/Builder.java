package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Build interface used by rule builders for things such as determining how to build each rule based on what has been built.
 *
 */
public interface Builder {
    /**
     *
     * Gets all variables (segment fields) required by the rules in this builder
     *
     * @return List of variables
     * @throws ServiceException if one of the data provider's throws one
     */
	List getVarsToReadFromInput() throws ServiceException;

	/**
	 * Raw lists; the element type is left to the implementation.
	 */
	List getAdditionalVarsToPass() throws ServiceException;

	List getAdditionalVarsToArchive() throws ServiceException;

	/**
	 * Gets the combined set of field values per component
	 */
	Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException;

	String getExecutorCode() throws ServiceException;


	/**
	 * Gets identifier of user who created this builder
	 * @return
	 */
	String getCreateUser();

	/**
	 * Gets identifier of this builder
	 * @return
	 */
	Integer getID();

	/**
	 * Gets the build number of this builder
	 * @return
	 */
	Integer getBuildNumber();


	/**
	 * Keyed by String, whereas Build keeps a similar map keyed by Integer.
	 */
	Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms();

	/**
	 * Gets create time of this builder
	 * @return
	 */
	Date getCreateTimestamp();


	/**
	 * Gets a list of deployable rules (rules with a status of Deploy) in their execution order.
	 *
	 *@param ruleType If not null, only rules of the specified type are returned.
	 *
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	List getDeployableRulesInExecutionOrder( RuleType ruleType ) throws ServiceException;
	@SuppressWarnings("rawtypes")
	List getDeployableRulesInExecutionOrder() throws ServiceException;


	/**
	 * Gets template header def
	 *
	 * @return
	 */
	String getJobHeaderCode() throws ServiceException;

	/**
	 * Gets template trailer def
	 *
	 * @return
	 */
	String getJobTrailerCode() throws ServiceException;

	/**
	 * Retrieves the parameter value for the given parameter code.
	 *
	 * @param parmCode parameter code
	 * @return list of parameter codes to the right of the supplied parameterCode.
	 */
	@SuppressWarnings("rawtypes")
	List getParmValues( String parmCode ) throws ServiceException;

	/**
	 * Sets state of build items to built in DB.
	 *
	 * @param ruleItem RuleItem to be marked as built in DB
	 */
	void hasBeenBuilt(RuleItem ruleItem);

	/**
	 * Gets a boolean to return true of it is just testing or not.
	 */
	boolean justTesting();

	/**
	 * Gets the fieldMetadata map which includes varId, internalName, numericFmtString, etc.
	 */
	Map<String, Map<String, Object>> getFieldMetadata();


	/**
	 * Segment and component metadata share the String-keyed map-of-maps shape of getFieldMetadata.
	 */
	Map<String, Map<String, Object>> getSegmentMetadata();

	Map<String, Map<String, Object>> getComponentMetadata();


	/**
	 * The entry year is passed as a String, not a number.
	 */
	List getMessageApiDictionary( String entryYear  ) throws ServiceException;

	List getMultiOrgDictionary() throws ServiceException;


	/**
	 * is this a stub?
	 */
	boolean isStubFile();

	/**
	 * The tenant root node is both read and set through this interface, so implementations hold it
	 * as mutable state.
	 */
	MultiOrgNode getTenantRootMultiOrgNode();
	void setTenantRootMultiOrgNode( MultiOrgNode node );
	/**
	 * BuildImpl has methods with these names that return null and false, but it does not implement
	 * Builder.
	 */
	List<BuildItem> getHistoricalRules( RuleType ruleType );
	boolean useTransactionSampleForRuleFiredBits();
	boolean useSimulatedMEH();
}
