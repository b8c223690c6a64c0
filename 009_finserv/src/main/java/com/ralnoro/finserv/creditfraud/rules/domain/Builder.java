package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  This defines the methods that manage the building of rules and code. Base transactional domain classes implement these methods
 *  and must provide all of the data to build rules code.
 */
public interface Builder {

	/**
	 * This returns a list of variables that should be read from the input segment.
	 * 
	 * @return
	 */
	abstract List getVarsToReadFromInput() throws ServiceException;

	/**
	 * This returns a list of variables that are not used in rules, but are either derived or otherwise needed and
	 * should be tracked by the rules executor so they will appear in the logging input files.
	 * @return
	 * @throws ServiceException
	 */
	List getAdditionalVarsToPass() throws ServiceException;

	/**
	 * This returns a list  of variables that are not used to process a transaction but are needed to archive data.  Like,
	 * for example, the datetime, alert type, version id, etc.  This typically maps to a set of variables that must go into every input,
	 * and this list will be used by the build process to know what set of variables to preserve if someone were
	 * to thhink that they could remove them.
	 *
	 * @return
	 * @throws ServiceException
	 */
	List getAdditionalVarsToArchive() throws ServiceException;

	/**
	 * This will return the set of all values used in all multi-org component fields used as selectors in the build list.  For a codebuilder,
	 * only fields of type 20 are returned, which are single line item drop downs used for selection.  This list is used to distribute subsets of rules to
	 * different multi-org entities, and must include both values that will appear in fields that are being selected upon, as well as values
	 * used in multi-org entity selector variables.  This list should, in most cases, include all values in these fields even if not actually
	 * used in the build list so that transaction data will not crash if set to a value that's unexpected.
	 * @return
	 * @throws ServiceException
	 */
	public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException;

	/**
	 * @return: String of assembler code for the executor program
	 */
	String getExecutorCode() throws ServiceException;

	String getCreateUser();

	Integer getID();

	/**
	 * @return build number if this is a build, else null
	 */
	Integer getBuildNumber();

	Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms();

	Date getCreateTimestamp();

	/**
	 * @param kind: One of the RT_* types.  Valid types that can be put into a BUILD get passed in.
	 * @return
	 * @throws ServiceException
	 */
	List getDeployableRulesInExecutionOrder(RuleType kind) throws ServiceException;

	String getJobHeaderCode() throws ServiceException;

	/**
	 * A job trailer is an optional generated section of code emitted after everything else.  It's optional and may be an empty string.
	 * @return
	 * @throws ServiceException
	 */
	String getJobTrailerCode() throws ServiceException;

	/**
	 * This fetches the unique list of all parameter set digest parameters for all parameter sets across all rules emitting the same parameter.
	 *
	 * Each value in the returned list is an array in the form [digest value, nbr of bytes of digest left, defaulted parameterset value for digest]
	 *
	 * If a variable is used by multiple rules, and it is of type variable, then its digest definitions are expected to be the same in all rules in
	 * which it is used.  However, if you have a varchar parameter, and enable digest on it, then you might have many different lengths, meaning
	 * there will be many different digest values for a single varchar keystring.
	 * @param parmType:  One of the CPT_*** constants.
	 * @return
	 */
	List getParmValues(String parmType) throws ServiceException;

	void hasBeenBuilt(RuleItem builtInstance);

	boolean justTesting();

	Map<String, Map<String, Object>> getFieldMetadata();

	Map<String, Map<String, Object>> getSegmentMetadata();

	Map<String, Map<String, Object>> getComponentMetadata();

	/**
	 * This call returns the dictionary for the named message API so that the caller can map entity #'s back to entities.
	 * @param messageApiName
	 * @return
	 * @throws ServiceException
	 */
	List getMessageApiDictionary(String messageApiName) throws ServiceException;

	/**
	 * This returns a list of all of the top level multi-org level items in the dictionary.  This is used
	 * to prompt users for the multi-org level value.
	 * @return
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	List getMultiOrgDictionary() throws ServiceException;

	/**
	 * This will return true if this file refers to a stub of a file rather than the definitive final version.  Stub files
	 * (also referred to as "dummy" files) have minimal information (like name and ID) containing information about the
	 * item, but without having a definitive set of information (like description, object values attached.)
	 */
	boolean isStubFile();

	MultiOrgNode getTenantRootMultiOrgNode();

	void setTenantRootMultiOrgNode(MultiOrgNode tenantRootNode);

	List getDeployableRulesInExecutionOrder() throws ServiceException;

	/**
	 * This returns a list of build items referring to items used by the builder (or some subset of
	 * items in the list thereof.)
	 *
	 * The data fetched is a summary and contains a very small number of attributes.
	 */
	List<BuildItem> getHistoricalRules(RuleType buildItemType);

	public boolean useTransactionSampleForRuleFiredBits();
	public boolean useSimulatedMEH();
	public List<String> getModelsDictionary() throws ServiceException;
	
	public boolean isDebug();

    public LinkedHashMap getDeployableUserVariables() throws ServiceException;
}
