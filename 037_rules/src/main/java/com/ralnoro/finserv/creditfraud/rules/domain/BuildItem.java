/*
 * Serializable record that links a rule to a build and carries its state, execution order, rule
 * slot, business unit and creation details. Equality and hash code depend only on the rule id. Two
 * items for the same rule therefore count as duplicates in hash-based collections even when their
 * build or order differ. Changing ruleId after putting an item into such a collection breaks
 * lookups.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class BuildItem implements Serializable
  {
  private Integer ruleId;          // object identifier and primary key
  private String createUser;               // The user that created the object
  private Date createTimestamp;            // The date/time the object was first created
  private String ruleState;
  private Integer buildId;
  /**
   * This is a primitive int, so an item whose order was never set reports 0 rather than null.
   */
  private int executionOrder;
  private Integer ruleSlotId;
  private Long businessUnitId;

  public Integer getBuildId()
    {
    return buildId;
    }

  public void setBuildId(Integer buildId)
    {
    this.buildId = buildId;
    }

  public void setRuleState(String value)
    {
    this.ruleState = value;
    }

  public void setCreateTimestamp(Date createTimestamp)
    {
    this.createTimestamp = createTimestamp;
    }

  public String getRuleState()
    {
    return this.ruleState;
    }

  public Date getCreateTimestamp()
    {
    return this.createTimestamp;
    }

  public String getCreateUser()
    {
    return createUser;
    }

  public void setCreateUser(String createUser)
    {
    this.createUser = createUser;
    }

  @Override
    public boolean equals(final Object o)
    {
    // items of the same class are equal if they have the same rule id
    boolean eq = o == this;
    // Requires the exact same runtime class, so a subclass instance never equals a plain
    // BuildItem, even with the same rule id.
    if (!eq && o != null && o.getClass() == this.getClass())
      {
      BuildItem item = (BuildItem) o;
      // Objects.equals makes two items that both have a null rule id equal to each other.
      eq = Objects.equals(item.getRuleId(), this.getRuleId());
      }
    return eq;
    }

  // hash code based on the rule id
  public int hashCode()
    {
    // The seed 23 is mixed with the rule id by HashCodeUtil. Because hashCode and equals both use
    // only ruleId, the two stay consistent.
    int result = 23;
    result = HashCodeUtil.hash(result, this.getRuleId());
    return result;
    }

  public void setExecutionOrder(int value)
    {
    executionOrder = value;
    }

  public int getExecutionOrder()
    {
    return executionOrder;
    }

  public Integer getRuleSlotId()
    {
    return ruleSlotId;
    }

  public void setRuleSlotId(Integer ruleSlotId)
    {
    this.ruleSlotId = ruleSlotId;
    }

  public Long getBusinessUnitId()
    {
    return businessUnitId;
    }

  public void setBusinessUnitId(Long businessUnitId)
    {
    this.businessUnitId = businessUnitId;
    }

  /**
   * @return Returns the id.
   */
  public Integer getRuleId()
    {
    return ruleId;
    }

  /**
   * @param ruleId The id to set.
   */
  public void setRuleId(Integer ruleId)
    {
    this.ruleId = ruleId;
    }

  public String toString()
    {
    return "BuildItem [ruleId=" + ruleId + ", createUser=" + createUser + ", createTimestamp=" + createTimestamp
        + ", ruleState=" + ruleState + ", buildId=" + buildId + ", executionOrder=" + executionOrder + ", ruleSlotId="
        + ruleSlotId + ", businessUnitId=" + businessUnitId + "]";
    }

  
  }
