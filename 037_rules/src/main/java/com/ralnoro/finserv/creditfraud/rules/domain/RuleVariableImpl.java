package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Equality and hash code use only variableId, so two instances with the same id are
 * interchangeable in sets and maps, whatever their other fields hold.
 */
@SuppressWarnings("serial")
public class RuleVariableImpl implements Serializable, Cloneable, RuleVariable {
 
    private Integer variableId;
 
    private Date createTimestamp;
    
    private String createUser;
    
    /**
     * Instances built with the no-argument constructor start with "0".
     */
    private String updateInd = "0";
    
    /**
     *  Default Constructor
     */
    public RuleVariableImpl() {
        int ii = 0;
        ii++;
    }
    
    /**
     *  Constructor
     *
     * @param	variableId Rule Variable Identifier
     * @param	updateInd update ind
     */
    public RuleVariableImpl(Integer variableId, String updateInd) throws AuthorizationException {
        // Reads the current user through the application registry. This constructor therefore
        // needs the authorizationManager bean available, and any AuthorizationException goes to
        // the caller.
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        AuthorizationManager authMgr = (AuthorizationManager)appRegistry.getBean("authorizationManager");
        
    	this.variableId = variableId;
    	this.updateInd = updateInd;
    	this.createUser = authMgr.getUsername();
    	this.createTimestamp = new Date();
    }

    /**
     * Rule Variable unique identifier
     * @return variableId
     */
    public Integer getVariableId() {
        return variableId;
    }

    /**
     * @param value variable id
     */
    public void setVariableId(Integer value) {
        this.variableId = value;
    }

    /**
     * User who created this record
     *
     * @return    createUser
     */
    public String getCreateUser() {
        return createUser;
    }

    /**
     * @param user who created this variable
     */
    public void setCreateUser(String user) {
        this.createUser = user;
    }

    /**
     * Date when variable was created
     * @return createTimestamp
     */
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * @param createTimestamp when this variable was created
     */
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * Update ind
     * @return updateInd
     */
    public String getUpdateInd() {
        return updateInd;
    }

    /**
     * @param updateInd update indicator
     */
    public void setUpdateInd(String updateInd) {
        this.updateInd = updateInd;
    }
    //------------ end of bean methods ------------------//

    
	/**
	 * @return int  hashCode
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int result = 23;
		result = HashCodeUtil.hash(result, this.getVariableId());
		return result;
	}

	/**
	 * @param  obj  Other Object to compare against
     * @return  boolean equality check
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == null) return false;

		// Requires an exact class match, so a subclass instance is never equal to this one. An
		// instance with a null variableId is equal only to itself.
		if (obj.getClass() == this.getClass()) {
			RuleVariable  o = (RuleVariable)obj;
			if (this == obj || (this.getVariableId() != null && this.getVariableId().equals(o.getVariableId()))){
				return true;
			}
		}
		return false;
	}

	/**
	 * @return an Object that contains proper clone
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		Cloneable theClone = null;
		try {
			// Builds a new instance through the constructor rather than Object.clone. createUser
			// and createTimestamp therefore take the current user and time instead of the source's
			// values. Returns null if the user lookup throws.
			theClone = new RuleVariableImpl(this.getVariableId(), this.getUpdateInd());
		} catch (AuthorizationException e) {
			e.printStackTrace();
		}
		return theClone;
	}

	/**
	 * @param value Object to clone
	 * @return an Object that contains proper clone
	 */
	public Object deepCopy(Object value){
		if (value == null) return null;
		// value must be a RuleVariableImpl. The copy follows the same rules as clone, including
		// null on an authorization failure.
		RuleVariableImpl o = (RuleVariableImpl)value;
		RuleVariableImpl copy = null;
		try {
			copy = new RuleVariableImpl(o.getVariableId(), o.getUpdateInd());
		} catch (AuthorizationException e) {
			e.printStackTrace();
		}
		return copy;
	}

	
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("variableId=" + variableId + ",");
        sb.append("createTimestamp=" + createTimestamp + ",");
        sb.append("createUser=" + createUser + ",");
        sb.append("updateInd=" + updateInd);
        
        return sb.toString();
    }

}
