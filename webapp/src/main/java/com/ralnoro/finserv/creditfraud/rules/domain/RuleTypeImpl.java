/*
 * Holds one rule type: its name, description, three boolean flags, audit fields, an execution
 * order and the set of RuleAction objects that belong to it. setActionList links each action back
 * to this type and stores a TreeSet copy, so the stored actions stay in their natural order.
 * getActionList, getActionCategories and getRuleActions each build a new list from that set, so
 * callers can change the lists they get without altering the type. setActions stores a set as
 * given, with no back-links and no sorting.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A rule type together with the set of rule actions that belong to it.
 */
public class RuleTypeImpl extends AbstractPersistedEntity implements RuleType {
	private Integer id;	
	private String name;
	private String description;
	private boolean authType;
	private boolean queueType;
	private boolean variableType;
	/**
	 * Left out of JSON output. It is null until a setter runs, and it holds a TreeSet when set
	 * through setActionList.
	 */
	@JsonIgnore
	private Set actions;
	private String createUser;
	private Date createTimestamp;
	private String lastUpdateUser;
	private Date lastUpdateTimestamp;
	private Short lockVersion;
	private int executionOrder;
	private boolean deleted;
	
	/**
	 * Leaves every field at its default: id, name and actions are null, the flags are false and
	 * executionOrder is 0.
	 */
	public RuleTypeImpl() {}
	
	public RuleTypeImpl( 
			String name, String description,
			boolean authType, boolean queueType, boolean variableType) {
		super();
		
		this.name = name;
		this.description = description;
		this.authType = authType;
		this.queueType = queueType;
		this.variableType = variableType;
		// Stamps the creation time and a fixed create user; id, actions and the last-update fields
		// stay null.
		this.createTimestamp = new Date();
		this.createUser = "Example Vendor Inc.";
		
	}
	
	/**
	 * Gets the id field.
	 */
	@Override
	public Integer getId() {
		return id;
	}
	
	/**
	 * Sets the id field.
	 */
	public void setId(Integer id) {
		this.id = id;
	} 

	/**
	 * Gets the name field.
	 */
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name field.
	 */
	public void setName(String name) {
		this.name = name;
	} 

   /**
    * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#isAuthType()
    */
   @Override
   public boolean isAuthType() {
      return authType;
   }

	/**
	 * Sets the authType field.
	 */
	public void setAuthType(boolean value) {
		this.authType = value;
	} 

	/**
    * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#isQueueType()
    */
   @Override
	public boolean isQueueType() {
		return queueType;
	}

	/**
	 * Sets the queueType field.
	 */
	public void setQueueType(boolean value) {
		this.queueType = value;
	} 

	@Override
	public boolean isVariableType()	{
		return variableType;
	}
	public void setVariableType(boolean value) {
		this.variableType = value;
	} 
	
	/**
	 * Gets the actions field.
	 */
	public Set getActions() {
		getActionList();
		// Returns the stored set itself, not a copy, and it may be null; changes made through it
		// change this type's actions.
		return actions;
	}

	/**
    * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#getActionList()
    */
   @Override
	@JsonIgnore
	public List getActionList() {
		// Returns a new list every time, so a caller can edit it safely; the list is empty when no
		// actions are set. Its order is the set's iteration order, which is sorted once
		// setActionList has run.
		if(actions == null) {
			return new ArrayList();
		} else {
			return new ArrayList(actions);
		}
	}

	/**
	 * Sets the actions field.
	 */
	public void setActions(Set actions) {
		this.actions = actions;
	}
	
	/**
    * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#setActionList(java.util.List)
    */
   @Override
	public void setActionList(List actions) {
	
		// Each element must be a RuleAction or the cast throws ClassCastException. The back-link
		// is set on the caller's objects before they are copied.
		if(actions != null && actions.size() > 0) {
			Iterator iter = actions.iterator();
			while(iter.hasNext()) {
				RuleAction action = (RuleAction)iter.next();
				action.setRuleType( this );				
			}
		}
		// A null list gives an empty TreeSet. Otherwise the TreeSet keeps one of any actions that
		// compare equal, so three actions where two compare equal leave two.
		this.actions = (actions == null) ? new TreeSet() : new TreeSet(actions);
	}
	
	@Override
	public List getActionCategories() {
		List actionCategories = new ArrayList();
		
		Set actions = getActions();
		if(actions != null) {
			// Each action must be a RuleActionImpl. contains() drops repeated categories, and the
			// result is then sorted in the categories' natural order.
			Iterator it = getActions().iterator();
			while(it.hasNext()) {
				RuleActionImpl action = (RuleActionImpl)it.next();
				RuleActionCategory category = action.getCategory();
				if(actionCategories.contains(category)==false) {
					actionCategories.add(category);
				}
			}
		}
		Collections.sort(actionCategories);
		
		return actionCategories;
		
	}
	
	/* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#getRuleActions(com.ralnoro.finserv.creditfraud.rules.domain.RuleActionCategory)
    */
   @Override
   public List getRuleActions(RuleActionCategory category) {
		List results = new ArrayList();
		Iterator it = getActionList().iterator();
		while(it.hasNext()) {
			RuleActionImpl action = (RuleActionImpl)it.next();
			// Matches categories by reference, so only the same category instance counts, not an
			// equal copy.
			if(action.getCategory() == category) {
				results.add(action);
			}			
		}
		// The matching actions are sorted in RuleActionImpl's natural order.
		Collections.sort(results);
		return results;
	}


	/**
	 * Gets the createTimestamp field.
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}
	
	/**
	 * Sets the createTimestamp field.
	 */
	public void setCreateTimestamp(Date value) {
		this.createTimestamp = value;
	} 

	/**
	 * Gets the createUser field.
	 */
	public String getCreateUser() {
		return createUser;
	}
	
	/**
	 * Sets the createUser field.
	 */
	public void setCreateUser(String value) {
		this.createUser = value;
	} 

   /**
    * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#getDescription()
    */
   @Override
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the description field.
	 */
	public void setDescription(String value) {
		this.description = value;
	} 

	/**
	 * Gets the lastUpdateTimestamp field.
	 */
	public Date getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}
	
	/**
	 * Sets the lastUpdateTimestamp field.
	 */
	public void setLastUpdateTimestamp(Date value) {
		this.lastUpdateTimestamp = value;
	} 

	/**
	 * Gets the lastUpdateUser field.
	 */
	public String getLastUpdateUser() {
		return lastUpdateUser;
	}
	
	/**
	 * Sets the lastUpdateUser field.
	 */
	public void setLastUpdateUser(String value) {
		this.lastUpdateUser = value;
	} 

	/**
	 * Gets the deleted field.
	 */
	final public boolean getDeleted() {
		return this.deleted;
	}
	
	/**
	 * Sets the deleted field.
	 */
	final public void setDeleted(boolean value) {
		this.deleted = value;
	} 

	/**
	 * Gets the lockVersion field.
	 */
	final private Short getLockVersion() {
		return lockVersion;
	}
	 
	@Override
	public String toString() {
		// Returns the name alone, which is null for a type built with the no-arg constructor until
		// setName is called.
		return getName();
	}

   /* (non-Javadoc)
    * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#getExecutionOrder()
    */
   @Override
   public int getExecutionOrder() {
      // This is 0 unless setExecutionOrder has been called.
      return executionOrder;
   }

   public void setExecutionOrder( int order) {
      executionOrder = order;
   } 
} //end of class
