package com.ralnoro.finserv.creditfraud.rules;

/**
 * Carries the lookup list name together with the rule and build it is deployed with
 * 
 */

public class LookupListIndsDeployedException extends Exception
{
  private static final long serialVersionUID = -149420356848080436L;

  /**
   * The list name with the rule id, version and build it is deployed with. All are set only
   * through setters and stay null until then.
   */
  private String listName;
  private Integer baseRuleId;
  private Integer ruleVersion;
  private Integer buildId;

  public LookupListIndsDeployedException()
  {
  }

  public LookupListIndsDeployedException(String message)
  {
    super(message);
  }

  public LookupListIndsDeployedException(Throwable cause)
  {
    super(cause);
  }

  public LookupListIndsDeployedException(String message, Throwable cause)
  {
    super(message);
  }

  /**
   * @return the listName
   */
  public String getListName()
  {
    return listName;
  }

  /**
   * @param listName
   *          the listName to set
   */
  public void setListName(String listName)
  {
    this.listName = listName;
  }

  /**
   * @return the baseRuleId
   */
  public Integer getBaseRuleId()
  {
    return baseRuleId;
  }

  /**
   * @param baseRuleId
   *          the baseRuleId to set
   */
  public void setBaseRuleId(Integer baseRuleId)
  {
    this.baseRuleId = baseRuleId;
  }

  /**
   * @return the ruleVersion
   */
  public Integer getRuleVersion()
  {
    return ruleVersion;
  }

  /**
   * @param ruleVersion
   *          the ruleVersion to set
   */
  public void setRuleVersion(Integer ruleVersion)
  {
    this.ruleVersion = ruleVersion;
  }

  public void setBuildId(Integer buildId)
  {
    this.buildId = buildId;
  }

  public Integer getBuildId()
  {
    return this.buildId;
  }
}
