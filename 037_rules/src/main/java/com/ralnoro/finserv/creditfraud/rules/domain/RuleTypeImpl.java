package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.common.domain.AbstractPersistedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Persisted rule type. Actions are held in a TreeSet, so RuleAction needs a natural ordering, and
 * actions that compare equal collapse to one. The three type flags are independent booleans, and
 * nothing here keeps them mutually exclusive.
 */
public class RuleTypeImpl extends AbstractPersistedEntity implements RuleType {

    private Integer id;

    private String name;

    private String description;

    private boolean authType;

    private boolean queueType;

    private boolean variableType;

    private Set actions;

    private String createUser;

    private Date createTimestamp;

    private String lastUpdateUser;

    private Date lastUpdateTimestamp;

    private Short lockVersion;
    
    private int executionOrder;

    private boolean deleted;
        
    /**
     *  Default Constructor
     */
    public RuleTypeImpl(){
        super();
    }
    /**
     *  Constructor
     *
     * @param  name          name of the rule type
     * @param  description   description of the rule type
     * @param  authType      authorization rule type indicator
     * @param  queueType     queue rule type indicator
     * @param  variableType  variable rule type indicator
     */
    public RuleTypeImpl(String name, String description,
    		boolean authType, boolean queueType, boolean variableType) {
        super();
    	this.name = name;
    	this.description = description;
    	this.authType = authType;
    	this.queueType = queueType;
    	this.variableType = variableType;
    	// The convenience constructor stamps the creation time. The id and the action set stay
    	// null, so the action getters need setActions or setActionList to run first.
    	this.createTimestamp = new Date();
    	this.createUser = "SAS Institute Inc.";
    }

    /**
     *  Unique identifier that represents the primary key.
     *
     *@return    ruleTypeId
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }
    /**
     *  A name for the Rule Type.
     *
     * @return    name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *  Authorization rule type indicator.
     *
     * @return    true if it is an Authorization RuleType
     */
    public boolean isAuthType() {
        return authType;
    }

    /**
     *  Authorization rule type indicator.
     *
     * @param value indicator to set
     */
    public void setAuthType(boolean value) {
        this.authType = value;
    }

    /**
     *  Queue rule type indicator.
     *
     * @return    true if it is a Queue RuleType
     */
    public boolean isQueueType() {
        return queueType;
    }

    /**
     *  Queue rule type indicator.
     *
     * @param value indicator to set
     */
    public void setQueueType(boolean value) {
        this.queueType = value;
    }

    /**
     *  Variable rule type indicator.
     *
     * @return    true if it is a Variable RuleType
     */
    public boolean isVariableType() {
        return variableType;
    }

    /**
     *  Variable rule type indicator.
     *
     * @param value indicator to set
     */
    public void setVariableType(boolean value) {
        this.variableType = value;
    }    
    
    /**
     *  Contains action information related for the rule type that is to
     *  be implemented when the associated rules criteria are met.
     *
     * @return    actions
     */
    public Set getActions() {
        return actions;
    }

    /**
     * Contains action information related for the rule type that is to
     *  be implemented when the associated rules criteria are met.  Returned
     *  as a List instead of a Set.
     * 
     * @return list of RuleAction objects
     */
    public List getActionList() {
    	// Returns a copy, so adding to or removing from the list does not change this rule type.
    	// The actions must have been set.
    	return new ArrayList(this.actions);
    }
    
    /**
     * @param actions set to set
     */
    public void setActions(Set actions) {
        this.actions = actions;
    }

    /**
	 * @param actions
	 *
	 */
	public void setActionList(List actions) {
		// Each action is pointed back at this rule type before it is stored, so both sides of the
		// link agree.
		if (actions != null && actions.size() > 0) {
			// Set the parent in the RuleActionItem objects
			Iterator iter = actions.iterator();
			while (iter.hasNext()) {
				RuleAction action = (RuleAction)iter.next();
				action.setRuleType(this);
			}
		}
		// The actions must not be null; an empty list gives an empty set. The copy is sorted by
		// RuleAction's natural order, and entries that compare equal are dropped.
		this.actions = new TreeSet(actions);
	}	
	
    /**
	 * NOTE: This is a dependent property - it's value is determined based on
	 * information in the underlying actionList:
	 * 
	 * @return a list of RuleActionCategory instances or an empty list if there
	 *         are no actions
	 */
    public List getActionCategories() {
        // Builds distinct categories in sorted order; for example, actions in categories B, A, B
        // give [A, B]. Every action must be a RuleActionImpl, and categories must be Comparable
        // for the sort.
        List actionCategories = new ArrayList();
		Iterator it = this.actions.iterator();
		while (it.hasNext()){
            RuleActionImpl action = (RuleActionImpl)it.next();
            RuleActionCategory category= action.getCategory();
    		if (!actionCategories.contains(category)) {
                actionCategories.add(category);
    		}
		}
		Collections.sort(actionCategories);
		return actionCategories;
    }

	/**
	 * @param category
	 * @return a list of RuleAction instances or an empty List.
	 */
	public List getRuleActions(RuleActionCategory category) {
		List results = new ArrayList(); 
		Iterator it = getActions().iterator();
		while (it.hasNext()) {
		    RuleActionImpl action = (RuleActionImpl)it.next();
		    // Categories are matched by reference, not equals, so the argument must be the same
		    // instance the actions hold.
		    if (action.getCategory() == category)
		        results.add(action);
		}
        // Sort the matches
        Collections.sort(results);
		return results;
	}

    /**
     *  Create User Audit Element
     *
     * @return    createTimestamp
     */
    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * @param  createTimestamp to set
     */
    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     *  Create User Audit Element
     *
     * @return    createUser
     */
    public String getCreateUser() {
        return createUser;
    }

    /**
     * @param  createUser to set
     */
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     *  A friendly description of the Rule Type.
     *
     * @return    description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *  Audit Element
     *
     * @return    lastUpdateTimestamp
     */
    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    /**
     * @param  lastUpdateTimestamp to set
     */
    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     *  Last Update User Audit Element
     *
     * @return    lastUpdateUser
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /**
     * @param  lastUpdateUser to set
     */
    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    /**
     * Soft-delete flag. The accessors are final, so subclasses cannot change how it is read or
     * written.
     */
    public final boolean getDeleted() {
    	return  deleted;
    }
    
    public final void setDeleted(boolean deleted) {
    	this.deleted = deleted;
    }
    /**
     * @return returns lockVersion
     */
    private Short getLockVersion() {
        return lockVersion;
    }

    /**
     * @return String representation
     */
    public String toString () {
    	// Returns the name, which is null for an instance built with the default constructor until
    	// setName runs.
    	return getName();
    }
    
    /*
     * @see com.ralnoro.finserv.creditfraud.rules.domain.RuleType#getExecutionOrder()
     */
    public int getExecutionOrder() {
    	return executionOrder;
    }

    /**
    * @param order spec'd to order
    */
    public void setExecutionOrder(int order ) {
     executionOrder = order;
    }

}
