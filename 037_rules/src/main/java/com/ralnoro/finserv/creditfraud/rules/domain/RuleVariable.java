package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * A rule variable identified by its variable id. The update indicator is kept as a string, not a
 * boolean.
 */
public interface RuleVariable {

    /**
     * @return variable id
     */
    public Integer getVariableId();
    
    /**
     * Sets variable id
     */
    public void setVariableId(Integer variableId);
    
    /**
     * Sets update indicator
     */
    public void setUpdateInd(String updateInd);
    
    /**
     * @return update indicator
     */
    public String getUpdateInd();   
    
}
