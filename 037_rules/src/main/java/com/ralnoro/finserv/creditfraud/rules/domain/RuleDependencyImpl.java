package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds a rule dependency (a prerequisite of a rule defined by a user).
 * No ruleItems are kept as references. In their place only the base rule ids are stored!<br>
 * Each rule can have 0 to n prerequisites, whereby each prerequisite can be referenced by m rules.
 */
public class RuleDependencyImpl implements Serializable, Cloneable, RuleDependency {

	//FIELDS
	private Integer baseRuleId; //the id of the base rule, on which other rules depend.
	private Date createTimestamp;
	private String createUser;
	
	//Constructors
	public RuleDependencyImpl(){
		// Leaves every field null; equals calls getBaseRuleId().equals, so baseRuleId must be set
		// before this object is compared.
		int ii = 0;
		ii++;
	}

	/**
	 * Stamps the dependency with the user name from the registry's "authorizationManager" bean and
	 * the current time; only the base rule id comes from the caller.
	 */
	public RuleDependencyImpl(Integer baseRuleID) throws AuthorizationException{
		AppRegistry appRegistry =  AppRegistryFactory.getAppRegistry();
		AuthorizationManager authMgr = (AuthorizationManager)appRegistry.getBean("authorizationManager");
		baseRuleId = baseRuleID;
		createUser = authMgr.getUsername();
		createTimestamp = new Date();
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("baseRuleId=" + baseRuleId).append(",");
		sb.append("createTimeStamp=" + createTimestamp).append(",");
		sb.append("createUser=" +  createUser);
		return sb.toString();
	}
	
	//GETTERS and SETTERS
	public Integer getBaseRuleId() {
		return baseRuleId;
	}

	public void setBaseRuleId(Integer value) {
		baseRuleId = value;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String user) {
		createUser = user;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}


	/* Implementations of the inherited methods */
	
	/**
	 * Generates a hashcode for the rule dependency from its baseRuleId.
	 * 
	 * @return hasCode
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int result = 23; 
		// Uses only baseRuleId, matching equals.
		result = HashCodeUtil.hash( result, getBaseRuleId());
		return result;
	}

	/**
	 * Compare with argument whether the rule dependency is same.
	 * Only the baseRuleId is compared with each other.
	 * 
	 * @param obj
	 * @return true if same otherwise false
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == null){
			return false;
		}
		// Requires the exact same class, and compares only baseRuleId, so creator and timestamp
		// never affect equality or Set membership.
		if ((obj.getClass() == this.getClass())) {
			RuleDependency o = (RuleDependency) obj;
			if (this.getBaseRuleId().equals(o.getBaseRuleId())) {
			return true;
			}
		}
		return false;
	}
	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone(){
		Cloneable theClone = null;
		try {
			// The copy is stamped with the current user and time, not the original's; on
			// AuthorizationException null is returned.
			theClone = new RuleDependencyImpl(this.getBaseRuleId());
		} catch (AuthorizationException e) {
			e.printStackTrace();
		}
		return theClone;
	}
	
	public Object deepCopy(Object value){
		if(value == null) return null;
		RuleDependencyImpl o = (RuleDependencyImpl)value;
		RuleDependencyImpl copy = null;
		try {
			// Same stamping as clone; value must be a RuleDependencyImpl or the cast throws
			// ClassCastException.
			copy = new RuleDependencyImpl(o.getBaseRuleId());
		} catch (AuthorizationException e) {
			e.printStackTrace();
		}
		
		return copy;
	}
	
	
}
