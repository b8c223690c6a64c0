package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * This class defines a rule's dependency on another rule.
 * 
 */
public class RuleDependencyImpl implements Serializable, Cloneable, RuleDependency {

	/**
	 * Equality and hashing rest on baseRuleId alone. createUser and createTimestamp are only a
	 * record of who made the dependency and when.
	 */
	private Integer baseRuleId;

	private Date createTimestamp;

	private String createUser;

	/**
	 * Default constructor
	 */
	public RuleDependencyImpl() {
		int ii = 0;
		ii++;
	}

	/**
	 * constructor for building a RuleDependency
	 * @param baseRuleID the ruleID that this rule depends on
	 * @throws AuthorizationException is thrown when there is a problem in determining the username.
	 */
	public RuleDependencyImpl(Integer baseRuleID) throws AuthorizationException {
		// The creating user comes from the "authorizationManager" bean in the application
		// registry, so this constructor only works once that registry is available.
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		AuthorizationManager authMgr = (AuthorizationManager) appRegistry.getBean("authorizationManager");

		this.baseRuleId = baseRuleID;
		this.createUser = authMgr.getUsername(); 
		// The timestamp is taken when the object is built, not when it is stored.
		this.createTimestamp = new Date();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("baseRuleId=" + baseRuleId).append(",");
		sb.append("createTimeStamp=" + createTimestamp).append(",");
		sb.append("createUser=" + createUser);

		return sb.toString();
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency#getBaseRuleId()
	 */
	public Integer getBaseRuleId() {
		return baseRuleId;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency#setBaseRuleId(java.lang.Integer)
	 */
	public void setBaseRuleId(Integer val) {
		baseRuleId = val;
	}

	/**
	 * @return the user who created this dependency
	 */
	public String getCreateUser() {
		return createUser;
	}

	/**
	 * @param user the user who created this dependency
	 */
	public void setCreateUser(String user) {
		createUser = user;
	}

	/**
	 * @return the time this dependency was created
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	/**
	 * @param createTimestamp the time this dependency was created
	 */
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Seeded with 23 and mixed with baseRuleId only, matching equals, so two dependencies on
		// the same base rule hash alike.
		int result = 23;
		result = HashCodeUtil.hash(result, this.getBaseRuleId());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {

		// An exact class match is required, so an instance of a subclass never equals a
		// RuleDependencyImpl.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		else {
			RuleDependency o = (RuleDependency) obj;
			// Two dependencies on the same base rule are equal even when different users made them
			// at different times, so a Set keeps just one of them.
			if (this. getBaseRuleId().equals(o.getBaseRuleId())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns a copy of the given RuleDependencyImpl object, created for the current user
	 * @param value
	 * @return a copy of the RuleDependencyImpl object
	 */
	public Object deepCopy(Object value) {
		if (value == null) {
			return null;
		}

		RuleDependencyImpl o = (RuleDependencyImpl) value;
		RuleDependencyImpl copy = null;
		try {
			// The copy keeps only baseRuleId. Its user and timestamp are the current user's and
			// the present time, not those of the source.
			copy = new RuleDependencyImpl(o.getBaseRuleId());
		} catch (AuthorizationException e) {
			// If the username cannot be determined, the trace is printed and null is returned.
			e.printStackTrace();
		}

		return copy;
	}
}
