/*
 * Declares getter and setter pairs for a rule variable's integer id and three string indicator
 * fields; it holds no state or logic of its own.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public interface RuleVariable {

   public abstract Integer getVariableId();


   public abstract void setVariableId(Integer variableId);


   public abstract String getUpdateInd();


   public abstract void setUpdateInd(String updateInd);


   public abstract String getUserVarInd();


   public abstract void setUserVarInd(String userVarInd);


   public abstract String getClientInputVarInd();


   public abstract void setClientInputVarInd(String clientInputVarInd);

}
