/*
 * Persistent entity that links a rule id to a tenant multi-org id and carries the usual audit
 * fields: create and update user and time, a lock version and a deleted flag. It extends
 * AbstractPersistedEntity and implements RuleFiredSlot. Apart from toString, the class only stores
 * and returns values; it performs no validation and has no derived state.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.common.domain.AbstractPersistedEntity;

import java.util.Date;

/**
 * Contains the rule firing information for a rule.
 */
public class RuleFiredSlotImpl extends AbstractPersistedEntity implements RuleFiredSlot {

    // Table structure fields:
    private Integer id;
    /**
     * Rule the slot belongs to; the accessors name it getRuleId and setRuleId to match the
     * interface.
     */
    private Integer ruleID;
    private String createUser;
    private Date createTimestamp;
    private String lastUpdateUser;
    private Date lastUpdateTimestamp;
    private Short lockVersion;
    /**
     * Soft-delete flag; the accessors are final, so subclasses cannot change how it is read or
     * written.
     */
    private boolean deleted;
    
    /**
     * Tenant org key, the value by which RuleItem groups slots in
     * getRuleFiredSlotsByTenantMultiOrgId.
     */
    private Integer tenantMultiOrgId;

    /**
     * Default public constructor.
     */
    public RuleFiredSlotImpl() {
        super();
    }

    /**
     * Constructor which takes an int for an id.
     * 
     * @param id
     */
    public RuleFiredSlotImpl(int id) {
        super();
        // Boxes the int id through setId, so the id given to this constructor is never null.
        this.setId(new Integer(id));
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

    public Integer getRuleId() {
        return ruleID;
    }

    public void setRuleId(Integer ruleID) {
        this.ruleID = ruleID;
    }

    /**
     * @return Short lockVersion
     */
    private Short getLockVersion() {
        return lockVersion;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getCreateTimestamp
     * ()
     */
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getCreateUser
     * ()
     */
    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getLastUpdateTimestamp
     * ()
     */
    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getLastUpdateUser
     * ()
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    public final boolean getDeleted() {
        return deleted;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Get toString
     * 
     * @return String containing fields in this RuleFiredSlot
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("slot: ");
        sb.append("RuleFiredSlot " + id + ": ");
        sb.append(", ruleID=" + ruleID);
        // User names are trimmed for display, and a null name is printed as the text "null".
        sb.append(", createUser=" + (createUser != null ? createUser.trim() : "null"));
        sb.append(", createTimeStamp=" + createTimestamp);
        sb.append(", lastUpdateuser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : "null"));
        sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
        sb.append(", lockVersion=" + lockVersion);
        sb.append(", deleted=" + deleted);
        return sb.toString();
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot#getTenantMultiOrgId
     * ()
     */
    public Integer getTenantMultiOrgId() {
        return tenantMultiOrgId;
    }

    public void setTenantMultiOrgId(Integer multiOrgId) {
        this.tenantMultiOrgId = multiOrgId;
    }

}
