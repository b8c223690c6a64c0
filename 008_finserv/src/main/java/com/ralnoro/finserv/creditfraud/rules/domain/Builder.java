package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Builder generates code based on a build specification.
 */
public interface Builder
{
    /**
     * @return names of fields that are to be read from the input
     * @throws ServiceException 
     */
    public List getVarsToReadFromInput() throws ServiceException;

    /**
     * @return names of additional fields that are to be passed
     * @throws ServiceException 
     */
    public List getAdditionalVarsToPass() throws ServiceException;


    /**
     * @return names of additional fields that are to be archived
     * @throws ServiceException 
     */
    public List getAdditionalVarsToArchive() throws ServiceException;

    /**
     * Each key maps to a Set, so a value appears at most once per key.
     */
    public Map<String, Set<String>> getCombinedComponentFieldValues()throws ServiceException;
    
    /**
     * Returns the executor code for this build.
     * @throws ServiceException 
     */
    public String getExecutorCode() throws ServiceException;

    /**
     * @return user id of person who created this build
     */
    public String getCreateUser();

    /**
     * @return id of this build
     */
    public Integer getID();

    public Integer getBuildNumber();
    
    /**
     * @return date/time this build was created
     */
    public Date getCreateTimestamp();

    /**
     * @param ruleType ruleType
     * @return List of rules in execution order
     * @throws ServiceException 
     */
    public List getDeployableRulesInExecutionOrder(RuleType ruleType) throws ServiceException;
    
    /**
     * @return code that is to be inserted into the "header" section of the generated code
     * @throws ServiceException 
     */
    public String getJobHeaderCode() throws ServiceException;

  /**
   * @return code that is to be inserted into the "trailer" section of the generated code
     * @throws ServiceException 
   */
    public String getJobTrailerCode() throws ServiceException;

    /**
     * @throws ServiceException 
     */
    public List getParmValues(String p) throws ServiceException;
    
    /**
     * Invoked when the given rule has been built.
     */
    public void hasBeenBuilt(RuleItem rule);
  
    /**
     * @return true if this build is just for testing purposes
     */
    public boolean justTesting();

    
    /**
     * @return field metadata, keyed by entity name and then by field name
     */
    public Map<String, Map<String, Object>> getFieldMetadata();
    
    /**
     * @return segment metadata, keyed by segment name and then by field name
     */
    public Map<String, Map<String, Object>> getSegmentMetadata();
    
    
    /**
     * Returns Message api dictionary.
     *
     * @param fullyQualifiedClassName --  fully qualified class name identifying the class implementing the Message
     * @throws ServiceException
     */
    public List getMessageApiDictionary(String fullyQualifiedClassName)
      throws ServiceException;
    
    /**
     * Returns the list of MultiOrg API dictionary entries.
     *
     * @throws ServiceException
     */
    public List getMultiOrgDictionary()
      throws ServiceException;

    /**
     * Returns true if this build will generate code which is just a stub.
     */
    public boolean isStubFile();

    /**
     * Returns the tenant root multi-org node.
     * @return the tenant root multi-org node.
     */
    public MultiOrgNode getTenantRootMultiOrgNode();

    /**
     * Sets the tenant root multi-org node.
     */
    public void setTenantRootMultiOrgNode(MultiOrgNode node);

    /**
     * Overload without a RuleType, so it takes no type to select rules by.
     */
    public List getDeployableRulesInExecutionOrder() throws ServiceException;
    
    /**
     * BuildImpl's method with this signature always returns null, so callers should allow for a
     * null list.
     */
    public List<BuildItem> getHistoricalRules(RuleType ruleType);
    
    /**
     * Takes no arguments. BuildImpl's method of the same name always returns false.
     */
    public boolean useTransactionSampleForRuleFiredBits(); 
    
    /**
     * Takes no arguments. BuildImpl's method of the same name always returns false.
     */
    public boolean useSimulatedMEH();
}
