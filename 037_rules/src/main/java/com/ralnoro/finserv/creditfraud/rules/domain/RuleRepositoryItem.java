/*
 * Contract shared by every rule data type for the repository plugin. It covers identity, editable
 * name and description, the owning multi-org node, audit users and times with UTC millisecond
 * forms, the latest two notes, and the rule's components.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;

import java.util.Date;
import java.util.List;

/**
 * A subset of rule properties used by the rule repository plugin. 
 * These properties are common across rule data types.
 *
 */
public interface RuleRepositoryItem
{
	public Integer getId();

	public String getName();

	public String getShortDescription();

	public String getDescription();

	public void setDescription(String description);
	
	public void setName(String name);

	/**
	 * May fail with ServiceException, so callers must handle the error.
	 */
	public MultiOrgNode getMultiOrgNode() throws ServiceException;

	public void setMultiOrgNode(MultiOrgNode destNode);

	public String getCreateUser();
	
	public Date getCreateTimestamp();
	
	public long getCreateTimestampUtcMillis();

	public String getLastUpdateUser();
	
	public Date getLastUpdateTimestamp();

	public long getLastUpdateTimestampUtcMillis();
	
	public RuleRepositoryItemNote getLastNote();

	public RuleRepositoryItemNote getNextToLastNote();

	/**
	 * Components come both as a list and as a single string.
	 */
	public String getComponentIds();

	public List<Component> getComponents();

	public void setComponents(List<Component> components);
}
