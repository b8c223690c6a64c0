/*
 * Holds one dependency on a rule identified by its base rule id, together with the creator, the
 * creation time, a STRONG or WEAK type and an optional linked rule item. The two-argument
 * constructor stamps the current time and sets STRONG. The no-argument constructor leaves every
 * field null except the type, which starts as STRONG from its initializer. Equality and the hash
 * code use only baseRuleId, so two dependencies on the same base rule are duplicates in sets and
 * maps whatever their type, user or timestamp.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;
import java.util.Date;

public class RuleDependencyImpl implements Serializable, RuleDependency {
    private static final long serialVersionUID = 7188079427524670121L;

    private Integer baseRuleId;
    private String createUser;
    private Date createTimestamp;
    private DependencyTypes dependencyType = DependencyTypes.STRONG;
    private RuleItemImpl rule;
    
    /**
     * Defines the dependency types.  There are currently only two 
     * possible values: <code>STRONG</code> and <code>WEAK</code>.
     */
    public enum DependencyTypes {
    	STRONG, WEAK
    };
    
    public RuleDependencyImpl() {
    }

    /**
     * Construct a new rule dependency.
     * 
     * @param baseRuleID
     *            base ruleID of dependent rule.
     * @param username
     *            username to allocated to object and specified as creator
     */
    public RuleDependencyImpl(Integer baseRuleID, String username) {
        baseRuleId = baseRuleID;
        createUser = username;
        createTimestamp = new Date();
        // The linked rule starts unset, and setRule attaches it.
        rule = null;
        dependencyType = DependencyTypes.STRONG;
    }

    /**
     * Builds a labelled text of the field values, where the timestamp is rendered through
     * Date.toString.
     */
    public String toValueString() {
        StringBuilder sb = new StringBuilder();
        sb.append("baseRuleId=" + baseRuleId).append(",");
        sb.append("createTimeStamp=" + createTimestamp).append(",");
        sb.append("createUser=" + createUser);
        sb.append("dependencyType="  + dependencyType);
        return sb.toString();
    }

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
        this.createUser = user;
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public void setDependencyType(DependencyTypes dependencyType) {
        this.dependencyType = dependencyType;
    }

    public DependencyTypes getDependencyType() {
        return dependencyType;
    }

    public RuleItemImpl getRule() {
        return rule;
    }

    public void setRule(RuleItemImpl rule) {
        this.rule = rule;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baseRuleId == null) ? 0 : baseRuleId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RuleDependencyImpl other = (RuleDependencyImpl) obj;
        // Two dependencies with null base ids compare as equal.
        if (baseRuleId == null) {
            if (other.baseRuleId != null)
                return false;
        } else if (!baseRuleId.equals(other.baseRuleId))
            return false;
        return true;
    }
    
}
