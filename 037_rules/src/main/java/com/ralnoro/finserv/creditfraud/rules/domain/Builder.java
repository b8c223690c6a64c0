/*
 * Contract for the object that supplies a build's inputs: the variable lists to read, pass and
 * archive, combined component field values, executor code, job header and trailer code, deployable
 * rules in execution order, parameter values, field and segment metadata, dictionaries and models.
 * Most of these lookups may throw ServiceException. It also records each built rule item through
 * hasBeenBuilt and holds the tenant's root multi-org node.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Builder
  {
  public List getVarsToReadFromInput()
    throws ServiceException;
  public List getAdditionalVarsToPass()
    throws ServiceException;
  public List getAdditionalVarsToArchive()
    throws ServiceException;
  public Map<String, Set<String>> getCombinedComponentFieldValues()
    throws ServiceException;
  public String getExecutorCode()
    throws ServiceException;
  public String getCreateUser();
  public Integer getID();
  public Integer getBuildNumber();
  public Date getCreateTimestamp();
  /**
   * This overload takes a RuleType; a form without arguments is declared at the end of the
   * interface.
   */
  public List getDeployableRulesInExecutionOrder(RuleType ruleType)
    throws ServiceException;
  public String getJobHeaderCode()
    throws ServiceException;
  public String getJobTrailerCode()
    throws ServiceException;
  public List getParmValues(String ruleTypeName)
    throws ServiceException;
  public void hasBeenBuilt(RuleItemImpl ruleItem);
  public boolean justTesting();
  public Map<String, Map<String, Object>> getFieldMetadata();
  public Map<String, Map<String, Object>> getSegmentMetadata();
  public List getMessageApiDictionary(String segShortNm)
    throws ServiceException;
  public List getMultiOrgDictionary()
    throws ServiceException;
  public List getModels()
    throws ServiceException;
  public boolean isStubFile();
  public MultiOrgNode getTenantRootMultiOrgNode();
  public void setTenantRootMultiOrgNode(MultiOrgNode tenantRootNode);
  public List getDeployableRulesInExecutionOrder()
  throws ServiceException;
  }
