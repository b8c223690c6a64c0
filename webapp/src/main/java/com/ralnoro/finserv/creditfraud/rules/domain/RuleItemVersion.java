/*
 * Persists a version counter for a rule, keyed by the rule's base rule id rather than the rule's
 * own id. The counter starts at 1 and grows by one on each increment call, and getId returns that
 * base rule id as the entity id.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

/**
 * Long lived entity used to retain rule history between versions.
 */

public class RuleItemVersion
        extends AbstractPersistedEntity
{
    // -------------------- members --------------------
    private Integer identifier;

    private int version = 1;

    /**
     * Separate from version; it starts at 0 and is changed only by setLockVersion.
     */
    private int lockVersion;

    // ==================== constructors and initializers ====================

    // -------------------- base constructors --------------------

    /**
     * Constructs a default.
     */
    public RuleItemVersion()
    {
    }

    public RuleItemVersion(RuleItemImpl rule)
    {
        // Takes the base rule id, not the rule's own id, so rules sharing a base rule id share
        // this identifier.
        this.identifier = rule.getBaseRuleId();
    }

    // ==================== business methods ====================
    public Integer getIdentifier()
    {
        return identifier;
    }

    public final void setIdentifier(Integer identifier)
    {
        this.identifier = identifier;
    }

    public void increment()
    {
        version++;
    }

    // ==================== property helpers ====================
    public int getVersion()
    {
        return version;
    }


    public void setVersion(int version)
    {
        this.version = version;
    }


    public int getLockVersion()
    {
        return lockVersion;
    }


    public void setLockVersion(int value)
    {
        this.lockVersion = value;
    }


    @Override
    public Integer getId()
    {
        return getIdentifier();
    }
}
