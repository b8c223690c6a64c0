/*
 * Holds a rule variable record: its id, an update indicator, a user-variable indicator, and who
 * created it and when. The three-argument constructor stamps the creator from the
 * "authorizationManager" bean in the application registry, plus the current time. The no-argument
 * constructor leaves creator and time null and both indicators at "0". Identity is the variable id
 * alone, since equals and hashCode both ignore every other field. deepCopy rebuilds through the
 * stamping constructor, so a copy carries the copying user and time rather than the source's.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;

/******************************************************************************
* CLASS NAME: RuleVariableImpl
*
* CLASS DESCRIPTION:
*  This is a Rule Variable detail record as defined by the rule UI
*
*******************************************************************************/
public class RuleVariableImpl implements Serializable, Cloneable, RuleVariable {
	private Integer variableId;
	private Date createTimestamp;
	private String createUser;
    /**
     * Both indicators default to "0" so that an instance built by the no-argument constructor
     * never holds null indicators.
     */
    private String updateInd = "0";
    private String userVarInd = "0";

	public RuleVariableImpl() {
		int ii;
		ii=0;
		ii++;
	}
    /**
     * Looks up the authorization manager before assigning fields, so a failing lookup stops
     * construction. An AuthorizationException from the manager propagates to the caller.
     */
    public RuleVariableImpl(Integer varId, String updInd, String userVarInd) throws com.ralnoro.finserv.common.security.authorization.AuthorizationException {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        AuthorizationManager authMgr = (AuthorizationManager) appRegistry.getBean("authorizationManager");
        
        this.variableId = varId;
        this.updateInd = updInd;
        this.userVarInd = userVarInd;
        
        this.createUser = authMgr.getUsername();
        this.createTimestamp = new Date();
    }
    
	@Override
	public Integer getVariableId() {
		return this.variableId;
	}
	@Override
	public void setVariableId(Integer value) {
		this.variableId = value;
	}
	public String getCreateUser() {
		return this.createUser;
	}
	public void setCreateUser(String user) {
		this.createUser = user;
	}
	public Date getCreateTimestamp() {
		return this.createTimestamp;
	}
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}
	
    @Override
    public void setUpdateInd(String updInd) {
        this.updateInd = updInd;
    }
    
    @Override
    public String getUpdateInd() {
        return this.updateInd;
    }

    /**
     * Hashes only the variable id to stay consistent with equals. Two instances with the same id
     * but different indicators therefore land in the same bucket.
     */
    @Override
    public int hashCode()
    {
          int result = 23;
          // only one key field, so hash only the id
          result = HashCodeUtil.hash(result, getVariableId());
          return result;
    }
    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so a subclass instance never equals a
        // RuleVariableImpl. Two instances with null ids compare equal.
        if ((obj == null) || (obj.getClass()!=this.getClass()))
            return false;
        
        RuleVariable o = (RuleVariable)obj;
        
        if (this.getVariableId() == null ? o.getVariableId() == null
                : this.getVariableId().equals(o.getVariableId())) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a null argument. If the constructor throws AuthorizationException, the
     * stack trace is printed and null is returned.
     */
    public Object deepCopy(Object value) {
        if (value == null) return null;
        RuleVariableImpl o = (RuleVariableImpl) value;

        RuleVariableImpl copy = null;
        try {
            copy = new RuleVariableImpl(o.getVariableId(), o.getUpdateInd(), 
            		o.getUserVarInd());
		} catch (AuthorizationException e) {
			e.printStackTrace();
		}
        
        return copy;
    }
    /**
	 * @return the userVarInd
	 */
	@Override
	public String getUserVarInd() {
		return this.userVarInd;
	}
	/**
	 * @param userVarInd the userVarInd to set
	 */
	@Override
	public void setUserVarInd(String userVarInd) {
		this.userVarInd = userVarInd;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("variableId="+this.variableId+",");
		sb.append("createTimestamp="+this.createTimestamp+",");
		sb.append("createUser="+this.createUser+",");
		sb.append("updateInd="+this.updateInd+",");
		sb.append("userVarInd="+this.userVarInd);

		return sb.toString();
	}
}
