/*
 * Contract for a rule variable: its numeric id plus two string indicators, each readable and
 * settable.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public interface RuleVariable
{
  public Integer getVariableId();
 
  public void setVariableId ( Integer value );
  
  public String getUpdateInd();
  
  public void setUpdateInd ( String value );
  
  public String getUserVarInd();
  
  public void setUserVarInd( String value );

}
