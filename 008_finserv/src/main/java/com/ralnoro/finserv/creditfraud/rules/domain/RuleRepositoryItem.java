package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;

/**
 * Description: Interface class for items in a rule repository's item list
 * 
 */
public interface RuleRepositoryItem {

	/**
	 * This interface exposes the id for reading only. It declares no setter for it.
	 */
	public Integer getId();

    /**
     * @param name the name to set
     */
    public void setName(String name);

    /**
     * @return the name
     */
    public String getName();

    /**
     * a short description obtained from the full one
     * @return the short description
     */
    public String getShortDescription();

    /**
     * @return the description
     */
    public String getDescription();

    /**
     * @param description the description to set
     */
    public void setDescription(String description);

    /**
     * @return the create_ts
     */
    public Date getCreateTimestamp();

    /**
     * @return the create_ts in UTC millis
     */
    public long getCreateTimestampUtcMillis() ;

    /**
     * @return the create_user
     */
    public String getCreateUser();

    /**
     * @return the last_update_ts
     */
    public Date getLastUpdateTimestamp();

    /**
     * @return the last_update_ts in UTC millis
     */
    public long getLastUpdateTimestampUtcMillis();

    /**
     * @return the last_update_user id
     */
    public String getLastUpdateUser();

    /**
     * returns the last note entry for this repository item
     * @return the last note
     */
    public RuleRepositoryItemNote getLastNote();
    
    /**
     * Companion to getLastNote. Implementations supply the note entered before the latest one.
     */
    public RuleRepositoryItemNote getNextToLastNote();

    /**
     * get the multi-org node for this item
     * @return the multi-org node
     */
    public MultiOrgNode getMultiOrgNode() throws ServiceException;
    /**
     * set the multi-org node for this item
     * @param node
     */
    public void setMultiOrgNode(MultiOrgNode node);
}
