package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.util.Date;

/**
 * Persisted rule fired slot assigned to a rule.
 * 
 */
public class RuleFiredSlotImpl extends AbstractPersistedEntity implements RuleFiredSlot {

	/**
	 * The fields are stored as given with no checks. deleted marks the slot without removing it,
	 * and tenantMultiOrgId ties the slot to one multi-org tenant.
	 */
	private Integer id;

	private Integer ruleID;

	private String createUser;

	private Date createTimestamp;

	private String lastUpdateUser;

	private Date lastUpdateTimestamp;

	private Short lockVersion;

	private boolean deleted;
	
	private Integer tenantMultiOrgId;

	/**
	 * Default constructor
	 */
	public RuleFiredSlotImpl () {

	}

	/**
	 * Constructs a new instance of RuleFiredSlot of the given id.
	 */
	public RuleFiredSlotImpl (int id) {
		// The int is boxed before it is stored, so getId never returns null for an object built
		// this way.
		this.setId (new Integer (id));
	}

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getId()
	 */
	public Integer getId() {
		return id;
	}

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#setId(java.lang.Integer)
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getRuleId()
	 */
    public Integer getRuleId() {
        return ruleID;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#setRuleId(Integer)
     */
    public void setRuleId(Integer ruleID) {
        this.ruleID = ruleID;
    }



	/**
	 * @return the lock version
	 */
	private Short getLockVersion() {
		return lockVersion;
	}

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getCreateTimestamp()
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	/** 
	 * @param createTimestamp the creation time to set
	 */
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getCreateUser()
	 */
	public String getCreateUser() {
		return createUser;
	}

	/** 
	 * @param createUser the creating user to set
	 */
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getLastUpdateTimestamp()
	 */
	public Date getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	/** 
	 * @param lastUpdateTimestamp the last update time to set
	 */
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getLastUpdateUser()
	 */
	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	/** 
	 * @param lastUpdateUser the last updating user to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		this.lastUpdateUser = lastUpdateUser;
	}

	/** 
	 * @return whether this slot is marked as deleted
	 */
	public final boolean getDeleted() {
		// Both accessors are final, so subclasses cannot change how the deleted mark is read or
		// written.
		return deleted;
	}

	/** 
	 * @param deleted whether this slot is marked as deleted
	 */
	public final void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Output looks like "slot: RuleFiredSlot 7: , ruleID=3, createUser=null, ...". User names
		// are trimmed, and a null user prints as "null".
		StringBuffer sb = new StringBuffer("slot: ");

		sb.append("RuleFiredSlot " + id + ": ");
		sb.append (", ruleID=" + ruleID);
		sb.append (", createUser=" + (createUser == null ? "null" : createUser.trim()));
		sb.append (", createTimeStamp=" + createTimestamp);
		sb.append (", lastUpdateuser=" + (lastUpdateUser == null ? "null" : lastUpdateUser.trim()));
		sb.append (", lastUpdateTimestamp=" + lastUpdateTimestamp);
		sb.append (", lockVersion=" + lockVersion);
		sb.append (", deleted=" + deleted);

		return sb.toString();
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getTenantMultiOrgId()
	 */
	public Integer getTenantMultiOrgId() {
		return this.tenantMultiOrgId;
	}
	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#setTenantMultiOrgId(java.lang.Integer)
	 */
	public void setTenantMultiOrgId(Integer multiOrgId) {
		this.tenantMultiOrgId = multiOrgId;
	}
}
