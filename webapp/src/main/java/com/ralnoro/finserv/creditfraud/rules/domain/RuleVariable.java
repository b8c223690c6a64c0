package com.ralnoro.finserv.creditfraud.rules.domain;

public interface RuleVariable
{
  Integer getVariableId();
  void setVariableId(Integer val);

  /**
   * Indicators are strings; the shown implementation treats only "1" as set and any other value as
   * not set.
   */
  String getUpdateInd();
  void setUpdateInd(String updateInd);
  String getUserVarInd();
  void setUserVarInd(String userVarInd);
  String getClientInputVarInd();
  void setClientInputVarInd(String clientVarInd);
  /**
   * Null until the variable is deployed; hasBeenDeployed checks exactly this.
   */
  Integer getBeginBuildId();

  /**
   * Returns <code>true</code> when this variable is a User Variable,
   * <code>false</code> otherwise.
   */
  boolean isUserVariable();

  /**
   * Returns <code>true</code> when this variable is a Client Input Variable,
   * <code>false</code> otherwise.
   */
  boolean isClientInputVar();

  /**
   * Returns <code>true</code> when this variable is neither a User Variable
   * nor a Client Input Variable.  Returns <code>false</code> otherwise.
   */
  boolean isStaticVariable();

  /**
   * Has this rule variable been deployed in a build?
   *
   * @return <code>true</code> when the variable has a begin build id,
   * <code>false</code> otherwise
   */
  boolean hasBeenDeployed();
  String getVariableName();
  String getVariableBusinessName();
}
