package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.common.domain.AbstractPersistedEntity;

/**
 * Class implementing the domain logic for a rule version.
 */
public class RuleItemVersion extends AbstractPersistedEntity
{

    private Integer identifier;
    /**
     * A new counter starts at 1, so the first increment gives 2.
     */
    private int version = 1;
    private int lockVersion;

    /**
     * Default constructor.
     */
    public RuleItemVersion()
    {
    }

    /**
     * Takes the rule's base rule id, so there is one counter per base rule rather than per
     * component. A null rule throws NullPointerException.
     */
    public RuleItemVersion(RuleItemImpl rule)
    {
    	identifier = rule.getBaseRuleId();
    }
    
    /**
     * Returns the identifier.
     * 
     * @return the identifier.
     */
    public Integer getIdentifier()
    {
        return this.identifier;
    }

    /**
     * Sets the identifier.
     * 
     * @param identifier
     *        the identifier.
     */
    public final void setIdentifier(Integer identifier)
    {
        this.identifier = identifier;
    }

    /**
     * Increments the version.
     */
    public void increment()
    {
        // No bound check, so incrementing past Integer.MAX_VALUE wraps to a negative number.
        this.version++;
    }

    /**
     * Returns the version.
     * 
     * @return the version.
     */
    public int getVersion()
    {
        return this.version;
    }

    /**
     * Sets the version.
     * 
     * @param version
     *        the version.
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * @return the lockVersion
     */
    public int getLockVersion()
    {
        return lockVersion;
    }

    /**
     * @param value
     *        the lockVersion to set
     */
    public void setLockVersion(int value)
    {
        lockVersion = value;
    }

	/**
	 * Returns the base rule identifier. There is no separate key.
	 */
	public Integer getId() {
		return this.getIdentifier();
	}
}
