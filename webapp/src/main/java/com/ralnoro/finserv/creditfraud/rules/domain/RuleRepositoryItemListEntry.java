package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;

/**
 * This class represents an entry from the Item repository.
 * It contains basic information about the rule but should not contain any heavy-weight 
 * information. That way it is possible to generate a lightweight table of values
 * to display in the rule list, without having to have the overhead of fetching
 * all the associations for these rules.
 *
 */

public interface RuleRepositoryItemListEntry
{

	public String getWorkflowState();

	public void setWorkflowState(String workflowState);

	/**
	 * Version within the base rule. RuleItemListEntryImpl combines it with the base id as
	 * "base.version".
	 */
	public int getVersion();

	public void setVersion(int version);

	public Date getCreateTimestamp();
	
	/**
	 * Same instant as getCreateTimestamp, in epoch milliseconds, for clients that apply their own
	 * time zone.
	 */
	public long getCreateTimestampUtcMillis();

	public void setCreateTimestamp(Date createTimestamp);

	public String getCreateUser();

	public void setCreateUser(String createUser);

	public String getDescription();

	public void setDescription(String description);

	public String getTransactionAcronym();

	public void setTransactionAcronym(String transactionAcronym);

	public Integer getId();

	public void setId(Integer id);

	public Date getLastUpdateTimestamp();
	
	/**
	 * Same instant as getLastUpdateTimestamp, in epoch milliseconds.
	 */
	public long getLastUpdateTimestampUtcMillis();

	public void setLastUpdateTimestamp(Date lastUpdateTimestamp);

	public String getLastUpdateUser();

	public void setLastUpdateUser(String lastUpdateUser);

	public String getName();

	public void setName(String name);

	/**
	 * @return the lock version
	 */
	public Short getLockVersion();

	/**
	 * @param value the lock version
	 */
	public void setLockVersion(Short value);

	public String getKeywords();

	public void setKeywords(String keywords);
	
}
