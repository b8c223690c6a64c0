package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is a bean that represents the web-flow rule types supported by this application. Ruletype in this context describes when,
 * in the tx execution, a rule is executed.
 */
public class RuleTypeImpl extends AbstractPersistedEntity
                             implements RuleType
{

  // -------------------- members --------------------

  /**
   * Unique identifier in DB table for this web-flow rule type.
   */
  private Integer id;

  /**
   * The name of this rule type.
   */
  private String name;

  /**
   * A brief description of this rule type.
   */
  private String description;

  /**
   * Rules of this type are authorization rules.
   */
  private boolean authType = false;

  /**
   * Rules of this type are queue rules.
   */
  private boolean queueType = false;

  /**
   * Rules of this type are variable rules.
   */
  private boolean variableType = false;

  /**
   * The actions that are available to rules of this type.
   */
  private Set actions;

  /**
   * The username that created this rule type.
   */
  private String createUser;

  /**
   * The timestamp when this rule type was created.
   */
  private Date createTimestamp;

  /**
   * The user that last updated this rule type.
   */
  private String lastUpdateUser;

  /**
   * Last time type was changed
   */
  private Date lastUpdateTimestamp;

  /**
   * lock version
   */
  private Short lockVersion;
  /**
   * Position of rules of this type within a transaction, applied before workflow order. It is 0
   * unless set.
   */
  private int executionOrder;
  /**
   * Only stored here. No method in this class reads it.
   */
  private boolean deleted;

  // ==================== constructors and initializers ====================

  // -------------------- base constructors --------------------

  /**
   * Constructs a default.
   */
  public RuleTypeImpl()
  {
  }

  /**
   * Constructs with a base constructor.
   */
  public RuleTypeImpl( String name, String description, boolean authType,
                       boolean queueType, boolean variableType )
  {
    // Neither id nor execution order is set here, so id stays null and executionOrder stays 0
    // until set.
    this.name = name;
    this.description = description;
    this.authType = authType;
    this.queueType = queueType;
    this.variableType = variableType;
    // The creation time is the moment of construction, not the time of persisting.
    this.createTimestamp = new Date();
    this.createUser = "SAS Institute Inc.";
  }

  // ==================== property helpers ====================
  public Integer getId()
  {
    return this.id;
  }

  public void setId( Integer id )
  {
    this.id = id;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public boolean isAuthType()
  {
    return authType;
  }

  public void setAuthType( boolean value )
  {
    this.authType = value;
  }

  public boolean isQueueType()
  {
    return queueType;
  }

  public void setQueueType( boolean value )
  {
    this.queueType = value;
  }

  public boolean isVariableType()
  {
    return variableType;
  }

  public void setVariableType( boolean value )
  {
    this.variableType = value;
  }

  // ==================== actions ====================
  public Set getActions()
  {
    getActionList();

    // Returns the stored set itself, not a copy, so changes made by the caller change this type's
    // actions. Null when no actions were set.
    return actions;
  }

  /**
   * Returns a copy of the actions as a list, empty when there are none.
   */
  public List getActionList()
  {
    // No actions gives a new empty list, never null.
    if( actions == null )
    {
      return new ArrayList();
    }

    // A fresh list on each call, so editing it leaves the actions unchanged. Its order follows the
    // set's iteration order.
    return new ArrayList( actions );
  }

  public void setActions( Set actions )
  {
    this.actions = actions;
  }

  public void setActionList( List actions )
  {
    // Each action is pointed back at this type before being stored, so both sides of the link
    // agree.
    if( actions != null
        && actions.size() > 0 )
    {
      Iterator iter = actions.iterator();
      while( iter.hasNext() )
      {
        RuleAction action = (RuleAction) iter.next();
        action.setRuleType( this );
      }
    }

    // TreeSet keeps actions sorted by their natural order and drops any that compare equal, so
    // duplicates collapse to one. The actions must be Comparable.
    this.actions = ( actions != null ) ? new TreeSet( actions ) : new TreeSet();
  }

  /**
   * Returns a distinct list of categories of the actions that are available for this
   * rule type.
   */
  public List getActionCategories()
  {
    // Categories are gathered in first-seen order and sorted at the end. For actions in categories
    // B, A, B the result is [A, B].
    List actionCategories = new ArrayList();

    // Load all the available actions for this rule type.
    Set actions = getActions();

    if( actions != null )
    {
      // Make a list of categories associated with the rule types.
      Iterator it = getActions().iterator();
      while( it.hasNext() )
      {
        // Every action in the set must be a RuleActionImpl, or this cast throws
        // ClassCastException.
        RuleActionImpl action = (RuleActionImpl) it.next();
        RuleActionCategory category = action.getCategory();
        // contains() uses equals, so each category appears only once.
        if( !actionCategories.contains( category ) )
        {
          actionCategories.add( category );
        }
      }
    }

    // RuleActionCategory must be Comparable for this sort.
    Collections.sort( actionCategories );

    return actionCategories;
  }

  /**
   * Returns a list of all the actions of the specified category that are
   * associated with this rule type.
   */
  public List getRuleActions( RuleActionCategory category )
  {
    List results = new ArrayList();

    Iterator it = this.getActionList().iterator();
    while( it.hasNext() )
    {
      RuleActionImpl action = (RuleActionImpl) it.next();
      // Matches by reference, so only the same category instance counts, not an equal one.
      if( action.getCategory() == category )
      {
        results.add( action );
      }
    }

    // The result is sorted by the actions' natural order.
    Collections.sort( results );

    return results;
  }

  public Date getCreateTimestamp()
  {
    return this.createTimestamp;
  }

  public void setCreateTimestamp( Date createTimestamp )
  {
    this.createTimestamp = createTimestamp;
  }

  public String getCreateUser()
  {
    return this.createUser;
  }

  public void setCreateUser( String createUser )
  {
    this.createUser = createUser;
  }

  public String getDescription()
  {
    return this.description;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }

  public Date getLastUpdateTimestamp()
  {
    return this.lastUpdateTimestamp;
  }

  public void setLastUpdateTimestamp( Date lastUpdateTimestamp )
  {
    this.lastUpdateTimestamp = lastUpdateTimestamp;
  }

  public String getLastUpdateUser()
  {
    return this.lastUpdateUser;
  }

  public void setLastUpdateUser( String lastUpdateUser )
  {
    this.lastUpdateUser = lastUpdateUser;
  }

  public final boolean getDeleted()
  {
    return this.deleted;
  }

  public final void setDeleted( boolean deleted )
  {
    this.deleted = deleted;
  }

  private Short getLockVersion()
  {
    return this.lockVersion;
  }

  public String toString()
  {
    // Returns the name, which may be null.
    return getName();
  }

  /**
   * Returns an integer describing the execution order of rules of this type executed in
   * a transaction.
   */
  public int getExecutionOrder()
  {
    return executionOrder;
  }

  public void setExecutionOrder( int order )
  {
    executionOrder = order;
  }

}
