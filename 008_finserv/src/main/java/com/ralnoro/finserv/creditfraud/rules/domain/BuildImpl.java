/*
 * A persisted build record that holds a build's id, status, audit users and timestamps, lock
 * version, deleted flag and tenant multi-org id, plus two lists: an untyped contents list and a
 * typed list of BuildItem entries. It extends AbstractPersistedEntity and implements Build. Apart
 * from getters and setters, its only logic is lazy creation of the contents list and fixed answers
 * to three rule-related queries.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BuildImpl
  extends AbstractPersistedEntity
  implements Build
{
  private static final long serialVersionUID = 3976731484658872885L;

  private Integer id;
  private String status;
  /**
   * A raw list, so elements of any type can be stored. It is never null once read through
   * getBuildContents.
   */
  private List buildContents;
  private String createUser;
  private Date createTimestamp;
  private String lastUpdateUser;
  private Date lastUpdateTimestamp;
  private Short lockVersion;
  private boolean deleted;
  private Integer tenantMultiOrgId;
  /**
   * Not created lazily, so getBuildItems returns null until setBuildItems is called.
   */
  private List<BuildItem> buildItems;

//------------------------------------------------------------------------------
   
    /**
     * Standard "toString()" implementation.
     * 
     */
    public String toString()
    {
      // Lists every field except tenantMultiOrgId and buildItems. The last-update user appears
      // under the label lstUpdateUser.
      StringBuffer sb = new StringBuffer();

      sb.append("id=" + this.id);
      sb.append(",status=" + this.status);
      sb.append(",buildContents=" + this.buildContents);
      sb.append(",createUser=" + this.createUser);
      sb.append(",createTimestamp=" + this.createTimestamp);
      sb.append(",lstUpdateUser=" + this.lastUpdateUser);
      sb.append(",lastUpdateTimestamp=" + this.lastUpdateTimestamp);
      sb.append(",lockVersion=" + this.lockVersion);
      sb.append(",deleted=" + this.deleted);

      return (sb.toString());
    }

//------------------------------------------------------------------------------

    public Integer getId() {
      return this.id;
    }

    public void setId(Integer id) {
      this.id = id;
    }

    public String getStatus() {
      return this.status;
    }

    public void setStatus(String status) {
      this.status = status;
    }

    public List getBuildContents() {
    	// The first read creates and stores an empty list, so callers can add to the returned list
    	// and the additions stay on this build. A null passed to setBuildContents is replaced the
    	// same way on the next read.
    	if (this.buildContents == null) {
    		this.buildContents = new ArrayList();
    	}
    	
      return this.buildContents;
    }

    public void setBuildContents(List buildContents) {
      this.buildContents = buildContents;
    }
    
  public Short getLockVersion() {
    return this.lockVersion;
  }

  public void setLockVersion(Short lockVersion) {
    this.lockVersion = lockVersion;
  }

  public Date getCreateTimestamp() {
    return this.createTimestamp;
  }

  public void setCreateTimestamp(Date createTimestamp) {
    this.createTimestamp = createTimestamp;
  }

  public String getCreateUser() {
    return this.createUser;
  }

  public void setCreateUser(String createUser) {
    this.createUser = createUser;
  }

  public Date getLastUpdateTimestamp() {
    return this.lastUpdateTimestamp;
  }

  public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
    this.lastUpdateTimestamp = lastUpdateTimestamp;
  }

  public String getLastUpdateUser() {
    return this.lastUpdateUser;
  }

  public void setLastUpdateUser(String lastUpdateUser) {
    this.lastUpdateUser = lastUpdateUser;
  }

  /**
   * Final, so subclasses cannot change how the deleted flag is read or written.
   */
  public final boolean getDeleted() {
    return this.deleted;
  }

  public final void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public void setTenantMultiOrgId(Integer id) {
      this.tenantMultiOrgId = id;
  }

  /**
   * Unboxes the Integer field to int, so it throws NullPointerException while the id is unset.
   */
  public int getTenantMultiOrgId() {
      return this.tenantMultiOrgId;
  }

  public List<BuildItem> getBuildItems() {
    return this.buildItems;
    }

    public void setBuildItems(List<BuildItem> items) {
      this.buildItems = items;
    }
    
    
  /**
   * Returns null for every rule type, not an empty list, so callers must check for null.
   */
  public List<BuildItem> getHistoricalRules(RuleType ruleType) {
	  return null;
  }
  
  /**
   * A fixed answer, always false, as is useSimulatedMEH below.
   */
  public boolean useTransactionSampleForRuleFiredBits() {
      return false;
  }
  
  public boolean useSimulatedMEH() {
	  return false;
  }
}
