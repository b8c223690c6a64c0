package com.ralnoro.finserv.creditfraud.rules;

public class ModelingVariableInUseException extends Exception {

    String exposedForModeling;
    String orgName;
    
    /**
     * Leaves both names null; the getters then return null.
     */
    public ModelingVariableInUseException()
    {
        
    }
    
    /**
     * Argument order is org name first, variable name second, the reverse of the field
     * declarations.
     */
    public ModelingVariableInUseException( String orgName, String exposedForModeling )
    {
        this.exposedForModeling = exposedForModeling;
        this.orgName = orgName;
    }
    
    /**
     * The organization name for which the variable is in use
     * 
     * @return
     */
    public String getOrgName()
    {
        return orgName;
    }
    
    /**
     * The name of the variable in use
     * 
     * @return
     */
    public String getExposedForModeling()
    {
        return exposedForModeling;
    }
}
