package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.List;

public interface RuleRepositoryItem
{

	// ==================== business methods ====================
	public String getName();

	public String getShortDescription();

	public String getDescription();

	public void setDescription(String description);

	public void setName(String name);

	/**
	 * Unlike the other getters, this one can fail with ServiceException.
	 */
	public MultiOrgNode getMultiOrgNode() throws ServiceException;

	public void setMultiOrgNode(MultiOrgNode multiOrgNode);

	public String getCreateUser();

	public Date getCreateTimestamp();

	public long getCreateTimestampUtcMillis();

	public String getLastUpdateUser();

	/**
	 * Return the timestamp the last time the rule was updated.
	 */
	public Date getLastUpdateTimestamp();

	public long getLastUpdateTimestampUtcMillis();

	// ==================== property helpers ====================
	public Integer getId();

	/**
	 * The most recent note attached to the item.
	 */
	public RuleRepositoryItemNote getLastNote();

    /**
     * The note just before getLastNote().
     */
    public RuleRepositoryItemNote getNextToLastNote();

	/**
	 * Returns a comma-separated list of components used by the implementation of this rule. The components from this
	 * method are a synthesized property based upon the variables and actions used by this rule.
	 */
	public String getComponentIds();

	/**
	 * List form of the components whose ids getComponentIds() joins with commas.
	 */
	public List<Component> getComponents();

	public void setComponents(List<Component> vars);
}
